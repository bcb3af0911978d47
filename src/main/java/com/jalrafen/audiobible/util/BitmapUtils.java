package com.jalrafen.audiobible.util;

import android.graphics.Bitmap;

public class BitmapUtils
{
    /**
     * Single bitmap shared across threads. Being volatile, a newly assigned reference is visible
     * to every reader.
     */
    public static volatile Bitmap sharedBitmap;
}
