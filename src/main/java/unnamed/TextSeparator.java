/*
 * A ListPage built with true and null, adding nothing else.
 */
package unnamed;

/**
 * The text of a TextSeparator entry in a list; the configuration gives its view and may disable it.
 */
public final class TextSeparator extends ListPage {
    public TextSeparator() {
        super(true, null);
    }
}
