/*
 * Sets a 15000 ms timeout, or 50000 ms for long polls, with one retry whose timeout doubles, e.g.
 * 15000 then 30000 ms.
 */
package com.synonia.tab.request;

import com.android.volley.DefaultRetryPolicy;

public class BillsplitRetryPolicy extends DefaultRetryPolicy {

    public BillsplitRetryPolicy() {
        super(15000, 1, 1);
    }

    public BillsplitRetryPolicy(boolean longPoll) {
        super(longPoll ? 50000 : 15000, 1, 1);
    }

}
