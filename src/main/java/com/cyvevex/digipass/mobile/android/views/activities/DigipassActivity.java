/*
 * Hosts the whole flow in one activity. The flow manager pushes screens, errors and popups through
 * showScreen, showError and showPopup, which post runnables to the UI thread; these rebuild
 * rootLayout from currentScreen. User input is collected in inputValues, keyed by field id, and
 * read back through getInputValue. Buttons, menu items, back, shake and scanner results all become
 * navigation commands for the flow manager. On resume with no screen, a background load starts the
 * flow. On pause the activity resets its state and goes back to the splash screen, except while
 * the separate scanner activity is in front, which scannerLaunched tracks.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.EXIMpass.R;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.mobile.android.core.UiUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.AbstractFlowManager;
import unnamed.AccentColor;
import unnamed.ActionEntry;
import unnamed.ActivationUtils;
import unnamed.ActivityHost;
import unnamed.ApiException;
import unnamed.AppConfig;
import unnamed.ConfigSource;
import unnamed.LabelItem;
import unnamed.CountdownTimer;
import unnamed.DualLabel;
import unnamed.FieldItem;
import unnamed.EulaContent;
import unnamed.ErrorEvent;
import unnamed.FlowManager;
import unnamed.LayoutBackground;
import unnamed.LayoutDefaults;
import unnamed.PickerController;
import unnamed.PickerField;
import unnamed.PopupMessage;
import unnamed.ProgressItem;
import unnamed.ScreenButton;
import unnamed.ScreenModel;
import unnamed.SectionItem;
import unnamed.SeparatorItem;
import unnamed.ShakeCallback;
import unnamed.ShakeDetector;
import unnamed.RowItem;
import unnamed.ViewFactory;
import unnamed.ViewIdMapper;

/**
 * Main activity: displays the screens of the flow, reacts to user actions
 * and forwards them to the flow manager.
 */
@SuppressWarnings("rawtypes")
public class DigipassActivity extends Activity implements LayoutDefaults, ShakeCallback, ActivityHost {
	/**
	 * Set when a progress or alert dialog opens; cleared by dismissProgress and by the cancel
	 * listener. onShake ignores shakes while it is true.
	 */
	boolean dialogShowing;
	/**
	 * Holds the shown screen's id, set by ViewLaunchRunnable; onBackPressed checks it for 22.
	 */
	int screenState;

	/**
	 * Null means no flow is loaded; onResume then starts a load, and returnToSplash sets it back
	 * to null.
	 */
	ScreenModel currentScreen;
	AlertDialog alertDialog;
	ProgressDialog progressDialog;
	ShakeDetector shakeDetector;
	ProgressBar progressBar;
	private PickerController pickerView;
	/**
	 * Views of the current layout, refilled for each screen and handed to
	 * LayoutBackground.registerViews.
	 */
	ArrayList dynamicViews;
 
	private Intent launchIntent;
	/**
	 * True from the scanner launch until the next onResume. It keeps leaveFlow from going to the
	 * splash screen and keeps onResume from reloading.
	 */
	boolean scannerLaunched;
	/**
	 * Keyed by field id. Values are an EditText, the PickerController (key 10) or Strings put in
	 * by the scanner result (keys 12 and 15).
	 */
	private SparseArray inputValues;	
	private BackgroundTask dataLoadTask;
	/**
	 * Action entries flagged as menu items, collected by addViews and cleared by resetState;
	 * onPrepareOptionsMenu builds the menu from them.
	 */
	private ArrayList menuActions;
	/**
	 * Delay in milliseconds before ViewLaunchRunnable posts the first progress tick.
	 */
	public int progressTickDelay;
	
	LinearLayout rootLayout;
    ProgressUpdater progressTicker;
    private DisplayMetrics displayMetrics;
	Handler handler;
	
	/**
	 * False while the background load runs. It is volatile so that onPause sees writes made from
	 * another thread.
	 */
	volatile boolean ready;
	/** A pause came while the load ran, so the load's end does the pause's teardown. */
	boolean pausedWhileLoading;
	
	/**
	 * Static, so it keeps its value across activity instances in the same process.
	 * Integer.MAX_VALUE means it is not recorded yet.
	 */
	private static int originalOrientation = Integer.MAX_VALUE;
	
