/*
 * Decodes HTML character entities in text and can first collapse its white space. A single regex
 * finds each entity. Hex and decimal forms become the code point they give, and a short table maps
 * the names it knows. Anything else is copied through unchanged.
 */
package com.ixvazo.pandasuitesdk.core.misc.htmlText.htmlspanner;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text clean-up for HTML content.
 */
public class TextUtil {
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");
    private static final Map<String, String> NAMED = new HashMap<>();

    static {
        NAMED.put("amp", "&");
        NAMED.put("lt", "<");
        NAMED.put("gt", ">");
        NAMED.put("quot", "\"");
        NAMED.put("apos", "'");
        NAMED.put("nbsp", "\u00A0");
    }

    /**
     * Decodes named and numeric entities; unless preserveFormatting, runs of white space become
     * one space.
     */
    public static String replaceHtmlEntities(String content, boolean preserveFormatting) {
        // Collapsing happens before entities are decoded, and Java's \s does not match U+00A0. So
        // the non-breaking space that "&nbsp;" yields survives, while "a \n\t b" becomes "a b".
        String text = preserveFormatting ? content : content.replaceAll("[\\s]+", " ");
        Matcher matcher = ENTITY.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String entity = matcher.group(1);
            String replacement;
            if (entity.startsWith("#x")) {
                // For example "#x41" parses base 16 to 65, giving "A". A value too large for int,
                // or an invalid code point, throws out of this method.
                replacement = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
            } else if (entity.startsWith("#")) {
                replacement = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
            } else {
                // A name outside the table, such as "&copy;", is put back exactly as matched.
                replacement = NAMED.containsKey(entity) ? NAMED.get(entity) : matcher.group();
            }
            // Quoting is needed because a replacement containing "$" or "\" would otherwise be
            // read as a group reference.
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
