package unnamed;

/** A primitive (encodable) value of the ASN.1 model. */
public abstract class Asn1Primitive extends EncodedObject {
}
