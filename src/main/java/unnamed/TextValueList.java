package unnamed;

import java.util.ArrayList;

/**
 * The free texts of a view (the Texts element), in document order.
 */
public final class TextValueList extends ArrayList<TextValue> {
}
