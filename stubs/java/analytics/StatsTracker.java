// Stand-in: the analytics SDK the app reported page and activity events to. It can't be had, so
// every call does nothing.
package analytics;

import android.content.Context;

public class StatsTracker {

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    public static void onActivityResume(Context context) {
    }

    public static void onActivityPause(Context context) {
    }
}
