/*
 * Caches typefaces loaded from app assets by file name in a static Hashtable, so each font file is
 * read once until clearCache empties the cache.
 */
package com.fenredor.base;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public final class TypefaceCache {

	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static Typeface loadTypeface(String fileName, Context context) {
        Typeface tf = cache.get(fileName);
        if(tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), fileName);
            }
            catch (Exception e) {
                // A failed load is not cached, so the next call for that name tries the asset
                // again, and the caller gets null.
                return null;
            }
            cache.put(fileName, tf);
        }
        return tf;
    }

    public static void clearCache() {
        cache.clear();
    }

}
