/*
 * Stand-in for Crosswalk's cookie manager: it hands on to android.webkit.CookieManager.
 */
package org.xwalk.core;

import android.webkit.CookieManager;

public class XWalkCookieManager {
    private final CookieManager cookieManager = CookieManager.getInstance();

    public void setAcceptCookie(boolean accept) {
        cookieManager.setAcceptCookie(accept);
    }

    public void setAcceptFileSchemeCookies(boolean accept) {
        CookieManager.setAcceptFileSchemeCookies(accept);
    }

    public void setCookie(String url, String value) {
        cookieManager.setCookie(url, value);
    }

    public String getCookie(String url) {
        return cookieManager.getCookie(url);
    }

    public void flushCookieStore() {
        cookieManager.flush();
    }
}
