/*
 * Writes a SharedPreferences editor with apply, which is looked up by reflection once when the
 * class loads, and falls back to the blocking commit when apply is absent or its call throws.
 */
package com.fenredor.ktimer;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class EditorCompat {

    private static final Method applyMethod = findApplyMethod();

    private static Method findApplyMethod() {

        try {
            return SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException unused) {
            // fallback
        }
        return null;
    }

    protected static void apply(final SharedPreferences.Editor editor) {
        if (applyMethod != null) {
            try {
                applyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException | IllegalAccessException unused) {
                // fallback
            }
        }
        // Reached when applyMethod is null or its invocation failed, so the edits are still
        // written, synchronously.
        editor.commit();
    }
}
