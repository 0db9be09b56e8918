/*
 * Default connection factory that opens the URL directly and casts the result to
 * HttpURLConnection.
 */
package com.google.firebase.storage.b0.h;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class b implements a {
    @Override
    public HttpURLConnection a(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }
}
