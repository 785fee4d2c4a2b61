// Stand-in for the maker's promotion library (outside code not served by a registry): opens the
// store page of the kept package and shows no rating screen.
package com.banana.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppSelfLib {

    public static void openGooglePlayNewApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + CoreService.packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showRateActivityNewStyleHighScore(Context context, int minScore, String email, String appName) {
    }
}
