/*
 * Stand-in for a Tapjoy purchase or reward request, which the app completes.
 */
package com.tapjoy;

public interface TJActionRequest {
    void completed();
}
