package com.jalrafen.audiobible.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Sharing text through the system chooser.
 */
public class ShareUtils
{
    /**
     * Offers plainText (with its html form for apps that take HTML, such as mail) and subject to
     * the apps chosen in a chooser titled chooserTitle.
     */
    public static void share(Context context, String plainText, String html, String subject, String chooserTitle)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, plainText);
        if (html != null)
            intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
        if (subject != null)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        Intent chooser = Intent.createChooser(intent, chooserTitle);
        if (!(context instanceof Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
