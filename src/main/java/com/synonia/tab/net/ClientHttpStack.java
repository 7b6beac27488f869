package com.synonia.tab.net;

import b.a.a.w.j;
import b.c.a.s;
import b.c.a.t;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HttpStack that opens its connections through the given client.
 */
public class ClientHttpStack extends j {
    private final t client;

    /**
     * Uses a newly constructed s instance as the client.
     */
    public ClientHttpStack() {
        this(new s());
    }

    /**
     * A null client fails here, at construction, not on the first connection.
     */
    public ClientHttpStack(s client) {
        if (client == null) {
            throw new NullPointerException("Client must not be null.");
        }
        this.client = new t(client);
    }

    @Override
    protected HttpURLConnection f(URL url) {
        return this.client.c(url);
    }
}
