package com.ixvazo.pandasuitesdk.core.misc.svg;

/**
 * Reads the numbers and flags of SVG path data one at a time; pos is the index of the next
 * character that PSCSVGParser reads.
 */
public class PSCSVGParserHelper {
    private final String s;
    private final int n;
    public int pos;

    public PSCSVGParserHelper(String s, int pos) {
        this.s = s;
        this.n = s.length();
        this.pos = pos;
    }

    /**
     * Skips white space and the commas that separate values.
     */
    public void skipWhitespace() {
        // Commas count as separators, so "10,20", "10 20" and "10 , 20" read alike.
        while (pos < n && (Character.isWhitespace(s.charAt(pos)) || s.charAt(pos) == ',')) {
            pos++;
        }
    }

    public void advance() {
        pos++;
    }

    /**
     * Reads a number such as "-1.5e2" or ".5" (a second "." or a sign that is not after an exponent
     * starts the next number), then skips the separators after it.
     */
    public float nextFloat() {
        skipWhitespace();
        int start = pos;
        if (pos < n && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
            pos++;
        }
        boolean dot = false;
        while (pos < n) {
            char c = s.charAt(pos);
            if (c >= '0' && c <= '9') {
                // Parsing stops at a second ".", so "1.2.3" reads as 1.2, then .3.
                pos++;
            } else if (c == '.' && !dot) {
                dot = true;
                pos++;
            } else if ((c == 'e' || c == 'E') && pos > start) {
                pos++;
                if (pos < n && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
                    pos++;
                }
                // No "." may follow the exponent.
                dot = true;
            } else {
                break;
            }
        }
        // With no number characters, this gives 0 and pos stays on the unread character.
        float value = start == pos ? 0 : Float.parseFloat(s.substring(start, pos));
        skipWhitespace();
        return value;
    }

    /**
     * Reads an arc flag, a single "0" or "1" that needs no separator after it.
     */
    public int nextFlag() {
        skipWhitespace();
        // Any character other than "1" reads as 0.
        int flag = pos < n && s.charAt(pos) == '1' ? 1 : 0;
        // Exactly one character is always consumed, so "11" yields two flags.
        pos++;
        skipWhitespace();
        return flag;
    }
}
