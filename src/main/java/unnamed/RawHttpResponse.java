/*
 * Pairs an HTTP status code with the body stream. The stream is handed out as given; nothing here
 * reads or closes it.
 */
package unnamed;

import java.io.InputStream;

/**
 * Status code and body stream of one HTTP exchange, as NetworkManager reads it.
 */
public final class RawHttpResponse {
    private final int statusCode;
    private final InputStream content;

    public RawHttpResponse(int statusCode, InputStream content) {
        this.statusCode = statusCode;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public InputStream getContent() {
        return content;
    }
}
