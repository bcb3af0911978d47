/*
 * Produces bitmaps for menus in two ways: it decodes named drawables of the app package, and it
 * builds a placeholder from a shared button background with a title drawn on it. The background is
 * decoded once and cached in Companion.sharedBitmap. Each placeholder draws on its own mutable
 * ARGB_8888 copy, so the cached bitmap stays unchanged.
 */
package com.jalrafen.audiobible.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.jalrafen.audiobible.app.BibleApplication;

import org.dortefen.lcmbible.R;

public class BitmapUtils
{
    public static class Companion
    {
        /**
         * Volatile because it is also read outside the lock, after the decode.
         */
        public static volatile Bitmap sharedBitmap;
    }

    /**
     * Decodes the drawable of this package with the given name ("resource://name" in menus).
     * Returns null when there is no such drawable.
     */
    public static Bitmap loadBitmapResource(Resources resources, String name)
    {
        // A fully qualified "package:drawable/name" string lets getIdentifier ignore its type and
        // package arguments; it returns 0 when nothing matches.
        int id = resources.getIdentifier(BibleApplication.getInstance().getPackageName() + ":drawable/" + name, null, null);
        if (id == 0)
        {
            return null;
        }
        return BitmapFactory.decodeResource(resources, id);
    }

    /**
     * The shared button background with the title drawn in its centre, shown while a menu image
     * loads.
     */
    public static Drawable createPlaceHolder(Resources resources, String title)
    {
        // The lock makes concurrent first calls decode the background only once.
        synchronized (BitmapUtils.class)
        {
            if (Companion.sharedBitmap == null)
            {
                Companion.sharedBitmap = BitmapFactory.decodeResource(resources, R.drawable.button_lg_bg_normal);
            }
        }
        if (Companion.sharedBitmap == null)
        {
            return null;
        }
        // A mutable copy is needed for the Canvas, and it keeps the shared bitmap free of titles.
        Bitmap image = Companion.sharedBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (title != null)
        {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            paint.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER);
            float density = resources.getDisplayMetrics().density;
            // 30 dp converted to pixels and rounded: density 2.0 gives 60 px.
            paint.setTextSize((int) (30 * density + 0.5f));
            Rect bounds = new Rect();
            paint.getTextBounds(title, 0, title.length(), bounds);
            Canvas canvas = new Canvas(image);
            // A title wider than the image minus 4 px drops to 7 dp (14 px at density 2.0),
            // without being measured again.
            if (bounds.width() >= canvas.getWidth() - 4)
            {
                paint.setTextSize((int) (7 * density + 0.5f));
            }
            // Offsetting the baseline by -(descent+ascent)/2 centres the text vertically;
            // horizontally it sits 2 px left of centre.
            canvas.drawText(title, canvas.getWidth() / 2f - 2, canvas.getHeight() / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        }
        return new BitmapDrawable(resources, image);
    }
}
