/*
 * Contract for opening an HTTP connection to a given URL.
 */
package com.google.firebase.storage.b0.h;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public interface a {
    HttpURLConnection a(URL url) throws IOException;
}
