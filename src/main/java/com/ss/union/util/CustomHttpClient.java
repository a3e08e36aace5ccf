package com.ss.union.util;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/** A throwaway client for one request; its caller shuts its connection manager down. */
public class CustomHttpClient extends DefaultHttpClient {

    public CustomHttpClient(HttpParams params) {
        super(params);
    }
}
