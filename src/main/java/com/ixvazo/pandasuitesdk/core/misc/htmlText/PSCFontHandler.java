/*
 * Prepares span tags for the parent font handler by turning their style attributes into the ones
 * it reads. When styling is allowed, this happens in four steps. A "pre" white-space node has its
 * text rebuilt from the raw node tree. A text-decoration value updates the style through the CSS
 * compiler. Font family and font size are copied into the face and size attributes, and size is
 * then normalised to a "ps" unit and multiplied by the node's scale attribute. The parent handler
 * runs last, with the possibly changed end and style.
 */
package com.ixvazo.pandasuitesdk.core.misc.htmlText;

import android.text.SpannableStringBuilder;

import com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner.HtmlSpanner;
import com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner.SpanStack;
import com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner.TextUtil;
import com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner.css.CSSCompiler;
import com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner.handlers.FontHandler;
import com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner.style.Style;

import org.htmlcleaner.ContentNode;
import org.htmlcleaner.TagNode;

/**
 * Internal class for handling font spans from html.
 */
public class PSCFontHandler extends FontHandler {

    /**
     * Walks the tree depth-first and adds the entity-decoded text of each content node; any other
     * kind of node adds nothing.
     */
    private void appendText(StringBuffer out, Object node) {
        if (node instanceof ContentNode) {
            out.append(TextUtil.replaceHtmlEntities(((ContentNode) node).getContent(), true));
        } else if (node instanceof TagNode) {
            for (Object child : ((TagNode) node).getAllChildren()) {
                appendText(out, child);
            }
        }
    }

    @Override
    public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, Style style, SpanStack spanStack) {
        HtmlSpanner spanner = getSpanner();
        if (spanner.isAllowStyling()) {
            String whiteSpace = node.getAttributeByName("white-space");
            if (whiteSpace != null && whiteSpace.equalsIgnoreCase("pre")) {
                StringBuffer sb = new StringBuffer();
                appendText(sb, node);
                builder.replace(start, end, sb.toString());
                // The collected text replaced the node's old range, so end must follow its length;
                // for example, start 5 with 8 collected characters gives end 13.
                end = start + sb.length();
            }

            String decoration = node.getAttributeByName("text-decoration");
            // The decoration is skipped when end is 0.
            if (decoration != null && end != 0) {
                CSSCompiler.StyleUpdater styleUpdater = CSSCompiler.getStyleUpdater("text-decoration", decoration);
                if (styleUpdater != null) {
                    style = styleUpdater.updateStyle(style, spanner);
                }
            }

            // The camelCase attribute wins over the hyphenated one, and any existing face is
            // overwritten.
            String fontFamily = node.getAttributeByName("fontFamily");
            if ((fontFamily) == null) {
                fontFamily = node.getAttributeByName("font-family");
            }
            if (fontFamily != null) {
                if (node.hasAttribute("face"))
                    node.removeAttribute("face");
                node.addAttribute("face", fontFamily);
            }

            String fontSize = node.getAttributeByName("fontSize");
            if ((fontSize) == null) {
                fontSize = node.getAttributeByName("font-size");
            }
            if (fontSize != null) {
                if (node.hasAttribute("size"))
                    node.removeAttribute("size");
                node.addAttribute("size", fontSize);
            }

            // At this point, size may hold a value just copied from fontSize or font-size.
            String size = node.getAttributeByName("size");
            if (size != null) {
                if (!(size.endsWith("px") || size.endsWith("%") || size.endsWith("em") || size.endsWith("ps"))) {
                    // A bare number, or one in points, is given the "ps" unit; for example, "12"
                    // and "12pt" become "12ps".
                    size = size.replaceFirst("pt$", "") + "ps";
                    if (node.hasAttribute("size"))
                        node.removeAttribute("size");
                    node.addAttribute("size", size);
                }

                // For example, "12ps" with scale "1.5" becomes "18.0ps". If scale is missing or
                // either number fails to parse, the exception is printed and size keeps its
                // unscaled value.
                if (size.endsWith("ps")) {
                    try {
                        float pixels = Float.parseFloat(size.substring(0, size.length() - 2));
                        float scale = Float.parseFloat(node.getAttributeByName("scale"));
                        if (node.hasAttribute("size"))
                            node.removeAttribute("size");
                        node.addAttribute("size", pixels * scale + "ps");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // This runs even when styling is off.
        super.handleTagNode(node, builder, start, end, style, spanStack);
    }
}