	public DigipassActivity() {
		inputValues = new SparseArray();
		scannerLaunched = false;
		dialogShowing = false;
		menuActions = new ArrayList();
	    dynamicViews = new ArrayList();
	    progressTicker = new ProgressUpdater(this);

	    progressTickDelay = 50;
	    // Created during construction, on the main thread, so the progress ticks it runs execute
	    // on the UI thread.
	    handler = new Handler();
	    
	    // Starts true so that an onPause before any load has started does its teardown at once.
	    ready = true;
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    try {
	    	
	    	// Get the launch Intent
	    	launchIntent = this.getIntent();

	    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	this.setContentView(R.layout.activity_digipass);
	    	    	
	    	// Every screen, the splash screen and the EULA are built inside this layout.
	    	rootLayout = (LinearLayout) findViewById(R.id.root_layout);
	    	
	    	// Set static references
	    	DPMobileApplication.setCurrentActivity(this);
	    	DPMobileApplication.setDisplay(getWindowManager().getDefaultDisplay());
	    	
	    	// Remember the orientation requested at the first launch
	    	if (originalOrientation == Integer.MAX_VALUE) {
	    		// Only the first instance records the orientation, so later instances compare
	    		// against the manifest value and not one they set themselves.
	    		originalOrientation = getRequestedOrientation();
	    	}
	    	
	    	// Only portrait is re-applied; any other requested orientation is left as the system
	    	// gives it.
	    	if (originalOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
	    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    	}
	    	
	    	// Get the device metrics for other UI elements
		    displayMetrics = getResources().getDisplayMetrics();

	    	// Configure and start the user interface
	    	String imgName = AppConfig.get("splashscreenImage");
	    	// The splash image from the configuration stays until the background load shows the
	    	// first screen.
	    	ViewFactory.showSplashScreen(this, rootLayout, "images/"+imgName);
	    } catch (final Exception ex) {
	    	UiUtils.handleException(ex);
	    }
	}
	
