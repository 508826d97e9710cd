/*
 * Holds the SDK's color settings in one shared instance, mapping each appearance color key to an
 * ARGB int. The map starts from built-in defaults. setColor overrides single entries, and reset
 * swaps in a fresh default map, which drops every override.
 */
package com.ixvazo.pandasuitesdk.core.misc.appearance;

import android.graphics.Color;

import com.ixvazo.pandasuitesdk.external.PSCAppearanceManager.PSCAppearanceColor;

import java.util.HashMap;

public class PSCAppearanceManagerInternal {

    // Private members
    private HashMap<PSCAppearanceColor, Integer> colors;

    // Singleton implementation
    private static PSCAppearanceManagerInternal instance = null;
    private PSCAppearanceManagerInternal() {
        this.reset();
    }

    private HashMap<PSCAppearanceColor, Integer> createDefaultColors() {
        HashMap<PSCAppearanceColor, Integer> colors = new HashMap<PSCAppearanceColor, Integer>();
        // parseColor turns each #RRGGBB string into an opaque ARGB int; for example, #CCCCCC gives
        // 0xFFCCCCCC.
        colors.put(PSCAppearanceColor.BUTTON_DEFAULT, Color.parseColor("#48C17B"));
        colors.put(PSCAppearanceColor.BUTTON_DOWNLOAD, Color.parseColor("#CCCCCC"));
        colors.put(PSCAppearanceColor.BUTTON_UPDATE, Color.parseColor("#1895fb"));
        colors.put(PSCAppearanceColor.TEXT, Color.parseColor("#444444"));
        colors.put(PSCAppearanceColor.LIGHT_TEXT, Color.parseColor("#777777"));
        colors.put(PSCAppearanceColor.DISABLED_TEXT, Color.parseColor("#BBBBBB"));
        return colors;
    }

    public static synchronized PSCAppearanceManagerInternal internalManager() {
        // Lazy initialization
        if (instance == null) {
            instance = new PSCAppearanceManagerInternal();
        }
        return instance;
    }

    public int getColor(PSCAppearanceColor color) {
        // The key must be present, because get returns null for an absent key and unboxing null
        // throws NullPointerException. The six keys filled by createDefaultColors stay present,
        // since reset restores them and setColor only adds or replaces.
        return this.colors.get(color).intValue();
    }

    public void reset() {
        this.colors = this.createDefaultColors();
    }

    public void setColor(PSCAppearanceColor color, int value) {
        this.colors.put(color, Integer.valueOf(value));
    }
}
