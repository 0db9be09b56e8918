package com.talvovo.devotion.net;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Shared by the clients App.createHttpClient builds. While refresh is set, requests skip the disk
 * cache and go to the network (the fresh response is stored again); otherwise the cache answers
 * as the server's headers allow.
 */
public class CacheInterceptor implements Interceptor {
    private volatile boolean refresh;

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (refresh) {
            request = request.newBuilder().cacheControl(CacheControl.FORCE_NETWORK).build();
        }
        return chain.proceed(request);
    }
}
