/*
 * Holds the file name and text style of the first EULA screen item; both are set once in the
 * constructor and are only read afterwards.
 */
package unnamed;

/**
 * First item of the EULA screen: the text file under eula/ and its style.
 */
public final class EulaContent implements ConfigSource {
    private String fileName;
    private TextStyle style;

    public EulaContent(String fileName, TextStyle style) {
        this.fileName = fileName;
        this.style = style;
    }

    public final String getFileName() {
        return fileName;
    }

    public final TextStyle getStyle() {
        return style;
    }
}
