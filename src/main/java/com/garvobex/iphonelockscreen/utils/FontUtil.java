/*
 * Replaces one of Typeface's static default fonts with a font from the app's assets, by writing
 * the loaded Typeface into the named static field through reflection, so later uses of that
 * default get the asset font.
 */
package com.garvobex.iphonelockscreen.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public class FontUtil {
    private static final String TAG = "FontUtil";

    public static void setFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        // Loaded before the field lookup and outside the try, so a bad asset name throws to the
        // caller.
        Typeface regularTypeFace = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        try {
            final Field StaticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            StaticField.setAccessible(true);
            StaticField.set(null, regularTypeFace);
        } catch (Exception e) {
            Log.e(TAG, "setFont: "+FontUtil.class.getSimpleName() );
        }
    }
}
