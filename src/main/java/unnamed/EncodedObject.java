package unnamed;

/** A value of the curve parameters' ASN.1 model. */
public abstract class EncodedObject {
}
