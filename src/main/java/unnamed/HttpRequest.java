package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The game's HTTP helper: one request (URL, method, body, headers) sent through the MIDP
 * Connector. The answer comes back as a Hashtable with "respCode" (Integer) and "respBody"
 * (byte[]).
 */
public final class HttpRequest {
    private final String url;
    private final String method;
    private final byte[] body;
    private final Hashtable headers;

    public HttpRequest(String url, String method, byte[] body, Hashtable headers) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.headers = headers;
    }

    /**
     * Opens the connection (with the Connector's timeouts when asked), writes the headers and
     * body, and reads the whole answer. The result goes into the given table, or a new one when
     * it is null. A failed connection throws, so the caller can retry another way.
     */
    public static Hashtable send(HttpRequest request, boolean timeouts, Hashtable result) throws IOException {
        HttpConnection connection = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            // The third argument asks the Connector to throw a timeout exception instead of
            // waiting without end.
            connection = (HttpConnection) Connector.open(request.url, Connector.READ_WRITE, timeouts);
            connection.setRequestMethod(request.method);
            // Headers have to be set while the connection is still in setup state, before any body
            // byte is written.
            if (request.headers != null) {
                for (Enumeration e = request.headers.keys(); e.hasMoreElements();) {
                    String name = (String) e.nextElement();
                    connection.setRequestProperty(name, (String) request.headers.get(name));
                }
            }
            // A null body sends only the headers. With a body, Content-Length is set from the
            // array length, e.g. 120 bytes gives "120".
            if (request.body != null) {
                connection.setRequestProperty("Content-Length", String.valueOf(request.body.length));
                out = connection.openOutputStream();
                out.write(request.body);
                out.flush();
            }
            // The code is read and kept for every status, so the caller decides what an error code
            // means.
            int code = connection.getResponseCode();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            in = connection.openInputStream();
            byte[] buffer = new byte[512];
            // Stops at end of stream, where read returns -1; 512 bytes is only the chunk size and
            // puts no limit on the answer.
            for (int n; (n = in.read(buffer)) > 0;) {
                answer.write(buffer, 0, n);
            }
            if (result == null) {
                result = new Hashtable();
            }
            // Hashtable holds objects only, so the code is boxed.
            result.put("respCode", new Integer(code));
            result.put("respBody", answer.toByteArray());
            return result;
        } finally {
            GraphicsUtils.closeQuietly(out);
            GraphicsUtils.closeQuietly(in);
            if (connection != null) {
                connection.close();
            }
        }
    }
}
