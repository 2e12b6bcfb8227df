/*
 * Runs on the UI thread, posted by DigipassActivity.showScreen. It turns the activity's
 * currentScreen into views. After resetting the previous screen's state, it either launches the QR
 * scanner activity or rebuilds rootLayout with a sized header, a background, and either the EULA
 * or the screen's items and buttons. It then starts the progress ticker if a progress bar was
 * built and the shake detector if the screen enables shaking. The order matters: resetState must
 * run before new views are added, and the ticker and detector only after them.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EXIMpass.R;
import com.cyvevex.digipass.mobile.android.core.UiUtils;

import unnamed.ActivationUtils;
import unnamed.LayoutBackground;
import unnamed.ScreenModel;
import unnamed.EulaContent;
import unnamed.ShakeDetector;
import unnamed.ViewIdMapper;

final class ViewLaunchRunnable implements Runnable {
    private DigipassActivity activity;

    ViewLaunchRunnable(final DigipassActivity digipassActivity) {
        this.activity = digipassActivity;
    }

    @Override
    public final void run() {
        try {
            // A null screen makes the run do nothing.
            if (activity.currentScreen != null) {
                // Clears inputs, menu actions, dialogs, the ticker and the shake detector of the
                // previous screen before anything new is built.
                activity.resetState();
                final ScreenModel screenToShow = activity.currentScreen;
                activity.screenState = screenToShow.getScreenId();
                if (screenToShow.isQrScan()) {
                    // Request code 0 here is what onActivityResult checks for. Scan type 0 sends
                    // extra 1, scan type 1 sends extra 2, and any other sends extra 3.
                    final Intent launchIntent = new Intent(activity, KillableQRCodeScannerSDKActivity.class);
                    switch (screenToShow.getScanType()) {
                    case 0:
                        launchIntent.putExtra("extra_code_type", 1);
                        break;
                    case 1:
                        launchIntent.putExtra("extra_code_type", 2);
                        break;
                    default:
                        launchIntent.putExtra("extra_code_type", 3);
                    }
                    activity.startActivityForResult(launchIntent, 0);
                    // Set after the launch, so the pause that follows keeps the flow instead of
                    // going to the splash screen.
                    activity.scannerLaunched = true;
                } else {
                    activity.rootLayout.removeAllViews();

                    boolean fullScreen = screenToShow.isFullScreen();
                    // Only screen id 40 is built as editable.
                    boolean editable = screenToShow.getScreenId() == 40;

                    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    layoutInflater.inflate(R.layout.header, activity.rootLayout);
                    TextView tvHeader = (TextView) activity.findViewById(R.id.header_title);
                    LinearLayout llHeader = (LinearLayout) activity.findViewById(R.id.header_container);

                    tvHeader.setTypeface(Typeface.DEFAULT_BOLD);

                    // Shrink the title until it fits the screen width
                    float fontSize = tvHeader.getTextSize();
                    // The loop sets the size at least once, then lowers it 1 px at a time until
                    // the title fits the display width. For example, a 40 px title measuring 500
                    // px on a 480 px screen goes 40, 39 and so on.
                    do {
                        tvHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                        --fontSize;
                    } while (tvHeader.getPaint().measureText(screenToShow.getTitle()) > activity.getWindowManager().getDefaultDisplay().getWidth());
                    tvHeader.setText(screenToShow.getTitle());
                    tvHeader.setGravity(Gravity.CENTER_HORIZONTAL);
                    tvHeader.setTextColor(Color.rgb(screenToShow.getTitleColor().getRed(), screenToShow.getTitleColor().getGreen(), screenToShow.getTitleColor().getBlue()));
                    llHeader.setBackgroundColor(Color.rgb(screenToShow.getHeaderColor().getRed(), screenToShow.getHeaderColor().getGreen(), screenToShow.getHeaderColor().getBlue()));

                    int orientation = activity.getResources().getConfiguration().orientation;
                    String backgroundImageId = null;
                    // The landscape image is used only when it is set and the device is in
                    // landscape; otherwise the normal image is used.
                    if (!ActivationUtils.isEmpty(screenToShow.getLandscapeBackgroundImage())) {
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            backgroundImageId = screenToShow.getLandscapeBackgroundImage();
                        } else {
                            backgroundImageId = screenToShow.getBackgroundImage();
                        }
                    } else {
                        backgroundImageId = screenToShow.getBackgroundImage();
                    }

                    // Check if EULA
                    if (screenToShow.getItems() != null && !screenToShow.getItems().isEmpty() && screenToShow.getItems().get(0) instanceof EulaContent) {
                        activity.showEula(screenToShow, (EulaContent)screenToShow.getItems().get(0));
                    } else {
                        LinearLayout detailsLayout = UiUtils.createDetailsLayout(activity.rootLayout, backgroundImageId, screenToShow.getOverlayImage(), screenToShow.getOverlayAlpha(), fullScreen, editable);
                        ViewIdMapper.setViewId(detailsLayout, screenToShow.getScreenId());
                        
                        // Emptied first so that only this screen's views get registered.
                        activity.dynamicViews.clear();
                        activity.addViews(screenToShow.getItems(), fullScreen, detailsLayout);
                        activity.addButtons(screenToShow.getButtons(), fullScreen, detailsLayout);
                        // Registration happens after both items and buttons have added their
                        // views.
                        LayoutBackground.registerViews(activity.dynamicViews);
                    }
                }
                // progressBar is non-null only if addViews built a progress item after resetState
                // cleared it, so the ticker starts only for screens that have one.
                if (activity.progressBar != null) {
                    activity.handler.postDelayed(activity.progressTicker, activity.progressTickDelay);
                }
                
                // Set up the shake detection, if applicable
                if (activity.currentScreen.isShakeEnabled()) {
            		activity.shakeDetector = new ShakeDetector(activity,  activity);
            		activity.shakeDetector.startListening();
            	}
            }
        } catch (Exception ex) {
            UiUtils.handleException(ex);
        }
    }
}
