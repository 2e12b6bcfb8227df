/*
 * Keeps a message's text from construction on and returns it unchanged through toString.
 */
package unnamed;

/**
 * A message holding a text.
 */
public abstract class MessageBase implements ConfigSource {
    private final String content;

    protected MessageBase(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return content;
    }
}
