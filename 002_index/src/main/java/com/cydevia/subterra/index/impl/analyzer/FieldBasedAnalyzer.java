/*
 * Chooses an analyzer per field: fields that the document creator reports as keywords for this
 * index get the keyword analyzer, and all others get the default one. The query parser also calls
 * isKeyword to decide how to handle the case of expanded terms.
 */
package com.cydevia.subterra.index.impl.analyzer;

import com.cydevia.subterra.index.IDocumentCreator;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.AnalyzerWrapper;
import org.jetbrains.annotations.NotNull;

/**
 * {@link Analyzer} that uses either keyword or tokenizing analyzer depending on field name provided.
 */
public class FieldBasedAnalyzer extends AnalyzerWrapper {
    private final String index;
    private final IDocumentCreator config;
    private final Analyzer keywordAnalyzer;
    private final Analyzer defaultAnalyzer;

    public FieldBasedAnalyzer(String index, IDocumentCreator config, Analyzer keywordAnalyzer, Analyzer defaultAnalyzer) {
        // PER_FIELD_REUSE_STRATEGY caches token stream components per field name, so the
        // keyword-or-default choice is kept separately for each field instead of being shared.
        super(PER_FIELD_REUSE_STRATEGY);
        this.index = index;
        this.config = config;
        this.keywordAnalyzer = keywordAnalyzer;
        this.defaultAnalyzer = defaultAnalyzer;
    }

    @Override
    protected Analyzer getWrappedAnalyzer(String fieldName) {
        return isKeyword(fieldName) ? keywordAnalyzer : defaultAnalyzer;
    }

    public boolean isKeyword(@NotNull String fieldName) {
        return config.isKeyword(index, fieldName);
    }

}
