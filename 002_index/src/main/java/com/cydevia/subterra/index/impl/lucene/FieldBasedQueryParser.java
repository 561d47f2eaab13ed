package com.cydevia.subterra.index.impl.lucene;

import com.cydevia.subterra.index.impl.analyzer.FieldBasedAnalyzer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.util.Version;
import org.jetbrains.annotations.NotNull;

public class FieldBasedQueryParser extends QueryParser {
    @NotNull
    private Analyzer analyzer;

    public FieldBasedQueryParser(@NotNull Version matchVersion, @NotNull String defaultField, @NotNull Analyzer analyzer) {
        super(matchVersion, defaultField, analyzer);
        this.analyzer = analyzer;
    }

    /**
     * Wildcard, prefix and fuzzy terms on keyword fields keep their case, while other fields
     * follow the parser-wide lowercase setting.
     */
    @Override
    protected boolean getLowercaseExpandedTerms(String field) {
        if (analyzer instanceof FieldBasedAnalyzer && ((FieldBasedAnalyzer) analyzer).isKeyword(field)) {
            return false;
        }
        return getLowercaseExpandedTerms();
    }
}
