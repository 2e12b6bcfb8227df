package unnamed;

public final class Sha1Digest extends Digest {
    public Sha1Digest() {
        super("SHA-1");
    }
}
