// Stand-in for the anti-cheat engine's client, which is not rebuilt here. initialize is its licence
// check: this stand-in refuses every key, so no session ever starts, both cookies are empty and
// the other calls do nothing.
package com.wellbia.xigncode;

import android.app.Activity;

public class XigncodeClient {
    /** This stand-in's own failure code for a refused licence key. */
    public static final int LICENSE_REFUSED = 0xE0000001;

    private static final XigncodeClient instance = new XigncodeClient();

    public static XigncodeClient getInstance() {
        return instance;
    }

    public int initialize(Activity activity, String licenseKey, String param, XigncodeClientSystem.Callback callback) {
        return LICENSE_REFUSED;
    }

    public void cleanup() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public String getCookie() {
        return "";
    }

    public String getCookie2(String seed) {
        return "";
    }

    public void setUserInfo(String userInfo) {
    }
}
