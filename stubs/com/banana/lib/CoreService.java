// Stand-in for the maker's promotion library (outside code not served by a registry): keeps the
// package names that AppSelfLib opens in the store.
package com.banana.lib;

import android.content.Context;

public class CoreService {
    static String packageName;
    static String callRecorderPackageName;

    public static void initPackageName(Context context) {
        packageName = context.getPackageName();
    }

    public static void initCallRecorderPackageName(Context context) {
        callRecorderPackageName = context.getPackageName();
    }
}
