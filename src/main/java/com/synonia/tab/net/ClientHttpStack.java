package com.synonia.tab.net;

import com.android.volley.toolbox.HurlStack;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HttpStack that opens its connections through the given client.
 */
public class ClientHttpStack extends HurlStack {
    private final OkUrlFactory urlFactory;

    /**
     * Uses a newly constructed OkHttpClient instance as the client.
     */
    public ClientHttpStack() {
        this(new OkHttpClient());
    }

    /**
     * A null client fails here, at construction, not on the first connection.
     */
    public ClientHttpStack(OkHttpClient client) {
        if (client == null) {
            throw new NullPointerException("Client must not be null.");
        }
        this.urlFactory = new OkUrlFactory(client);
    }

    @Override
    protected HttpURLConnection createConnection(URL url) {
        return this.urlFactory.open(url);
    }
}
