/*
 * Text component that renders the "html" entry of its source map. The source is converted to
 * spanned text with PSCHtmlSpanner and shown in one AppCompatTextView that fills the view.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.ixvazo.pandasuitesdk.core.misc.htmlText.PSCHtmlSpanner;

import java.util.LinkedHashMap;

/**
 * Text component: shows the rich text of its source ({"html": "..."}) with the project's spanner.
 */
public class PSCTextView extends PSCUnitView {
    private final AppCompatTextView textView;

    public PSCTextView(Context context) {
        super(context);
        textView = new AppCompatTextView(context);
        // Removing font padding keeps the first line's top aligned with the view's top.
        textView.setIncludeFontPadding(false);
        addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setSource(LinkedHashMap source) {
        // A null source, or a missing "html" key, shows empty text. A non-string value fails the
        // cast.
        String html = source == null ? null : (String) source.get("html");
        textView.setText(html == null ? "" : PSCHtmlSpanner.fromHtmlString(html));
    }

    public CharSequence getText() {
        return textView.getText();
    }
}
