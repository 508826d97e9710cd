package com.ixvazo.pandasuitesdk.core.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.graphics.drawable.DrawableCompat;

public class PSCUIColorizerUtil {
    /**
     * Tints the icon of every item of menu with color.
     */
    public static void colorMenu(Activity activity, Menu menu, int color) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getIcon() != null) {
                // Only top-level items are tinted. Items without an icon are left as they are.
                item.setIcon(colorDrawable(item.getIcon(), color));
            }
        }
    }

    /**
     * Returns a mutable copy of drawable tinted with color.
     */
    public static Drawable colorDrawable(Drawable drawable, int color) {
        // mutate keeps the tint off other drawables that share the same state.
        Drawable tinted = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(tinted, color);
        return tinted;
    }
}
