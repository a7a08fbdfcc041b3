// Stand-in: the app's native library (JNI), which can't be had. Page_Topic calls a(context) while
// paging and when the answers are toggled and uses no result, so this does nothing.
package com.solnerel.data;

import android.content.Context;

public class JNIUtils {

    public static void a(Context context) {
    }
}
