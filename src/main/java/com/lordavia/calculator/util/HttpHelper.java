/*
 * Opens HTTP GET connections with fixed timeouts and optional request headers, and checks whether
 * the device has an active network. openStream goes through openConnection, which connects before
 * it returns. Connection failures therefore surface as IOException from these calls, not on the
 * first read.
 */
package com.lordavia.calculator.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpHelper {

    public static InputStream openStream(String urlAddress) throws IOException {
        // No extra headers are sent.
        return openStream(urlAddress, null);
    }

    public static InputStream openStream(String urlAddress, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = openConnection(urlAddress, headers);
        // Only the body stream is returned, so the connection itself is released through that
        // stream.
        return connection.getInputStream();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // With no active network the result is false. A network that is still connecting already
        // counts as available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static HttpURLConnection openConnection(String urlAddress, Map<String, String> headers) throws IOException {
        HttpURLConnection urlConnection;

        URL url = new URL(urlAddress);

        // HTTPS connections keep the platform's default certificate and host name checks
        urlConnection = (HttpURLConnection) url.openConnection();

        // Headers go in before connect, because request properties cannot be set once the
        // connection is open.
        if (headers != null) {
            for (String name : headers.keySet()) {
                String value = headers.get(name);

                urlConnection.setRequestProperty(name, value);
            }
        }

        // read timeout
        urlConnection.setReadTimeout(10 * 1000);

        // connect timeout
        urlConnection.setConnectTimeout(30 * 1000);

        // HTTP method
        urlConnection.setRequestMethod("GET");

        // set input flag
        urlConnection.setDoInput(true);

        // connect
        urlConnection.connect();

        return urlConnection;
    }

}