	@Override
	protected void onNewIntent(final Intent data) {
		super.onNewIntent(data);

		try {
			// Only stored here; the next load reads it in onResume, and a load starts only when
			// currentScreen is null.
			launchIntent = data;
		} catch (final Exception ex) {
			UiUtils.handleException(ex);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// Returning from the scanner keeps the current flow; the scanner's result arrives
			// through onActivityResult.
			if (scannerLaunched) {
				scannerLaunched = false;
			} else {
				// No screen yet, so load the flow from the intent's data string (null if it has no
				// data URI). A load still running, left by a pause, shows its own screen.
				pausedWhileLoading = false;
				if (currentScreen == null) {
					// ready being false means a load is already running, so no second one is
					// started.
					if (ready) {
						ready = false;
						dataLoadTask = new BackgroundTask(this);
						dataLoadTask.execute(new String[] { launchIntent.getDataString() });
					}
				} else {
					showScreen(currentScreen);
				}
			}
		} catch (final Exception ex) {
			UiUtils.handleException(ex);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The UI thread does not wait for a running load: the teardown runs when the load ends
		// (leaveFlow), so it never runs against a half-loaded flow.
		pausedWhileLoading = !ready;
		if (!pausedWhileLoading) {
			leaveFlow();
		}
	}

	/** The pause's teardown: back to the splash screen unless the scanner is in front, and a reset. */
	final void leaveFlow() {
		try {
			if (!scannerLaunched) {
				returnToSplash();
			}
			resetState();
		} catch (final Exception ex) {
            UiUtils.handleException(ex);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			System.gc();
		} catch (final Exception ex) {
			UiUtils.handleException(ex);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		try {
			// Returning false means no menu is shown when the screen has no menu actions.
			if (this.menuActions.size() == 0) {
				return false;
			}

			// The menu is rebuilt on every prepare, so it always matches the menuActions of the
			// current screen.
			menu.clear();

			for (final Iterator it = this.menuActions.iterator(); it.hasNext();) {
				final ActionEntry ai = (ActionEntry) it.next();
				// The item id is the command id, which onOptionsItemSelected passes straight to
				// handleNavigation.
				final MenuItem item = menu.add(0, ai.getCommandId(), 0, ai.getActionItem().getDescription());

				int width;
				int height;
				
				// Icon size depends on the screen density
				switch (displayMetrics.densityDpi) {
				case DisplayMetrics.DENSITY_LOW:
					width = height = 25;
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					width = height = 40;
					break;
				case DisplayMetrics.DENSITY_TV:
					width = height = 75;
					break;
				case DisplayMetrics.DENSITY_HIGH:
					width = height = 100;
					break;
				case DisplayMetrics.DENSITY_XHIGH:
					width = height = 150;
					break;
				case DisplayMetrics.DENSITY_XXHIGH:
					width = height = 300;
					break;
				case DisplayMetrics.DENSITY_XXXHIGH:
					width = height = 600;
					break;
				default:
					width = height = 40;
				}
				
				BitmapDrawable rawIcon = UiUtils.loadDrawable(ai.getActionItem().getGraphicUri());
				Bitmap rawBitmap = rawIcon.getBitmap();
				// Each icon is scaled from the loaded bitmap to the square size chosen above, with
				// filtering.
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(rawBitmap, width, height, true);
				item.setIcon(new BitmapDrawable(scaledBitmap));
			}
		} catch (final Exception ex) {
			UiUtils.handleException(ex);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		try {
			AbstractFlowManager.getInstance().handleNavigation(item.getItemId());
		} catch (final Exception ex) {
			UiUtils.handleException(ex);
		}

		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		try {
			// Request code 0 is the one ViewLaunchRunnable uses to start the scanner.
			if (requestCode == 0) {
				switch (resultCode) {
				case RESULT_OK:
					final String scanOutputResult = data.getStringExtra("output_result");
					// The scanned text is stored as a String under key 12, and getInputValue
					// returns it as is.
					inputValues.put(12, scanOutputResult);

					final int scanOutputType = data.getIntExtra("output_code_type", 0);
					// Maps the scanner's code type back to the screen's scan type: output 1 gives
					// 0, output 2 gives 1, and any other output gives 0. This mirrors the mapping
					// ViewLaunchRunnable applies when it launches the scanner.
					int codeRef = 0;
					switch (scanOutputType) {
					case 1:
						codeRef = 0;
						break;
					case 2:
						codeRef = 1;
					}
					inputValues.put(15, Integer.toString(codeRef));
					// Command 17 is sent only after both scan values are stored, so the flow can
					// read them.
					AbstractFlowManager.getInstance().handleNavigation(17);

					break;
				case RESULT_CANCELED:
					// A cancelled scan is handled like back: navigation command 0.
					AbstractFlowManager.getInstance().handleNavigation(0);
					break;
				// Result codes 3 and 2 come from the scanner: 3 returns to the splash screen, and
				// 2 carries an exception in "output_exception", shown over the screen a cancelled
				// scan goes back to.
				case 3:
					returnToSplash();
					break;
				case 2:
					// The extra is cast to the scanner's exception type; se.getMessage() then
					// becomes the error text.
					final com.cyvevex.digipass.sdk.utils.qrcodescanner.ScannerBaseException se = (com.cyvevex.digipass.sdk.utils.qrcodescanner.ScannerBaseException) data.getSerializableExtra("output_exception");

					UiUtils.handleException(se);
					AbstractFlowManager.getInstance().handleNavigation(0);
					showError(ActivationUtils.newEmptyError(se.getMessage()));
				}
			}
		} catch (final Exception ex) {
			UiUtils.handleException(ex);
		}
	}

	@Override
	public void onUserInteraction() {
		try {
			super.onUserInteraction();
			// Each touch or key event records user activity with the flow manager.
			AbstractFlowManager.recordUserActivity();
		} catch (final Exception ex) {
			UiUtils.handleException(ex);
		}
	}

	@Override
	public final void onShake() {
		try {
			if (!dialogShowing) {
				AbstractFlowManager.getInstance().handleNavigation(20);
			}
		} catch (final Exception ex) {
			UiUtils.handleException(ex);
		}
	}

	@Override
	public final String getInputValue(final int fieldId) {
		String result = null;

		try {
			// Unknown ids give null.
			final Object o = inputValues.get(fieldId, null);

			if (o != null) {
				if (o instanceof EditText) {
					// Edit fields are read live, so the result is the text showing at the moment
					// of the call.
					result = ((EditText) o).getText().toString();
				} else if (o instanceof PickerController) {
					// A picker value can be read once: the entry is removed and the picker reset,
					// so a second read returns null.
					result = Long.toString(PickerController.takeValue());
					inputValues.remove(fieldId);
					PickerController.reset();
					return result;
				} else if (o instanceof String) {
					result = (String) o;
				}
			}
		} catch (final Exception ex) {
			UiUtils.handleException(ex);
		}

		return result;
	}
	
	@Override
	public final int getScreenState() {
		return screenState;
	}
	
	@Override
	public final void setScreenState(final int screenState) {
		this.screenState = screenState;
	}

	@Override
	public final void exit() {
		try {
			// The flow is reset before finishing; finish then kills the process.
			AbstractFlowManager.getInstance().reset();
			this.finish();
		} catch (final Exception ex) {
			UiUtils.handleException(ex);
		}
	}

	@Override
	public final void showScreen(final ScreenModel screen) {
		final String log = "Launching view: " + screen.getTitle();

		// The field is set before the runnable is posted, and the runnable reads it when it runs,
		// so two quick calls both show the later screen.
		currentScreen = screen;
		runOnUiThread(new ViewLaunchRunnable(this));
	}

	@Override
	public final void showError(final ErrorEvent dialogInfo) {
		runOnUiThread(new DialogRunnable(this, dialogInfo));
	}

	@Override
	public final void showPopup(final PopupMessage popupMessage) {
		runOnUiThread(new ShowDialogTask(this, popupMessage));
	}

	@Override
	public final void dismissProgress() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				// Clearing the reference makes a repeated call do nothing.
				progressDialog = null;
				dialogShowing = false;
			}
		} catch (final Exception ex) {
			UiUtils.handleException(ex);
		}
	}
	
