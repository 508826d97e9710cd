/*
 * Converts an HTML string into a Spannable. fromHtml cleans the markup and walks the node tree
 * depth first, appending text to one builder. Each tag's children are visited with a style that
 * carries the tag's bold, italic or underline. Handlers or the built-in inline styles then record
 * spans on a shared stack. All spans are applied at the end, and trailing newlines are cut.
 */
package com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner.handlers.FontHandler;
import com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner.style.Style;

import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

import java.util.HashMap;

/**
 * Turns HTML into styled text: the markup is parsed with HtmlCleaner, the text of its nodes is
 * gathered, and each tag adds spans: b/strong bold, i/em italic, u underline, br and the ends of
 * p/div line breaks, and every tag that has a registered handler (font by default) what the
 * handler makes of it.
 */
public class HtmlSpanner {
    private final HtmlCleaner cleaner = new HtmlCleaner();
    /**
     * Lookups use the lower-cased tag name, so a key registered with capitals is never matched.
     * Registering a name again replaces the earlier handler.
     */
    private final HashMap<String, FontHandler> handlers = new HashMap<>();
    private FontResolver fontResolver;
    /**
     * When false, b, strong, i, em and u with no handler add no spans of their own. Handlers are
     * still called and can read the flag through isAllowStyling.
     */
    private boolean allowStyling = true;

    public HtmlSpanner() {
        registerHandler("font", new FontHandler());
    }

    public void registerHandler(String tagName, FontHandler handler) {
        handler.setSpanner(this);
        handlers.put(tagName, handler);
    }

    public void setFontResolver(FontResolver fontResolver) {
        this.fontResolver = fontResolver;
    }

    public FontResolver getFontResolver() {
        return fontResolver;
    }

    public boolean isAllowStyling() {
        return allowStyling;
    }

    public void setAllowStyling(boolean allowStyling) {
        this.allowStyling = allowStyling;
    }

    public Spannable fromHtml(String html) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpanStack spanStack = new SpanStack();
        // A null string is cleaned as empty text.
        handleNode(cleaner.clean(html == null ? "" : html), builder, new Style(), spanStack);
        // Spans are recorded during the walk and applied only once all text is in place. The
        // newline trim afterwards only shortens the end.
        spanStack.applySpans(this, builder);
        // Example: '<p>a</p><br>' builds 'a\n\n', which is trimmed to 'a'.
        while (builder.length() > 0 && builder.charAt(builder.length() - 1) == '\n') {
            builder.delete(builder.length() - 1, builder.length());
        }
        return builder;
    }

    private void handleNode(Object node, SpannableStringBuilder builder, Style style, SpanStack spanStack) {
        if (node instanceof ContentNode) {
            String text = TextUtil.replaceHtmlEntities(((ContentNode) node).getContent(), false);
            // a space at the start of a line is dropped, as a browser does
            if (builder.length() == 0 || builder.charAt(builder.length() - 1) == '\n') {
                text = text.replaceAll("^ +", "");
            }
            builder.append(text);
            return;
        }
        if (!(node instanceof TagNode)) {
            return;
        }
        TagNode tag = (TagNode) node;
        // Lower-casing makes '<B>' and '<b>' reach the same branches and the same handler key.
        String name = tag.getName().toLowerCase();
        if (name.equals("br")) {
            builder.append('\n');
            return;
        }
        if (name.equals("b") || name.equals("strong")) {
            // The changed style is passed down to the children visited below, so nested text
            // inherits the weight.
            style = style.setFontWeight(Style.FontWeight.BOLD);
        } else if (name.equals("i") || name.equals("em")) {
            style = style.setFontStyle(Style.FontStyle.ITALIC);
        } else if (name.equals("u")) {
            style = style.setTextDecoration(Style.TextDecoration.UNDERLINE);
        }
        // start and end bracket the text the children appended, which is the range this tag's
        // spans cover. An empty tag gives start equal to end.
        int start = builder.length();
        for (Object child : tag.getAllChildren()) {
            handleNode(child, builder, style, spanStack);
        }
        int end = builder.length();
        FontHandler handler = handlers.get(name);
        if (handler != null) {
            // A registered handler takes over the whole tag, so a handler registered under 'b'
            // would replace the built-in bold.
            handler.handleTagNode(tag, builder, start, end, style, spanStack);
        } else if (allowStyling && (name.equals("b") || name.equals("strong") || name.equals("i") || name.equals("em") || name.equals("u"))) {
            Style own = new Style();
            // Only this tag's own effect is pushed, not the inherited style. For
            // '<b><i>x</i></b>', the i pass pushes italic over x and the b pass pushes bold over
            // x.
            own = name.equals("u") ? own.setTextDecoration(Style.TextDecoration.UNDERLINE) : name.startsWith("i") || name.equals("em") ? own.setFontStyle(Style.FontStyle.ITALIC) : own.setFontWeight(Style.FontWeight.BOLD);
            FontHandler.pushSpans(own, start, end, spanStack);
        }
        // Closing a p or div ends the line unless the text is empty or already ends with one. So
        // '<div>a</div><div>b</div>' gives 'a\nb' after the trim.
        if ((name.equals("p") || name.equals("div")) && builder.length() > 0 && builder.charAt(builder.length() - 1) != '\n') {
            builder.append('\n');
        }
    }
}
