/*
 * Builds an ACTION_SEND text/plain intent. Its subject is the app name, and its text is the name
 * followed by the store page of this package.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.content.Context;
import android.content.Intent;

/**
 * The intent that shares the app: its name and its store link as plain text.
 */
public final class ShareIntents
{
    private ShareIntents()
    {
    }

    public static Intent createShareIntent(Context context)
    {
        String appName = context.getString(R.string.app_name);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        // getPackageName gives the running package, so the link always names the installed app's
        // id.
        intent.putExtra(Intent.EXTRA_TEXT, appName + " https://play.google.com/store/apps/details?id=" + context.getPackageName());

        return(intent);
    }
}
