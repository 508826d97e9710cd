/*
 * Checks HTML text display. The cover title must show bold on its first word and a colour and size
 * on its second, with the size scaled from project points to the box's laid-out width. A second
 * test checks that PSCHtmlSpanner keeps the spaces of a pre span and ends its colour where that
 * span's text ends.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.ixvazo.pandasuitesdk.core.misc.htmlText.PSCHtmlSpanner;
import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.external.PSCViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PSCTextViewTest {
    @Test
    public void htmlSourceIsShownWithItsSpans() {
        IPSCManager manager = PSCPublicationDisplayTest.showSample();
        // <b>Sample</b> <span color="#FFFFFF" size="24">project</span>, in a box 280 points wide
        PSCTextView text = (PSCTextView) manager.getView("cover-title");
        Spanned shown = (Spanned) ((TextView) text.getChildAt(0)).getText();
        assertEquals("Sample project", shown.toString());

        // Characters 0 to 6 hold "Sample" and 7 to 14 hold "project", so the bold span may cover
        // only the first word.
        StyleSpan[] bold = shown.getSpans(0, 6, StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals(0, shown.getSpans(7, 14, StyleSpan.class).length);

        ForegroundColorSpan[] colour = shown.getSpans(7, 14, ForegroundColorSpan.class);
        assertEquals(Color.WHITE, colour[0].getForegroundColor());
        // the size is in points of the project, scaled as the text box is
        AbsoluteSizeSpan[] size = shown.getSpans(7, 14, AbsoluteSizeSpan.class);
        assertTrue(size[0].getDip());
        // The scale is the box's pixel width over its 280-point width. For example, a 560-pixel
        // box gives round(24 × 560 / 280) = 48.
        assertEquals(Math.round(24 * text.getLayoutParams().width / 280f), size[0].getSize());
    }

    @Test
    public void preformattedTextKeepsItsSpacesAndItsSpansCoverThem() {
        // The spanner is called here directly, with no publication loaded, so the application is
        // set first.
        PSCViewer.setApplication(RuntimeEnvironment.getApplication());
        Spanned shown = PSCHtmlSpanner.fromHtmlString("<span white-space=\"pre\" color=\"#FF0000\">a   b</span>c");
        assertEquals("a   bc", shown.toString());
        ForegroundColorSpan[] colour = shown.getSpans(0, shown.length(), ForegroundColorSpan.class);
        assertEquals(0, shown.getSpanStart(colour[0]));
        // "a   b" is five characters, so the span ends at 5 and the trailing c is left uncoloured.
        assertEquals(5, shown.getSpanEnd(colour[0]));
    }
}
