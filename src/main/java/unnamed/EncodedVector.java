/*
 * Collects sequence items, storing each holder as its ASN.1 primitive.
 */
package unnamed;

/** Items gathered for a sequence; a holder is added as its primitive form. */
public final class EncodedVector extends java.util.ArrayList<EncodedObject> {
    @Override
    public boolean add(EncodedObject item) {
        // Only add(item) converts holders; ArrayList's addAll and add(index, item) store items
        // unchanged.
        return super.add(item instanceof AbstractHolder ? ((AbstractHolder) item).toASN1Primitive() : item);
    }
}
