// Stand-in for Umeng's analytics (its servers can't be reached here): the screens report their
// onResume and onPause, and nothing is sent.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
