package com.cydevia.core.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public final class StringUtils {

    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    private StringUtils() {
    }

    /**
     * @return the substrings of the text that the regular expression matches, in the order they
     * occur
     */
    public static List<String> getRegions(String text, String regex) {
        List<String> regions = new ArrayList<String>();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            regions.add(m.group());
        }
        return regions;
    }
}
