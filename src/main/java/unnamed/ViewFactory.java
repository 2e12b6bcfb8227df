/*
 * Builds the Android views for configured screens: labels, editable fields, two-column sections,
 * action buttons, separators, bottom-row buttons, popup dialogs and a splash screen, along with
 * density-dependent offsets and spacing. Every member is static, and the only state the class
 * itself holds is the pair of sizing fields that addSeparator reads. Label creation goes through
 * createTextView and then applyTextStyle, which createCopyableView, createEditableField and
 * addTwoColumnRow reuse; createSectionView in turn builds on createCopyableView and
 * addTwoColumnRow. Several builders take their context from
 * DPMobileApplication.getCurrentActivity(), so a current activity must exist, and several attach
 * the new view to the given parent and, when asked, to the caller's containers list.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EXIMpass.R;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.digipass.mobile.android.core.DisplayUnits;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class ViewFactory implements LayoutDefaults {
    /**
     * Separator line width as a percentage of the window width. With 85, a 1080-pixel-wide window
     * gives a 918-pixel line.
     */
    private static int widthPercent  = 85;
    /**
     * Corner radius handed to the separator's PaintDrawable, which takes it in pixels.
     */
    private static int cornerRadius  = 4;

    /**
     * Create a button of a screen's bottom row.
     * 
     * @param ctx
     * @param id
     * @param text
     * @param lp
     * @return the button.
     */
    public static ScreenButtonView createScreenButton(Context ctx, int id, String text, LinearLayout.LayoutParams lp) {
        ScreenButtonView button = new ScreenButtonView(ctx, id);
        // Registers the same id as the button's command id, in addition to the id given to the
        // constructor.
        ViewIdMapper.setCommandId(button, id);
        button.setText(text);
        // The caller's layout params are applied unchanged, so the caller decides how the bottom
        // row is sized.
        button.setLayoutParams(lp);
        return button;
    }

    /**
     * Create a view the user can click and hold to copy the value.
     * 
     * @param labelItem
     * @return the view
     */
    public static TextView createCopyableView(LabelItem labelItem) {
        // Text and style both come from the item. A null text leaves the view empty, and the style
        // is applied through applyTextStyle, so it must not be null.
        TextView view = createTextView(DPMobileApplication.getCurrentActivity(), labelItem.getLabel().getText(), labelItem.getLabel().getColor(), null);
        // Only copyable items get the context-menu registration and the long-press copy listener;
        // other labels stay plain text.
        if (labelItem.isCopyable()) {
            DPMobileApplication.getCurrentActivity().registerForContextMenu(view);
            view.setOnLongClickListener(new CopyLongClickListener(labelItem));
        }
        // The title field id is recorded for every label, whether it is copyable or not.
        ViewIdMapper.setTitleFieldId(view, labelItem.getId());
        return view;
    }

    /**
     * Create a parent row layout.
     * 
     * @param ctx
     * @return the row layout
     */
    public static LinearLayout createRowLayout(Context ctx) {
        // FILL_BOTH and LAYOUT_MARGIN are shared constants from the implemented LayoutDefaults
        // interface.
        LinearLayout linearLayout = new LinearLayout(ctx);
        linearLayout.setLayoutParams(FILL_BOTH);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Children line up horizontally, centred and top-aligned within the row.
        linearLayout.setHorizontalGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        linearLayout.setBackgroundColor(Color.TRANSPARENT);
        Spacing.applyMargins(linearLayout, LAYOUT_MARGIN);
        return linearLayout;
    }

    /**
     * Create a label.
     * 
     * @param ctx
     * @param text
     * @param labelStyle
     * @param tp
     * @return the created text view
     */
    public static TextView createTextView(Context ctx, String text, TextStyle labelStyle, Spacing tp) {
        TextView textView = new TextView(ctx);
        // An underlined style wraps the whole text in a single UnderlineSpan. A null text leaves
        // the view's text unset in both branches.
        if (labelStyle != null && labelStyle.isUnderlined() && text != null) {
            // create an underlined text
            SpannableString content = new SpannableString(text);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            textView.setText(content);
        } else if (text != null) {
            textView.setText(text);
        }
        // Styling runs after the text is set because applyTextStyle may prepend spaces to that
        // text for italic styles.
        applyTextStyle(textView, labelStyle, null);
        return textView;
    }

    /**
     * Apply the configured style to the textView.
     * 
     * @param textView
     * @param labelStyle
     * @param tp
     */
    public static void applyTextStyle(TextView textView, TextStyle labelStyle, Spacing tp) {
        // apply the layout position
        if (labelStyle.getAlignment() == 4) {
            // Alignment codes map as follows: 4 and any unlisted value give left, 1 gives centre
            // and 8 gives right. labelStyle must not be null, since every step below reads it.
            textView.setGravity(Gravity.LEFT);
        } else if (labelStyle.getAlignment() == 1) {
            textView.setGravity(Gravity.CENTER);
        } else if (labelStyle.getAlignment() == 8) {
            // Right-aligned text keeps a 2dp gap from the right edge. A non-null tp below replaces
            // this padding entirely.
            textView.setPadding(0, 0, DisplayUnits.dpToPx(2), 0);
            textView.setGravity(Gravity.RIGHT);
        } else {
            textView.setGravity(Gravity.LEFT);
        }

        // apply the text padding
        if (tp != null) {
            // Explicit padding is applied after alignment, so it overrides the right-alignment
            // gap.
            textView.setPadding(tp.getLeft(), tp.getTop(), tp.getRight(), tp.getBottom());
        }

        // prepend spaces to italic text
        if (labelStyle.isItalic()) {
            // Two spaces are put in front of the current text, so the text must already be set.
            // Styling the same view twice adds the spaces twice.
            textView.setText(TextUtils.concat("  ", textView.getText()));
        }

        // apply the font styles
        if (labelStyle.isItalic() && labelStyle.isBold()) {
            // Each of the four italic and bold combinations picks the matching Typeface style.
            // Passing the style again to setTypeface lets Android synthesize bold or italic when
            // the family lacks that face.
            textView.setTypeface(Typeface.create(labelStyle.getFontFamily(), Typeface.BOLD_ITALIC), Typeface.BOLD_ITALIC);
        } else if (labelStyle.isItalic() && !labelStyle.isBold()) {
            textView.setTypeface(Typeface.create(labelStyle.getFontFamily(), Typeface.ITALIC), Typeface.ITALIC);
        } else if (!labelStyle.isItalic() && labelStyle.isBold()) {
            textView.setTypeface(Typeface.create(labelStyle.getFontFamily(), Typeface.BOLD), Typeface.BOLD);
        } else {
            textView.setTypeface(Typeface.create(labelStyle.getFontFamily(), Typeface.NORMAL), Typeface.NORMAL);
        }

        // The colour is built fully opaque from its red, green and blue parts.
        RgbColor color = labelStyle.getColor();
        textView.setTextColor(Color.rgb(color.getRed(), color.getGreen(), color.getBlue()));
        // Text size is read as density-independent pixels, so it scales with screen density.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelStyle.getTextSize());
    }

    /**
     * Create a row entry.
     * 
     * @param ctx
     * @param fieldItem
     * @param parent
     * @param isContainer
     * @param containers
     * @return the editable text control.
     */
    public static EditText createEditableField(Context ctx, FieldItem fieldItem, LinearLayout parent, boolean isContainer,
            ArrayList containers) {
        // create the row
        LinearLayout linearLayout = new LinearLayout(ctx);
        // Vertical column that holds the label above the input, full width and as tall as its
        // content.
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
        Spacing.applyMargins(linearLayout, CELL_MARGIN);
        linearLayout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.FILL_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        // create the label
        TextView textView = createTextView(DPMobileApplication.getCurrentActivity(), fieldItem.getLabel().getText(), fieldItem.getLabel().getColor(), null);

        // create the editable text
        Activity activity = DPMobileApplication.getCurrentActivity();
        // All settings are read from the field item up front. An id of -1 and a maxLength of -1
        // are treated as not set by the checks below.
        int id = fieldItem.getId();
        String text = fieldItem.getText();
        String hint = fieldItem.getHint();
        boolean isNumeric = fieldItem.isNumeric();
        int maxLength = fieldItem.getMaxLength();
        boolean isPassword = fieldItem.isPassword();
        boolean isDisabled = fieldItem.isDisabled();
        boolean isTokenValueField = fieldItem.isTokenValueField();
        // Every text change, including the initial setText below, calls
        // AbstractFlowManager.recordUserActivity().
        final EditText editText = new TrackedEditText(activity);
        // Keeps the keyboard from switching to a full-screen extract editor. Turning off
        // horizontal scrolling makes long text wrap instead of scrolling sideways.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setHorizontallyScrolling(false);
        ViewIdMapper.setFieldId(editText, id);
        // An id of -1 leaves the Android view id unset, while ViewIdMapper still records the
        // mapping.
        if (id != -1) {
            editText.setId(id);
        }
        // allow only numeric text.
        if (isNumeric) {
            // Numeric fields use the number keyboard and a digits listener without a sign or a
            // decimal point, so only 0 to 9 can be typed. They get no focus listener.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setKeyListener(new DigitsKeyListener(false, false));
        } else {
            // mask the password.
            if (isPassword) {
                // The mask is set before the input type. The focus listener set below masks the
                // text again on every focus change.
                editText.setTransformationMethod(new PasswordTransformationMethod());
            }
            // Text fields combine multi-line, no-suggestion input with the visible-password
            // variation.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            // The focus listener shows the keyboard on focus and hides it on blur. On blur, an
            // empty field goes back to multi-line.
            editText.setOnFocusChangeListener(new PasswordFocusListener(activity, editText, isPassword));
        }

        // Text too long for the view is ellipsized at its end.
        editText.setEllipsize(TextUtils.TruncateAt.END);
        if (hint != null) {
            editText.setHint(hint);
        }
        // setFilters replaces any filters already on the view, so the length limit becomes the
        // only filter. For example, a maxLength of 8 stops input at the eighth character.
        if (maxLength != -1) {
            // set up the maximum number of characters
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(maxLength);
            editText.setFilters(filterArray);
        }
        // The text is set after the length filter, so a longer preset value is cut to maxLength.
        if (text != null) {
            editText.setText(text);
        }

        // A disabled field cannot be clicked, focused or edited, but it still shows its text and
        // is still added to the layout below.
        if (isDisabled) {
            editText.setClickable(false);
            editText.setFocusable(false);
            editText.setEnabled(false);
        }

        // The label and the input are both registered under the item id.
        ViewIdMapper.setTitleFieldId(textView, fieldItem.getId());
        ViewIdMapper.setFieldId(editText, fieldItem.getId());
        // The label is added first, so it appears above the input in the vertical column.
        linearLayout.addView(textView);
        linearLayout.addView(editText);

        // add the container
        parent.addView(linearLayout);

        // track the container
        if (isContainer) {
            // Only the column layout is tracked, not the EditText, which the caller gets from the
            // return value. containers may be null when isContainer is false, since it is then
            // never touched.
            containers.add(linearLayout);
        }
        return editText;
    }

    /**
     * Adds two text views, side by side in the space of one.
     * 
     * @param context 
     * @param rowItem the row item
     * @param linearLayout the parent linear layout
     */
    public static void addTwoColumnRow(Context context, RowItem rowItem, LinearLayout linearLayout) {
        LinearLayout innerLinearLayout = new LinearLayout(context);
        innerLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        innerLinearLayout.setBackgroundColor(Color.TRANSPARENT);
        innerLinearLayout.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
        Spacing.applyMargins(innerLinearLayout, CELL_MARGIN);
        // A weight sum of 1 with two zero-width children of weight 0.5 splits the row into equal
        // halves. On a 600-pixel row, each label gets 300 pixels.
        innerLinearLayout.setWeightSum(1);
        innerLinearLayout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.FILL_PARENT, android.widget.LinearLayout.LayoutParams.FILL_PARENT));
        TextView leftTextView = createTextView(context, rowItem.getLeftLabel().getText(), rowItem.getLeftLabel().getColor(), null);
        // A width of 0 lets the weight alone decide the column width.
        leftTextView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 
                0.5f));
        TextView rightTextView = createTextView(context, rowItem.getRightLabel().getText(), rowItem.getRightLabel().getColor(), null);
        rightTextView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 
                0.5f));
        innerLinearLayout.addView(leftTextView);
        innerLinearLayout.addView(rightTextView);
        // The finished row is appended to the given layout, and nothing is returned.
        linearLayout.addView(innerLinearLayout);
    }

    /**
     * Creates a header.
     * 
     * @param ctx       the android context object
     * @param si        the header item
     * @param parent    the parent
     * @param isContainer true if this is a container
     * @param containers  the containers
     * @return the header
     */
    public static ViewGroup createSectionView(Context ctx, SectionItem si, LinearLayout parent,
            boolean isContainer, ArrayList containers) {
        // create the row
        LinearLayout linearLayout = new LinearLayout(ctx);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setHorizontalGravity(Gravity.FILL_HORIZONTAL);
        Spacing.applyMargins(linearLayout, CELL_MARGIN);
        linearLayout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.FILL_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        // The title goes through createCopyableView, so it gets long-press copy only when the
        // title item is copyable.
        TextView titleHeader = createCopyableView(si.getTitle());
        // Adds 5dp below the title, on top of whatever bottom padding styling has already set.
        titleHeader.setPadding(titleHeader.getPaddingLeft(), 
                titleHeader.getPaddingTop(), 
                titleHeader.getPaddingRight(), 
                titleHeader.getPaddingBottom() + DisplayUnits.dpToPx(5));
        linearLayout.addView(titleHeader);
        List rows = si.getRows();

        // Each row item becomes one two-column row, in list order. The list must hold only RowItem
        // instances, and an empty list leaves just the title.
        for (int j = 0; j < rows.size(); j++) {
            RowItem rowItem = (RowItem) rows.get(j);

            addTwoColumnRow(ctx, rowItem, linearLayout);
        }

        // add the header
        parent.addView(linearLayout);

        // remember the header to customize it
        if (isContainer) {
            // containers is touched only when isContainer is true, so it may be null otherwise.
            containers.add(linearLayout);
        }
        // The returned layout is the same one already added to parent.
        return linearLayout;
    }

    /**
     * Add an action button.
     *
     * @param aei the action entry
     * @param parent the vertical linear layout to which to add the button
     * @param metrics The metrics
     * @param addLongTouch set to true if this button needs to get the long touch listener.
     * @param isContainer set to true if we add this button to the container.
     * @param containers the container.
     */
    public static void addActionButton(ActionEntry aei, LinearLayout parent, DisplayMetrics metrics,
            boolean addLongTouch, boolean isContainer, ArrayList containers) {
        // create the row
        ActionItem actionItem = aei.getActionItem();
        Activity activity = DPMobileApplication.getCurrentActivity();
        int id = aei.getCommandId();
        String description = actionItem.getDescription();
        String graphicURI = actionItem.getGraphicUri();
        TextStyle buttonStyle = actionItem.getStyle();
        AssetManager assetMgr = DPMobileApplication.getAssetManager();

        Spacing labelPadding;
        // The three switches below pick label, graphic and whole-button padding for the current
        // density. Densities not listed, such as 400 dpi, fall back to the HDPI values.
        switch (DPMobileApplication.getDensityDpi()) {
        case DisplayMetrics.DENSITY_LOW:
            labelPadding = LABEL_PADDING_LDPI;
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            labelPadding = LABEL_PADDING_MDPI;
            break;
        case DisplayMetrics.DENSITY_TV:
            labelPadding = LABEL_PADDING_TVDPI;
            break;
        case DisplayMetrics.DENSITY_HIGH:
            labelPadding = LABEL_PADDING_HDPI;
            break;
        case DisplayMetrics.DENSITY_XHIGH:
            labelPadding = LABEL_PADDING_XHDPI;
            break;
        case DisplayMetrics.DENSITY_XXHIGH:
            labelPadding = LABEL_PADDING_XXHDPI;
            break;
        case DisplayMetrics.DENSITY_XXXHIGH:
            labelPadding = LABEL_PADDING_XXXHDPI;
            break;
        default:
            labelPadding = LABEL_PADDING_HDPI;
            break;
        }

        Spacing graphicPadding;
        switch (DPMobileApplication.getDensityDpi()) {
        case DisplayMetrics.DENSITY_LOW:
            graphicPadding = GRAPHIC_PADDING_LDPI;
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            graphicPadding = GRAPHIC_PADDING_MDPI;
            break;
        case DisplayMetrics.DENSITY_TV:
            // TV density uses one shared padding constant for both graphic padding and button
            // padding.
            graphicPadding = GRAPHIC_BUTTON_PADDING_TVDPI;
            break;
        case DisplayMetrics.DENSITY_HIGH:
            graphicPadding = GRAPHIC_PADDING_HDPI;
            break;
        case DisplayMetrics.DENSITY_XHIGH:
            graphicPadding = GRAPHIC_PADDING_XHDPI;
            break;
        case DisplayMetrics.DENSITY_XXHIGH:
            graphicPadding = GRAPHIC_PADDING_XXHDPI;
            break;
        case DisplayMetrics.DENSITY_XXXHIGH:
            graphicPadding = GRAPHIC_PADDING_XXXHDPI;
            break;
        default:
            graphicPadding = GRAPHIC_PADDING_HDPI;
            break;
        }

        Spacing buttonPadding;
        switch (DPMobileApplication.getDensityDpi()) {
        case DisplayMetrics.DENSITY_LOW:
            buttonPadding = BUTTON_PADDING_LDPI;
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            buttonPadding = BUTTON_PADDING_MDPI;
            break;
        case DisplayMetrics.DENSITY_TV:
            buttonPadding = GRAPHIC_BUTTON_PADDING_TVDPI;
            break;
        case DisplayMetrics.DENSITY_HIGH:
            buttonPadding = BUTTON_PADDING_HDPI;
            break;
        case DisplayMetrics.DENSITY_XHIGH:
            buttonPadding = BUTTON_PADDING_XHDPI;
            break;
        case DisplayMetrics.DENSITY_XXHIGH:
            buttonPadding = BUTTON_PADDING_XXHDPI;
            break;
        case DisplayMetrics.DENSITY_XXXHIGH:
            buttonPadding = BUTTON_PADDING_XXXHDPI;
            break;
        default:
            buttonPadding = BUTTON_PADDING_HDPI;
            break;
        }
        ActionButton button = new ActionButton(activity, id, description, graphicURI, buttonStyle,
                labelPadding, graphicPadding, buttonPadding, assetMgr, null, null,
                aei.getAccentColor(), aei.getColor(), metrics);
        parent.addView(button);
        // Clicks go to the flow manager singleton, which must implement View.OnClickListener or
        // this cast throws ClassCastException.
        button.setOnClickListener((View.OnClickListener) AbstractFlowManager.getInstance());

        if (addLongTouch) {
            // Long press is wired only when asked, and leads to navigation 20 through
            // FeedbackLongClickListener.
            button.setOnLongClickListener(new FeedbackLongClickListener());
        }

        if (isContainer) {
            // The button itself, not a wrapper, is tracked in containers.
            containers.add(button);
        }
    }

    /**
     * Creates a popup dialog.
     * 
     * @param ctx the android context
     * @param pm the popup message
     * @return the popup dialog
     */
    public static AlertDialog.Builder createPopupDialog(Context ctx, PopupMessage pm) {
        // Returns only a builder with a custom title. The caller adds the message and buttons and
        // then shows the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        TextView titleView = new TextView(ctx);
        // setTextSize without a unit uses scaled pixels, so the size of 20 is in scaled pixels,
        // while the padding of 10 is in raw pixels.
        titleView.setTextSize(20);
        titleView.setText(pm.getTitle());
        titleView.setPadding(10, 10, 10, 10);
        dialog.setCustomTitle(titleView);
        // Not cancelable, so neither the back key nor a touch outside dismisses the dialog.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Adds a separator line.
     * 
     * @param separator the color to use.
     * @param parent parent linear layout
     * @param addLongTouch set to true if this button needs to get the long touch listener.
     * @param isContainer set to true if we add this button to the container.
     * @param containers the container.
     */
    public static void addSeparator(AccentColor separator, LinearLayout parent, boolean addLongTouch,
            boolean isContainer, ArrayList containers) {
        // 10dp of margin above and below the line, converted to pixels.
        int verticalMargin = DisplayUnits.dpToPx(10);
        int windowWidth = ((WindowManager) DPMobileApplication.getCurrentActivity()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getWidth();
        // Multiplying before dividing keeps integer precision. A 720-pixel window gives 720 * 85 /
        // 100 = 612 pixels.
        int lineWidth = (windowWidth * widthPercent) / 100;
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(lineWidth, LinearLayout.LayoutParams.FILL_PARENT);
        linearLayoutParams.setMargins(0, verticalMargin, 0, verticalMargin);
        // Inflated with no root, so the layout's own layout attributes are dropped and the params
        // built above apply instead.
        View mView = LayoutInflater.from(DPMobileApplication.getCurrentActivity()).inflate(R.layout.separator, null);
        mView.setLayoutParams(linearLayoutParams);
        PaintDrawable drawable = new PaintDrawable();
        drawable.getPaint().setColor(Color.rgb(separator.getRed(), separator.getGreen(), separator.getBlue()));
        // setColor resets alpha to opaque, so the shade must be applied after it. A shade of 0
        // hides the line and 255 makes it fully opaque.
        drawable.getPaint().setAlpha(separator.getShade());
        drawable.setCornerRadius(cornerRadius);
        mView.setBackgroundDrawable(drawable);
        parent.addView(mView);

        if (addLongTouch) {
            // Long press on the line is wired only on request and leads to navigation 20.
            mView.setOnLongClickListener(new SeparatorLongClickListener());
        }

        if (isContainer) {
            containers.add(mView);
        }
    }

    /**
     * Displays the splashscreen.
     *
     * @param ctx
     *                The android context.
     * @param vg
     *                The viewgroup For example a LinearLayout.
     * @param uri
     *                the name of the image.
     * @throws ApiException
     *                 on error.
     */
    public static void showSplashScreen(Context ctx, ViewGroup vg, String uri) throws ApiException {
        try {
            // A null or empty image name does nothing at all: no layout is inflated and no
            // exception is thrown.
            if (uri != null && !uri.equals("")) {
                LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // With a non-null vg, inflate attaches the splash layout to vg and returns vg
                // itself. vg must therefore be a LinearLayout, and the background colour set below
                // lands on vg.
                LinearLayout v = (LinearLayout) vi.inflate(R.layout.splash_screen, vg);

                ImageView splash = (ImageView) v.findViewById(R.id.splash_screen_image);
                AssetManager assetMgr = DPMobileApplication.getAssetManager();
                // The image name is an asset path. A missing asset throws IOException, which is
                // wrapped in an ApiException below.
                InputStream istr = assetMgr.open(uri);
                BitmapDrawable bd = new BitmapDrawable(istr);
                // The stream is closed once the drawable has decoded it.
                istr.close();
                Bitmap bitmap = Bitmap.createBitmap(bd.getBitmap());
                splash.setImageBitmap(bitmap);

                // The background colour comes from the splashscreenBackgroundColor config entry,
                // parsed as hex into the RgbColor in place.
                String colorName = AppConfig.get("splashscreenBackgroundColor");
                RgbColor color = new RgbColor();
                ActivationConfigParser.parseHexColor(colorName, color);
                v.setBackgroundColor(Color.rgb(color.getRed(), color.getGreen(), color.getBlue()));
            }
        } catch (IOException e) {
            // Only IOException is wrapped; runtime exceptions pass through unchanged.
            throw new ApiException("Unable to draw the splashscreen.", e);
        }
    }

    /**
     * The vertical offset we need for different densities.
     * 
     * @return the screen scale
     */
    public static int getScreenScale() {
        // 60 is the fallback for HIGH, TV and any unlisted density.
        int screenscale = 60;

        // Values rise with density: LOW gets 20, MEDIUM 40, XHIGH 70, XXHIGH 80 and XXXHIGH 90.
        // CopyLongClickListener uses the result as its toast offset in pixels.
        switch (DPMobileApplication.getDensityDpi()) {
            case DisplayMetrics.DENSITY_LOW:                        //120
                screenscale = 20;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:                        //160
                screenscale = 40;
                break;
            case DisplayMetrics.DENSITY_XHIGH:                        //320
                screenscale = 70;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:                        //480
                screenscale = 80;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:                       //640
                screenscale = 90;
                break;
            default:
                break;
        }
        return screenscale;
    }

    /**
     * @return compact spacing.
     */
    public static Spacing getCompactSpacing() {
        Spacing spacing;
        // Unlisted densities fall back to the MDPI spacing here, not the HDPI values that
        // addActionButton falls back to.
        switch (DPMobileApplication.getDensityDpi()) {
            case DisplayMetrics.DENSITY_LOW:
                spacing = COMPACT_SPACING_LDPI;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                spacing = COMPACT_SPACING_MDPI;
                break;
            case DisplayMetrics.DENSITY_TV:
                spacing = COMPACT_SPACING_TVDPI;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                spacing = COMPACT_SPACING_HDPI;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                spacing = COMPACT_SPACING_XHDPI;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                spacing = COMPACT_SPACING_XXHDPI;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                spacing = COMPACT_SPACING_XXXHDPI;
                break;
            default:
                spacing = COMPACT_SPACING_MDPI;
                break;
        }
        return spacing;
    }

    /**
     * @return the default spacing.
     */
    public static Spacing getDefaultSpacing() {
        Spacing spacing;
        // Same density mapping as getCompactSpacing, with the default spacing table and the same
        // MDPI fallback.
        switch (DPMobileApplication.getDensityDpi()) {
            case DisplayMetrics.DENSITY_LOW:
                spacing = DEFAULT_SPACING_LDPI;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                spacing = DEFAULT_SPACING_MDPI;
                break;
            case DisplayMetrics.DENSITY_TV:
            	spacing = DEFAULT_SPACING_TVDPI;
            	break;
            case DisplayMetrics.DENSITY_HIGH:
                spacing = DEFAULT_SPACING_HDPI;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                spacing = DEFAULT_SPACING_XHDPI;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                spacing = DEFAULT_SPACING_XXHDPI;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                spacing = DEFAULT_SPACING_XXXHDPI;
                break;
            default:
                // This is the last case, so no break is needed.
                spacing = DEFAULT_SPACING_MDPI;
        }
        return spacing;
    }
}
