// Stand-in for the Facebook SDK's FacebookSdk (a sign-in service; the SDK is not served whole).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
