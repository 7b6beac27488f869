package com.synonia.tab.request;

import b.a.a.e_2;

/**
 * Long polls pass 50000 where other requests pass 15000; the remaining arguments are the same.
 */
public class BillsplitRetryPolicy extends e_2 {

    public BillsplitRetryPolicy() {
        super(15000, 1, 1);
    }

    public BillsplitRetryPolicy(boolean longPoll) {
        super(longPoll ? 50000 : 15000, 1, 1);
    }

}
