package com.cydevia.core.util;

/**
 * Escapes control characters in names with an escape character, and reads escaped strings part by
 * part. The escape character itself is escaped as well, so every name round-trips.
 */
public class CharEscaper {

    private final char escapeChar;

    private final char[] controlChars;

    public CharEscaper(char escapeChar, char[] controlChars) {
        this.escapeChar = escapeChar;
        this.controlChars = controlChars.clone();
    }

    private boolean mustEscape(char c) {
        if (c == escapeChar) {
            return true;
        }
        for (char control : controlChars) {
            if (c == control) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return input with the escape character put before each control character, null for null
     */
    public String escape(String input) {
        if (input == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (mustEscape(c)) {
                sb.append(escapeChar);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * @return input with each escape character dropped and the character after it kept as is
     */
    public String unescape(String input) {
        if (input == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == escapeChar && i + 1 < input.length()) {
                c = input.charAt(++i);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private int indexOfUnescaped(CharSequence input, char delimiter) {
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == escapeChar) {
                i++;
            } else if (c == delimiter) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads input up to the first delimiter that is not escaped and removes the part read and the
     * delimiter from input.
     *
     * @return the part before the delimiter (unescaped if asked), or null with input unchanged when
     *         there is no such delimiter
     */
    public String readUpToChar(StringBuilder input, char delimiter, boolean unescape) {
        int pos = indexOfUnescaped(input, delimiter);
        if (pos < 0) {
            return null;
        }
        String part = input.substring(0, pos);
        input.delete(0, pos + 1);
        return unescape ? unescape(part) : part;
    }

    /**
     * Like {@link #readUpToChar(StringBuilder, char, boolean)}, but reads the whole rest of input
     * when there is no delimiter.
     */
    public String readUpToCharOrEnd(StringBuilder input, char delimiter, boolean unescape) {
        String part = readUpToChar(input, delimiter, unescape);
        if (part == null) {
            part = unescape ? unescape(input.toString()) : input.toString();
            input.setLength(0);
        }
        return part;
    }
}
