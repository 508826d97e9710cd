package com.ixvazo.pandasuitesdk.core.misc.htmlText;

import android.text.SpannableStringBuilder;

import com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner.HtmlSpanner;

/**
 * HtmlSpanner using the PSC font resolver and span handler.
 */
@SuppressWarnings("unused")
public class PSCHtmlSpanner extends HtmlSpanner {

    private static PSCHtmlSpanner instance;

    /**
     * Converts an html string with a shared spanner instance.
     *
     * @param raw html string
     * @return the styled text
     */
    public synchronized static SpannableStringBuilder fromHtmlString(String raw) {
        // Calls are synchronized so the one shared spanner converts one string at a time.
        if (instance == null) instance = new PSCHtmlSpanner();
        return (SpannableStringBuilder) instance.fromHtml(raw);
    }

    public PSCHtmlSpanner() {
        super();
        // This uses the shared resolver, so every spanner shares one font cache.
        this.setFontResolver(PSCFontResolver.resolver());
        // Span tags are routed through the handler that maps font attributes and scales sizes.
        this.registerHandler("span", new PSCFontHandler());
    }
}
