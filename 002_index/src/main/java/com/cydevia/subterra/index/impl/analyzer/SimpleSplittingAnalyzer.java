/*
 * Splits text into terms with a regular expression, then lowercases them and drops stop words.
 * Only when the default whitespace pattern is in use does it also trim non-alphanumeric characters
 * from both ends of each term.
 */
package com.cydevia.subterra.index.impl.analyzer;

import java.io.Reader;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.pattern.PatternTokenizer;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.analysis.util.StopwordAnalyzerBase;
import org.apache.lucene.util.Version;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleSplittingAnalyzer extends StopwordAnalyzerBase {
    @NotNull
    public static final Pattern DEFAULT_SPLIT_PATTERN = Pattern.compile("\\s+");

    @NotNull
    private Pattern splitPattern;

    public SimpleSplittingAnalyzer(@NotNull Version version, @NotNull CharArraySet stopwords, @Nullable Pattern splitPattern) {
        super(version, stopwords);
        // A null pattern falls back to the shared default instance. The identity check in
        // createComponents depends on this exact object, so an equal whitespace pattern compiled
        // separately does not turn on trimming.
        this.splitPattern = splitPattern != null ? splitPattern : DEFAULT_SPLIT_PATTERN;
    }

    @Override
    protected Analyzer.TokenStreamComponents createComponents(String fieldName, Reader reader) {
        // Group -1 makes PatternTokenizer treat the pattern as a separator, so 'Foo  Bar' yields
        // 'Foo' and 'Bar'.
        PatternTokenizer tokenizer = new PatternTokenizer(reader, splitPattern, -1);
        TokenStream tok = new StandardFilter(matchVersion, tokenizer);
        tok = new LowerCaseFilter(matchVersion, tok);
        tok = new StopFilter(matchVersion, tok, stopwords);
        if (splitPattern == DEFAULT_SPLIT_PATTERN) {
            // only in default mode, trim terms before index
            tok = new TrimNonAlphanumFilter(tok);
        }
        // The tokenizer is passed as the source so that it can be reset with a new reader when the
        // components are reused.
        return new Analyzer.TokenStreamComponents(tokenizer, tok);
    }

}
