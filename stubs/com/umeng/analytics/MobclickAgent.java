// Stand-in for Umeng analytics: analytics record nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    private MobclickAgent() {
    }

    public static void onPageStart(String pageName) {
    }

    public static void onPageEnd(String pageName) {
    }

    /**
     * Records no session, unlike the real agent.
     */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
