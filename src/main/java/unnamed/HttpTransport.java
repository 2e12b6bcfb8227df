/*
 * Carries out the HTTP exchange for the NetworkManager base with the Apache HttpClient.
 * openConnection builds a client with 60-second connect and read timeouts, sends a GET or a POST,
 * and returns the status code together with the response body stream. The stream is kept in a
 * field so that release can close it after the caller has read the body, which means release must
 * follow each openConnection.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class HttpTransport extends NetworkManager {
    private InputStream responseStream;

    /**
     * Initializes the shared instance.
     */
    public static void initialize() {
        instance = new HttpTransport();
    }

    /**
     * Opens the HTTP connection.
     *
     * @param request The HTTP request (either GET or POST).
     * @return The HTTP response.
     */
    @Override
    protected final RawHttpResponse openConnection(HttpRequest request) throws IOException {
        HttpResponse httpResponse = null;

        String url = request.getUrl();

        final BasicHttpParams httpParams = new BasicHttpParams();
        // 60 * 1000 ms gives 60 seconds to connect and 60 seconds of socket inactivity on each
        // read.
        HttpConnectionParams.setConnectionTimeout(httpParams, 60 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 60 * 1000);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

        if ("POST".equals(request.getMethod())) {
            HttpPost httpPost = new HttpPost(url);

            // Completed requests are sent as XML and all others as form-encoded data. Both declare
            // UTF-8 to match the entity encoding below.
            String type = request.isCompleted()
                    ? "application/xml"
                    : "application/x-www-form-urlencoded";

            httpPost.setHeader("Content-Type", type + "; charset=utf-8");
            httpPost.setHeader("Accept", "*/*");

            String body = request.getBody();

            // A null body sends a POST with no entity.
            if (body != null) {
                httpPost.setEntity(new StringEntity(body, "UTF-8"));
            }

            httpResponse = httpClient.execute(httpPost);
        } else if ("GET".equals(request.getMethod())) {
            httpResponse = httpClient.execute(new HttpGet(url));
        }

        responseStream = httpResponse.getEntity().getContent();

        // The caller gets the same stream that release closes, so it must finish reading before
        // calling release.
        return new RawHttpResponse(httpResponse.getStatusLine().getStatusCode(), responseStream);
    }

    /**
     * Finalizes the request.
     *
     * @throws ApiException when the response stream cannot be closed.
     */
    @Override
    protected final void release() throws ApiException {
        // If no connection was opened there is nothing to close. A close failure is wrapped in
        // ApiException.
        if (responseStream != null) {
            try {
                responseStream.close();
            } catch (IOException e) {
                throw new ApiException("Unable to finalize the HTTP request.", e);
            }
        }
    }
}