	@Override
	public void onBackPressed() {
		try {
			// In screen state 22 the picker is reset before going back, so its value does not
			// carry over.
			if (screenState == 22) {
				PickerController.reset();
			}
			
			AbstractFlowManager.getInstance().handleNavigation(0);
		} catch (final Exception ex) {
			UiUtils.handleException(ex);
		}
	}

	@Override
	public void finish() {
		super.finish();
		try {
			// After finishing, the process is killed, so any finish ends the app along with its
			// static state, such as originalOrientation.
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (final Exception ex) {
			UiUtils.handleException(ex);
		}
	}
	
	/**
	 * Sets the screen state from the background load: it starts the flow in state 0, the splash
	 * screen, whatever screen was shown before.
	 */
	static void setLoadScreenState(final DigipassActivity activity, final int screenState) {
		activity.screenState = screenState;
	}

	/**
	 * Sets ready, which onPause and onResume read.
	 */
	static void setReady(final DigipassActivity activity, final boolean ready) {
		activity.ready = ready;
	}
	
    final void showEula(final ScreenModel screenModel, final EulaContent eula) throws ApiException {
        try {
            // 1. Configure theme
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The EULA layout is added below whatever rootLayout already holds; the caller is the
            // one that clears rootLayout first.
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.eula, null);
            rootLayout.addView(layout);
            
            if (screenModel.getOverlayImage() != null) {
            	UiUtils.applyOverlay(screenModel.getOverlayImage(), layout);
            }
            
            final BitmapDrawable backDrawable = UiUtils.loadDrawable(screenModel.getBackgroundImage());
            layout.setBackgroundDrawable(new LayoutBackground(layout, backDrawable, screenModel.getOverlayAlpha()));
            ViewIdMapper.setViewId(layout, screenModel.getScreenId());

            // 2. Load EULA content in the text view, in chunks cut at line breaks
            final int bufferLength = 4096;
            TextView eulaTextView = (TextView) layout.findViewById(R.id.eula_text);
            final String eulaString = readEulaText(eula.getFileName());

            String eulaBuffer;
            int lastIndex;
            // For example, with 5000 chars left and the last newline of the first 4096 at index
            // 4000: 4000 chars plus "\n" are appended, and the text resumes at 4001. With no
            // newline in a full chunk, all 4096 chars are appended and the text resumes at 4096. A
            // shorter rest is appended whole and ends the loop.
            for (String remainingText = eulaString; remainingText.length() > 0; remainingText = remainingText.substring(eulaBuffer.length() + (lastIndex != -1 ? 1 : 0))) {
                int currentLength = bufferLength > remainingText.length() ? remainingText.length() : bufferLength;
                eulaBuffer = remainingText.substring(0, currentLength);
                
                lastIndex = -1;
                if (currentLength == bufferLength) {
                    lastIndex = eulaBuffer.lastIndexOf("\n");
                    if (lastIndex != -1) {
                        eulaBuffer = eulaBuffer.substring(0, lastIndex);
                    }
                }
                
                // The line break the cut skips is put back, so the two lines stay apart.
                eulaTextView.append(lastIndex != -1 ? eulaBuffer + "\n" : eulaBuffer);
            }
            
            ViewFactory.applyTextStyle(eulaTextView, eula.getStyle(), null);

            // 3. Setup accept and cancel button
            for (int i = 0; i < 2; ++i) {
                ScreenButton buttonDesc = (ScreenButton) screenModel.getButtons().get(i);
                Button button;
                // Command 17 goes to the OK button; any other command goes to the cancel button.
                if (buttonDesc.getCommand() == 17) {
                    button = (Button) layout.findViewById(R.id.command_ok);
                    ViewIdMapper.setCommandId(button, buttonDesc.getCommand());
                    button.setOnClickListener(new PrimaryButtonClickListener(this));
                } else {
                    button = (Button) layout.findViewById(R.id.command_cancel);
                    ViewIdMapper.setCommandId(button, buttonDesc.getCommand());
                    button.setOnClickListener(new SecondaryButtonClickListener(this));
                }
                button.setText(buttonDesc.getLabel().getText());
            }
        } catch (Exception ex) {
            // Any failure, including a missing view or button, is reported as one ApiException
            // with the cause attached.
            throw new ApiException("Error while displaying EULA content.", ex);
        }
    }

