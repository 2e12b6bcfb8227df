/*
 * Collects everything one screen shows; setter calls fill it in after construction and the
 * activity reads it back. Colours default to black instances, the images and overlay start null,
 * and the scanner, full-screen and shake flags start false. Items and buttons keep insertion order
 * in lists that the getters return directly, so the order of addItem and addButton calls is the
 * display order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen for DigipassActivity: header, background, the items (ConfigSource views, or an
 * EulaContent first) and the bottom-row buttons. The screen id is the view code (0-43) the flows
 * read back through getScreenState.
 */
public final class ScreenModel implements Screen {
    private int screenId;
    private String title;
    /**
     * Each model gets its own black RgbColor, so changing a component of one model's colour leaves
     * other models untouched.
     */
    private RgbColor titleColor = new RgbColor();
    private RgbColor headerColor = new RgbColor();
    private String backgroundImage;
    private String landscapeBackgroundImage;
    private String overlayImage;
    private int overlayAlpha;
    private boolean qrScan;
    private int scanType;
    private boolean fullScreen;
    private boolean shakeEnabled;
    private List items = new ArrayList();
    private List buttons = new ArrayList();

    public ScreenModel(int screenId, String title) {
        this.screenId = screenId;
        this.title = title;
    }

    public final int getScreenId() {
        return screenId;
    }

    public final void setScreenId(int value) {
        screenId = value;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String value) {
        title = value;
    }

    /**
     * Stores the String that getText returns at this moment; later changes to the TextValue do not
     * reach the title.
     */
    public final void setTitle(TextValue value) {
        title = value.getText();
    }

    public final RgbColor getTitleColor() {
        return titleColor;
    }

    public final RgbColor getHeaderColor() {
        return headerColor;
    }

    /**
     * Both colours are replaced together, and a null argument is stored as null.
     */
    public final void setColors(RgbColor titleColor, RgbColor headerColor) {
        this.titleColor = titleColor;
        this.headerColor = headerColor;
    }

    public final String getBackgroundImage() {
        return backgroundImage;
    }

    public final String getLandscapeBackgroundImage() {
        return landscapeBackgroundImage;
    }

    /**
     * @param portrait image name under images/, or null
     * @param landscape image used in landscape, or null for the portrait one
     */
    public final void setBackgroundImages(String portrait, String landscape) {
        backgroundImage = portrait;
        landscapeBackgroundImage = landscape;
    }

    public final String getOverlayImage() {
        return overlayImage;
    }

    /** Alpha, 0-255, of the panels drawn behind the screen's views. */
    public final int getOverlayAlpha() {
        return overlayAlpha;
    }

    public final void setOverlay(String image, int alpha) {
        overlayImage = image;
        overlayAlpha = alpha;
    }

    public final boolean isQrScan() {
        return qrScan;
    }

    public final int getScanType() {
        return scanType;
    }

    /** Makes this a scanner screen: scan type 0 or 1 picks the code type, anything else both. */
    public final void setQrScan(int scanType) {
        // Once set, the scanner flag stays true, because no method clears it.
        this.qrScan = true;
        this.scanType = scanType;
    }

    public final boolean isFullScreen() {
        return fullScreen;
    }

    public final void setFullScreen(boolean value) {
        fullScreen = value;
    }

    public final boolean isShakeEnabled() {
        return shakeEnabled;
    }

    public final void setShakeEnabled(boolean value) {
        shakeEnabled = value;
    }

    /**
     * Returns the live list, so callers that add to it change the screen too.
     */
    public final List getItems() {
        return items;
    }

    public final void addItem(ConfigSource item) {
        items.add(item);
    }

    public final List getButtons() {
        return buttons;
    }

    public final void addButton(ScreenButton button) {
        buttons.add(button);
    }

    /**
     * The argument order here is label then command, the reverse of the ScreenButton constructor
     * it calls.
     */
    public final void addButton(TextValue label, int command) {
        buttons.add(new ScreenButton(command, label));
    }
}
