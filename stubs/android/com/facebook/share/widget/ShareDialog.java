// Stand-in for the Facebook SDK's ShareDialog: it opens Facebook's web share dialog for the link.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void show(ShareLinkContent content) {
        Uri uri = Uri.parse("https://m.facebook.com/dialog/share").buildUpon()
                .appendQueryParameter("href", String.valueOf(content.getContentUrl())).build();
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), 64207);
    }
}
