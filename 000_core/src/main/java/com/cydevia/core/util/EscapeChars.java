package com.cydevia.core.util;

/**
 * Escaping of text for other formats.
 */
public final class EscapeChars {

    private EscapeChars() {
    }

    /**
     * Escapes the characters that have a meaning in HTML, so the text can be placed into a tag
     * or an attribute value.
     */
    public static String forHTMLTag(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#039;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
