/*
 * Checks that a colour set on the appearance manager is returned until reset brings back its
 * default, and that setting one colour leaves the others, such as TEXT, at their own defaults.
 */
package com.ixvazo.pandasuitesdk.external;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.ixvazo.pandasuitesdk.external.PSCAppearanceManager.PSCAppearanceColor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PSCAppearanceManagerTest {

    @Test
    public void setColorThenResetGoesBackToDefault() {
        PSCAppearanceManager manager = PSCAppearanceManager.manager();
        int initial = manager.getColor(PSCAppearanceColor.BUTTON_UPDATE);
        assertEquals(Color.parseColor("#1895fb"), initial);

        manager.setColor(PSCAppearanceColor.BUTTON_UPDATE, Color.RED);
        assertEquals(Color.RED, manager.getColor(PSCAppearanceColor.BUTTON_UPDATE));
        assertEquals(Color.parseColor("#444444"), manager.getColor(PSCAppearanceColor.TEXT));

        // The value after reset is checked against the one read before the change, #1895fb.
        manager.reset();
        assertEquals(initial, manager.getColor(PSCAppearanceColor.BUTTON_UPDATE));
    }
}
