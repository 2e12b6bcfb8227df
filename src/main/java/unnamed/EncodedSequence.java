/*
 * Holds an ASN.1 sequence's items in a list copied from the vector at construction, so later
 * additions to the vector do not change it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** An ASN.1 sequence. */
public class EncodedSequence extends EncodedObject {
    private final List<EncodedObject> items;

    public EncodedSequence(EncodedVector items) {
        this.items = new ArrayList<EncodedObject>(items);
    }

    public final EncodedObject get(int index) {
        return items.get(index);
    }

    public final int size() {
        return items.size();
    }
}
