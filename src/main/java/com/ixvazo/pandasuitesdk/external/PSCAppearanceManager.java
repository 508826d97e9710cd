/*
 * Public facade for the app color settings. It is a lazily created singleton whose setColor,
 * getColor and reset each forward to the internal appearance manager, so this class holds no
 * colors of its own.
 */
package com.ixvazo.pandasuitesdk.external;

import com.ixvazo.pandasuitesdk.core.misc.appearance.PSCAppearanceManagerInternal;

public class PSCAppearanceManager {

    private static PSCAppearanceManager instance = null;

    public enum PSCAppearanceColor {
        BUTTON_DEFAULT,
        BUTTON_DOWNLOAD,
        BUTTON_UPDATE,
        TEXT,
        LIGHT_TEXT,
        DISABLED_TEXT
    }

    /**
     * Synchronized so that two threads calling at the same time, before any instance exists, still
     * end up sharing one instance.
     */
    public static synchronized PSCAppearanceManager manager() {
        if (instance == null) {
            instance = new PSCAppearanceManager();
        }

        return instance;
    }

    public void setColor(PSCAppearanceColor color, int value) {
        PSCAppearanceManagerInternal.internalManager().setColor(color, value);
    }

    public int getColor(PSCAppearanceColor color) {
        return PSCAppearanceManagerInternal.internalManager().getColor(color);
    }

    public void reset() {
        PSCAppearanceManagerInternal.internalManager().reset();
    }
}
