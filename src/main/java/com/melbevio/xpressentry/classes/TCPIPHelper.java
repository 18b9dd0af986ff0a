package com.melbevio.xpressentry.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TCPIPHelper {
    public static HttpURLConnection createConnection(String sUrl, Context context) {
        // Leaves validation to the stored preference alone, since forcing is off.
        return createConnection(sUrl, context, false);
    }
    public static HttpURLConnection createConnection(String sUrl, Context context, boolean bForceValidation) {
        try {
            HttpURLConnection con = null;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            URL myurl = new URL(sUrl);

            if(sUrl.contains("https://")) {
                // Defaults to true when the preference was never stored.
                boolean bValidateCertificate = prefs.getBoolean("validate_service_certificate", true);

                con = (HttpsURLConnection) myurl.openConnection();
                // The default checks are replaced only when the preference is false and validation
                // is not forced; if either one is true, they are kept.
                if (!bValidateCertificate && !bForceValidation) {
                    // Create a trust manager that does not validate certificate chains
                    TrustManager[] trustAllCerts = new TrustManager[]{
                            new X509TrustManager() {
                                public X509Certificate[] getAcceptedIssuers() {
                                    return null;
                                }

                                public void checkClientTrusted(
                                        X509Certificate[] certs, String authType) {
                                }

                                public void checkServerTrusted(
                                        X509Certificate[] certs, String authType) {
                                }
                            }
                    };

                    // Install the all-trusting trust manager
                    SSLContext sc = SSLContext.getInstance("TLSv1.2");
                    sc.init(null, trustAllCerts, new SecureRandom());
                    ((HttpsURLConnection) con).setSSLSocketFactory(sc.getSocketFactory());

                    // Create all-trusting host name verifier
                    HostnameVerifier allHostsValid = new HostnameVerifier() {
                        public boolean verify(String hostname, SSLSession session) {
                            return true;
                        }
                    };

                    // Install the all-trusting host verifier
                    ((HttpsURLConnection) con).setHostnameVerifier(allHostsValid);
                }
            }else {
                con = (HttpURLConnection) myurl.openConnection();
            }
            return con;
        } catch(Exception e) {
            // Any failure, such as a malformed URL, is logged and turned into null, so callers
            // must check the result before using it.
            Log.e("TCPIPHelper", "Failed to create connection", e);
        return null;
    }
    }
}
