/*
 * Fetches a URL's body over HTTPS as UTF-8 text. getHttpsContent opens the connection with
 * AllowHostnameVerifier and uses Config.HTTP_TIMEOUT for both connecting and reading, copies the
 * whole stream into memory, and disconnects whether the read succeeds or throws.
 */
package bbin.mobile.i0001;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpUtils {

    /** The body of an HTTPS GET, within Config.HTTP_TIMEOUT; throws on failure. */
    public static String getHttpsContent(String url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setHostnameVerifier(new AllowHostnameVerifier());
        connection.setConnectTimeout(Config.HTTP_TIMEOUT);
        connection.setReadTimeout(Config.HTTP_TIMEOUT);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop; with a 4096-byte buffer it
            // never returns 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            // Decoding only after every byte is in keeps multi-byte characters that straddle two
            // reads whole.
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
