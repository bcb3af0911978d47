package com.jalrafen.audiobible.widget;

import android.view.View;

/**
 * Short messages at the bottom of the screen (Material snackbar), mostly "removed" notices with an
 * undo action.
 */
public class Snackbar
{
    public static void show(View view, String message)
    {
        com.google.android.material.snackbar.Snackbar.make(view, message, com.google.android.material.snackbar.Snackbar.LENGTH_LONG).show();
    }

    /**
     * The action button runs listener and closes the snackbar.
     */
    public static void show(View view, String message, String action, View.OnClickListener listener)
    {
        com.google.android.material.snackbar.Snackbar.make(view, message, com.google.android.material.snackbar.Snackbar.LENGTH_LONG)
                .setAction(action, listener)
                .show();
    }

    public static void showWithAction(View view, String message, String action, View.OnClickListener listener)
    {
        show(view, message, action, listener);
    }

    public static void showUndo(View view, String message, String undoText, View.OnClickListener undoListener)
    {
        show(view, message, undoText, undoListener);
    }

    public static void b(View view, String message, String action, View.OnClickListener listener)
    {
        show(view, message, action, listener);
    }
}
