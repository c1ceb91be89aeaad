/*
 * Host name checks for HTTPS connections are handed to the platform's default verifier, so a host
 * passes only when that verifier accepts it for the session.
 */
package bbin.mobile.i0001;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Accepts a host name only where the platform's verifier finds it in the certificate.
 */
public class AllowHostnameVerifier implements HostnameVerifier {
    public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
