/*
 * Query parser that decides per field, rather than for the whole parser, whether to lowercase
 * wildcard, prefix, fuzzy and range terms. Each of those builders temporarily sets the shared
 * lowercase flag to the field's setting, calls the base parser, and then restores the flag, so
 * keyword fields keep the case the user typed. The per-field rule applies only when the analyzer
 * is a FieldBasedAnalyzer.
 */
package com.cydevia.subterra.index.impl.lucene;

import com.cydevia.subterra.index.impl.analyzer.FieldBasedAnalyzer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.Version;
import org.jetbrains.annotations.NotNull;

public class FieldBasedQueryParser extends QueryParser {
    @NotNull
    private Analyzer analyzer;

    public FieldBasedQueryParser(@NotNull Version matchVersion, @NotNull String defaultField, @NotNull Analyzer analyzer) {
        super(matchVersion, defaultField, analyzer);
        // Kept separately so the per-field case check can test the analyzer's type and ask it
        // which fields are keywords.
        this.analyzer = analyzer;
    }

    /**
     * Wildcard, prefix, fuzzy and range terms on keyword fields keep their case, while other fields
     * follow the parser-wide lowercase setting.
     */
    protected boolean getLowercaseExpandedTerms(String field) {
        // With any other analyzer no field counts as a keyword, so the parser-wide setting applies
        // to every field.
        if (analyzer instanceof FieldBasedAnalyzer && ((FieldBasedAnalyzer) analyzer).isKeyword(field)) {
            return false;
        }
        return getLowercaseExpandedTerms();
    }

    @Override
    protected Query getWildcardQuery(String field, String termStr) throws ParseException {
        return withFieldCase(field, () -> super.getWildcardQuery(field, termStr));
    }

    @Override
    protected Query getPrefixQuery(String field, String termStr) throws ParseException {
        return withFieldCase(field, () -> super.getPrefixQuery(field, termStr));
    }

    @Override
    protected Query getFuzzyQuery(String field, String termStr, float minSimilarity) throws ParseException {
        return withFieldCase(field, () -> super.getFuzzyQuery(field, termStr, minSimilarity));
    }

    @Override
    protected Query getRangeQuery(String field, String part1, String part2, boolean startInclusive,
            boolean endInclusive) throws ParseException {
        return withFieldCase(field, () -> super.getRangeQuery(field, part1, part2, startInclusive, endInclusive));
    }

    /**
     * Lets the lambdas throw ParseException, which a standard supplier interface would not allow.
     */
    private interface QueryBuilder {
        Query build() throws ParseException;
    }

    /**
     * Builds the query with the lowercase setting of the given field.
     */
    private Query withFieldCase(String field, QueryBuilder builder) throws ParseException {
        // The flag is instance state that the base builders read, so it is swapped around the
        // call. The finally block restores it even when parsing fails; without that, a keyword
        // field would leave lowercasing switched off for every later term the parser handles.
        boolean lowercase = getLowercaseExpandedTerms();
        setLowercaseExpandedTerms(getLowercaseExpandedTerms(field));
        try {
            return builder.build();
        } finally {
            setLowercaseExpandedTerms(lowercase);
        }
    }
}
