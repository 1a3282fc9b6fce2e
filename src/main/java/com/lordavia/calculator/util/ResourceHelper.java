/*
 * Looks up string and drawable resources by name at run time. The name is lowercased and resolved
 * in the app's own package, and failures come back as null instead of an exception.
 */
package com.lordavia.calculator.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;

public class ResourceHelper {

    public static final String getStringResource(Context context, String resourceName) {
        String text = null;

        // A null or empty name returns null without any lookup.
        if (!TextUtils.isEmpty(resourceName)) {
            // Lowercasing lets mixed-case names such as "USD" match the resource "usd".
            int id = context.getResources().getIdentifier(resourceName.toLowerCase(), "string", context.getPackageName());
            // getIdentifier returns 0 for an unknown name, which also yields null.
            if (id != 0) {
                try {
                    text = context.getResources().getString(id);
                } catch (Resources.NotFoundException e) {
                }
            }
        }

        return text;
    }

    public static final Drawable getDrawableResource(Context context, String resourceName) {
        Drawable drawable = null;

        if (!TextUtils.isEmpty(resourceName)) {
            int id = context.getResources().getIdentifier(resourceName.toLowerCase(), "drawable", context.getPackageName());
            if (id != 0) {
                try {
                    drawable = ResourcesCompat.getDrawable(context.getResources(), id, null);
                } catch (Resources.NotFoundException e) {
                }
            }
        }

        return drawable;
    }

}
