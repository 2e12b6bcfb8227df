/*
 * Passes its content straight to MessageBase and adds nothing else.
 */
package unnamed;

public final class TextMessage extends MessageBase {
        public TextMessage(String content) {
                super(content);
        }
}
