/*
 * Base for encodable objects whose primitive form comes from createView. toASN1Primitive delegates
 * to it, so a subclass that overrides neither throws UnsupportedOperationException.
 */
package unnamed;

/**
 * An object with a primitive ASN.1 form. Subclasses override toASN1Primitive or createView.
 */
public abstract class AbstractHolder extends EncodedObject {
    public EncodedObject toASN1Primitive() {
        return createView();
    }

    public Asn1Primitive createView() {
        throw new UnsupportedOperationException("no primitive form");
    }
}
