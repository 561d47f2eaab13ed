package com.cydevia.core.util.xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conversion of HTML text.
 */
public final class HTMLHelper {

    private static final Pattern SCRIPT_OR_STYLE = Pattern.compile("(?is)<(script|style)\\b.*?</\\1\\s*>");
    private static final Pattern COMMENT = Pattern.compile("(?s)<!--.*?-->");
    /**
     * Tags that separate words: block elements, line breaks and table cells.
     */
    private static final Pattern BREAKING_TAG = Pattern.compile(
            "(?i)</?(p|br|div|li|ul|ol|tr|td|th|table|h[1-6]|hr|blockquote|pre|dd|dt|dl)\\b[^>]*>");
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]{1,6}|#[xX][0-9a-fA-F]{1,5}|[a-zA-Z]+);");
    private static final Pattern SPACES = Pattern.compile("\\s+");

    private HTMLHelper() {
    }

    /**
     * Turns HTML into the plain text that gets indexed: scripts, styles and comments are dropped,
     * tags are removed (block tags leave a space so that words stay apart), character entities
     * are decoded and white space is collapsed to single spaces.
     */
    public static String convertHTMLToPlainForIndex(String html) {
        if (html == null) {
            return null;
        }
        String s = SCRIPT_OR_STYLE.matcher(html).replaceAll(" ");
        s = COMMENT.matcher(s).replaceAll(" ");
        s = BREAKING_TAG.matcher(s).replaceAll(" ");
        s = TAG.matcher(s).replaceAll("");
        s = decodeEntities(s);
        return SPACES.matcher(s).replaceAll(" ").trim();
    }

    private static String decodeEntities(String s) {
        Matcher m = ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String entity = m.group(1);
            String replacement;
            if (entity.startsWith("#x") || entity.startsWith("#X")) {
                replacement = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
            } else if (entity.startsWith("#")) {
                replacement = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
            } else if ("amp".equals(entity)) {
                replacement = "&";
            } else if ("lt".equals(entity)) {
                replacement = "<";
            } else if ("gt".equals(entity)) {
                replacement = ">";
            } else if ("quot".equals(entity)) {
                replacement = "\"";
            } else if ("apos".equals(entity)) {
                replacement = "'";
            } else if ("nbsp".equals(entity)) {
                replacement = " ";
            } else {
                replacement = m.group();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
