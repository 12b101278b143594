/*
 * Stand-in for a Tapjoy placement: a request is reported done and its content ready, a show is
 * reported shown. Dismissals and purchase or reward requests are left to the caller of the
 * listener, as the SDK would call it.
 */
package com.tapjoy;

import android.util.Log;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private boolean ready;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void requestContent() {
        Log.i(Tapjoy.TAG, "requestContent " + name);
        ready = true;
        listener.onRequestSuccess(this);
        // Both callbacks run at once on the caller's thread and never fail, where the SDK answers
        // later.
        listener.onContentReady(this);
    }

    public boolean isContentAvailable() {
        return ready;
    }

    public boolean isContentReady() {
        return ready;
    }

    public void showContent() {
        Log.i(Tapjoy.TAG, "showContent " + name);
        ready = false;
        listener.onContentShow(this);
    }
}
