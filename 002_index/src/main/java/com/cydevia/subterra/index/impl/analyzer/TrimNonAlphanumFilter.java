/*
 * Token filter that strips leading and trailing characters that are neither letters nor digits
 * from each term. The private trim scans the term buffer from both ends, and the public trim
 * applies the same rule to a plain string.
 */
package com.cydevia.subterra.index.impl.analyzer;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Removes non-alphanumeric characters at token beginning and ending.
 */
public class TrimNonAlphanumFilter extends TokenFilter {
    private static final String EMPTY_STRING = "";
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);

    public TrimNonAlphanumFilter(TokenStream in) {
        super(in);
    }

    @Override
    public final boolean incrementToken() throws IOException {
        if (input.incrementToken()) {
            // Only the first length chars of the buffer belong to the term, because the buffer may
            // be longer.
            String trimmedToken = trim(termAtt.buffer(), termAtt.length());
            // Null means the term already starts and ends with a letter or digit, so the buffer is
            // left untouched.
            if (trimmedToken != null) {
                termAtt.setEmpty().append(trimmedToken);
            }
            // A token is never dropped: a term made only of punctuation is emptied but still
            // passed on.
            return true;
        } else {
            return false;
        }
    }

    @Nullable
    private static String trim(@NotNull char[] chars, int length) {
        // Returns an empty string when there is no letter or digit, null when both ends are
        // already alphanumeric, and otherwise a trimmed copy. For example, '(abc).' gives begin 1
        // and end 4, which yields 'abc'.
        int beginIndex = -1;
        for (int i = 0; i < length; i++) {
            int cp = chars[i];
            if (Character.isAlphabetic(cp) || Character.isDigit(cp)) {
                beginIndex = i;
                break;
            }
        }
        if (beginIndex < 0) {
            return EMPTY_STRING;
        }
        int endIndex = length;
        for (int i = length - 1; i >= 0; i--) {
            int cp = chars[i];
            if (Character.isAlphabetic(cp) || Character.isDigit(cp)) {
                endIndex = i + 1;
                break;
            }
        }
        if (beginIndex == 0 && endIndex == length) {
            return null;
        }
        return new String(chars, beginIndex, endIndex - beginIndex);
    }

    @NotNull
    public static String trim(@NotNull String token) {
        char[] tokenChars = token.toCharArray();
        String trimmedToken = trim(tokenChars, tokenChars.length);
        // Null from the helper means nothing needs trimming, so the original instance is returned.
        return trimmedToken != null ? trimmedToken : token;
    }
}