    private static String readEulaText(String fileName) throws IOException, ApiException {
        InputStream is = null;

        String text = null;
        try {
            is = DPMobileApplication.getAssetManager().open("eula/" + fileName);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int value;
            // Reads the asset one byte at a time into memory.
            for (value = is.read(); value != -1; value = is.read()) {
                baos.write(value);
            }

            // Bytes are decoded with the platform default charset.
            text = baos.toString();
        } catch (Resources.NotFoundException nnfe) {
            throw new ApiException("The specified EULA file was not found.", nnfe);
        } catch (IOException ioe) {
            throw new ApiException("Unable to read EULA file. Process has been stopped.", ioe);
        } finally {
            // The stream is closed even on failure; an IOException from close itself propagates to
            // the caller.
            if (is != null) is.close();
        }

        return text;
    }

	/**
	 * Builds one view per screen item into parent, chosen by the item's type; items of other types
	 * are skipped. Every element must be a ConfigSource or the cast fails. When fullScreen is
	 * true, created views are also tracked in dynamicViews.
	 */
	final void addViews(final List screenItems, final boolean fullScreen, final LinearLayout parent) {
		if (screenItems != null) {
			// All elements are cast while copying, before any view is built, so a bad element
			// fails before anything is added to parent.
			final ArrayList items = new ArrayList(screenItems.size());
			
			Iterator it = screenItems.iterator();
			while (it.hasNext()) {
				ConfigSource tableField = (ConfigSource) it.next();
				items.add(tableField);
			}
			
			for (it = items.iterator(); it.hasNext();) {
				ConfigSource item = (ConfigSource) it.next();
				
				if (item instanceof FieldItem) {
					final FieldItem ef = (FieldItem) item;

					final EditText editText = ViewFactory.createEditableField(this, ef, parent, fullScreen, dynamicViews);
					// The EditText itself is stored under the field id, so getInputValue reads its
					// text when asked.
					inputValues.put(ef.getId(), editText);
				} else if (item instanceof DualLabel) {
					final DualLabel dualText = (DualLabel) item;

					// Display the title
					TextView text = ViewFactory.createTextView(this, dualText.getTitle().getText(), dualText.getTitle().getColor(), null);
					ViewIdMapper.setViewId(text, dualText.getTitleId());
					parent.addView(text);

					// Display the value
					text = ViewFactory.createTextView(this, dualText.getValue().getText(), dualText.getValue().getColor(), null);
					// The title gets a view id, but the value gets a command id.
					ViewIdMapper.setCommandId(text, dualText.getValueId());
					parent.addView(text);
					
					LinearLayout ll = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.separator_digipass_info, null);
					ll.setBackgroundColor(Color.TRANSPARENT);
					parent.addView(ll);
				} else if (item instanceof ActionEntry) {
					final ActionEntry ai = (ActionEntry) item;

					if (ai.isMenuItem()) {
						// Menu entries produce no view here; they only appear in the options menu.
						menuActions.add(ai);
					} else {
						ViewFactory.addActionButton(ai, parent, displayMetrics, currentScreen.isShakeEnabled(), fullScreen, dynamicViews);
					}
				} else if (item instanceof RowItem) {
					final RowItem row = (RowItem) item;
					ViewFactory.addTwoColumnRow(this, row, parent);
				} else if (item instanceof SectionItem) {
					ViewFactory.createSectionView(this, (SectionItem) item, parent, fullScreen, dynamicViews);
				} else if (item instanceof ProgressItem) {
					final ProgressItem progressItem = (ProgressItem) item;
					
					// Create a new progress bar and start the countdown timer
					CountdownTimer.getInstance().startIfExpired();
					// Seconds become milliseconds for both the timer limit and the bar's max: 30 s
					// gives 30000.
					int totalTime = (progressItem.getSeconds() * 1000);
					CountdownTimer.getInstance().setLimit(totalTime);
					this.progressBar = (ProgressBar) LayoutInflater.from(this).inflate(R.layout.progressbar, null);
					
					final LinearLayout progressLayout = new LinearLayout(DPMobileApplication.getAppContext());
					
					progressLayout.setOrientation(LinearLayout.VERTICAL);
					progressLayout.setLayoutParams(UiUtils.DEFAULT_LAYOUT_PARAMS);

					progressBar.setMax(totalTime);
					
					final float[] radii;
				    final ShapeDrawable shape;
					
					// Convert the color to something the ShapeDrawable will understand
					int rValue = progressItem.getColor().getRed();
					int gValue = progressItem.getColor().getGreen();
					int bValue = progressItem.getColor().getBlue();
					// Each channel is padded to two hex digits: red 255, green 8, blue 0 give
					// "#ff0800".
					String rH = Integer.toHexString(rValue);
					String gH = Integer.toHexString(gValue);
					String bH = Integer.toHexString(bValue);
					if (rH.length() == 1) {
						rH = "0" + rH;
					}
					if (gH.length() == 1) {
						gH = "0" + gH;
					}
					if (bH.length() == 1) {
						bH = "0" + bH;
					}
					String colorHex = "#" + rH + gH + bH;

					// Set the style
				    radii = new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };
				    shape = new ShapeDrawable(new RoundRectShape(radii, null, null));
	    			shape.getPaint().setColor(Color.parseColor(colorHex));
	    			// The rounded shape is clipped from the left, so the bar fills horizontally as
	    			// its level grows.
	    			progressBar.setProgressDrawable(new ClipDrawable(shape, Gravity.LEFT, ClipDrawable.HORIZONTAL));
				    progressBar.setBackgroundDrawable(DPMobileApplication.getAppContext().getResources().getDrawable(android.R.drawable.progress_horizontal));
				    progressBar.setId(R.id.progress_bar);
				    
				    progressLayout.addView(progressBar);
				    
				    // Add the label, if applicable
				    if (!ActivationUtils.isEmpty(progressItem.getLabel().getText())) {
				    	TextView progressText = ViewFactory.createTextView(DPMobileApplication.getAppContext(), progressItem.getLabel().getText(), progressItem.getLabel().getColor(), null);
				    	progressLayout.addView(progressText);
						ViewIdMapper.setViewId(progressText, progressItem.getLabelId());
				    }
			        parent.addView(progressLayout);
			        if (fullScreen) {
			        	dynamicViews.add(progressLayout);
			        }
				} else if (item instanceof PickerField) {
					final PickerField picker = (PickerField) item;
					
					// A current picker is passed on, so a rebuilt screen starts from that picker's
					// state.
					if (PickerController.getCurrent() != null) {
						pickerView = PickerController.create(picker, PickerController.getCurrent(), parent);
					} else {
						pickerView = PickerController.create(picker, null, parent);
					}

					// Add the change listeners to the date and time views
					PickerController.getDatePicker().init(PickerController.getDatePicker().getYear(), PickerController.getDatePicker().getMonth(), PickerController.getDatePicker().getDayOfMonth(), new DateChangedListener(this));
					
					PickerController.getTimePicker().setOnTimeChangedListener(new TimeChangedListener(this));
					
					// Add to input values
					inputValues.put(10, pickerView);
				} else if (item instanceof LabelItem) {
					final TextView cv = ViewFactory.createCopyableView((LabelItem) item);
					if (fullScreen) {
						dynamicViews.add(cv);
					}
					parent.addView(cv);
				} else if (item instanceof SeparatorItem) {
					final SeparatorItem separator = (SeparatorItem) item;

					final AccentColor color = separator.getAccent();
					
					ViewFactory.addSeparator(color, parent, currentScreen.isShakeEnabled(), fullScreen, dynamicViews);
				}
			}
		}
	}
	
	final void addButtons(final List buttonList, final boolean fullScreen, final LinearLayout parent) {
		if (buttonList != null) {
			// All visible buttons share one row layout added to parent.
			final LinearLayout ll = ViewFactory.createRowLayout(this);

			parent.addView(ll);
			
			for (final Iterator it = buttonList.iterator(); it.hasNext();) {
				final ScreenButton button = (ScreenButton) it.next();

				// Null and hidden entries are skipped, so the row holds only shown buttons.
				if ((button != null) && (!button.isHidden())) {
					final Button b = ViewFactory.createScreenButton(this, button.getCommand(), button.getLabel().getText(), BUTTON_LAYOUT_PARAMS);
					ll.addView(b);
					// Clicks go straight to the flow manager, which must therefore be a
					// View.OnClickListener, or this cast throws.
					b.setOnClickListener((View.OnClickListener) AbstractFlowManager.getInstance());
					
					if (fullScreen) {
						dynamicViews.add(b);
					}
				}
			}
		}
	}
	
	final void resetState() {
		// The keyboard is hidden first, while the focused view still exists.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (null != this.getCurrentFocus()) {
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		}

		// Clear the entered values
		for (int i = 0; i < inputValues.size(); i++) {
			Object value = inputValues.get(inputValues.keyAt(i));
			if (value instanceof EditText) {
				 ((EditText) value).getText().clear();
			}
		}

		this.inputValues.clear();
		this.menuActions.clear();
		
		if (shakeDetector != null) {
			shakeDetector.stopListening();
			shakeDetector = null;
		}
		
		// A non-null progressBar means a ticker may be posted, so the ticker is removed and the
		// countdown reset together with it.
		if (this.progressBar != null) {
			handler.removeCallbacks(progressTicker);
			CountdownTimer.getInstance().reset();
            this.progressBar = null;
		}
		
		// Only dialogs still showing are dismissed.
		if ((alertDialog != null) && (alertDialog.isShowing())) {
			alertDialog.dismiss();
		}
		
		if ((progressDialog != null) && (progressDialog.isShowing())) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * When the configuration asks to close in background, this finishes, which kills the process.
	 * Otherwise it shows the splash screen, resets the flow and clears currentScreen, so the next
	 * onResume reloads.
	 */
	private void returnToSplash() throws ApiException {
		// finish also kills the process, so the else branch runs only when the app stays alive.
		if (FlowManager.getActiveTable().getStatusStore().isServerTimeSynced()) {
			finish();
		} else {
			rootLayout.removeAllViews();
			String imgName = AppConfig.get("splashscreenImage");
			ViewFactory.showSplashScreen(this, rootLayout, "images/"+imgName);
			AbstractFlowManager.getInstance().reset();
		    currentScreen = null;
		    scannerLaunched = false;
		}
	}
}
