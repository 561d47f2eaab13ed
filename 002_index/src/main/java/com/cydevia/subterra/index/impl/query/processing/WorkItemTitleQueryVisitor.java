/*
 * Widens title searches for the work-item index. Each term, phrase, prefix, wildcard, fuzzy or
 * range query on the 'title' field is replaced by a boolean query. That boolean query ORs the
 * original with a same-kind copy on 'title.1', built by the base class helpers. Because both parts
 * are SHOULD clauses inside a nested query, the clause that held the original keeps its own occur.
 * Example: '+title:foo bar' becomes '+(title:foo title.1:foo) bar'.
 */
package com.cydevia.subterra.index.impl.query.processing;

import com.cydevia.subterra.index.impl.query.FuzzyQueryNode;
import com.cydevia.subterra.index.impl.query.PhraseQueryNode;
import com.cydevia.subterra.index.impl.query.PrefixQueryNode;
import com.cydevia.subterra.index.impl.query.TermQueryNode;
import com.cydevia.subterra.index.impl.query.TermRangeQueryNode;
import com.cydevia.subterra.index.impl.query.WildcardQueryNode;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;

/**
 * Appends search in WorkItem.title.1 field to all
 * queries that explicitly search in title. 
 * Should ONLY be used for WorkItems
 * 
 */
public class WorkItemTitleQueryVisitor extends AbstractPreprocessingQueryVisitor {
	
	private static final String TITLE = "title";
	private static final String TITLE_1 = "title.1";
	
	/**
	 * Enabled only when the index name is exactly "WorkItem" and the system property below is set.
	 */
	@Override
	public boolean isEnabled(String index) {
		if (isEnabled() && "WorkItem".equals(index)) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean isEnabled() {
		// Boolean.getBoolean is true only if the system property exists and equals "true",
		// ignoring case; if it is absent, expansion is off.
		return Boolean.getBoolean("com.cydevia.titleQueriesExpansionEnabled");
	}	

	@Override
	public void visit(TermQueryNode termQueryNode) {
		super.visit(termQueryNode);
		TermQuery termQuery = termQueryNode.getQueryPart();
		if (TITLE.equals(termQuery.getTerm().field())) {
			// The original TermQuery instance itself becomes the first SHOULD clause; only the
			// title.1 side is a new copy carrying the same text and boost.
			BooleanQuery newQuery = new BooleanQuery();
			newQuery.add(new BooleanClause(termQuery, BooleanClause.Occur.SHOULD));
			newQuery.add(new BooleanClause(copyTermQueryForField(TITLE_1, termQuery), 
					BooleanClause.Occur.SHOULD));
			replaceQueryInParent(termQueryNode, newQuery);
		}
	}

	@Override
	public void visit(PhraseQueryNode phraseQueryNode) {
		super.visit(phraseQueryNode);
		PhraseQuery phraseQuery = phraseQueryNode.getQueryPart();
		// A phrase's field is taken from its first term; an empty phrase yields null and is left
		// unexpanded.
		String field = getField(phraseQuery);
		if (TITLE.equals(field)) {
			BooleanQuery newQuery = new BooleanQuery();
			newQuery.add(new BooleanClause(phraseQuery, BooleanClause.Occur.SHOULD));
			// The copy keeps the slop and the positions of each term, so matching on title.1
			// follows the same phrase rules.
			newQuery.add(new BooleanClause(copyPhraseQueryForField(TITLE_1, phraseQuery), 
					BooleanClause.Occur.SHOULD));
			replaceQueryInParent(phraseQueryNode, newQuery);
		}
	}

	@Override
	public void visit(PrefixQueryNode prefixQueryNode) {
		super.visit(prefixQueryNode);
		PrefixQuery prefixQuery = prefixQueryNode.getQueryPart();
		Term term = prefixQuery.getPrefix();
		if (TITLE.equals(term.field())) {
			BooleanQuery newQuery = new BooleanQuery();
			newQuery.add(new BooleanClause(prefixQuery, BooleanClause.Occur.SHOULD));
			newQuery.add(new BooleanClause(copyPrefixQueryForField(TITLE_1, prefixQuery), 
					BooleanClause.Occur.SHOULD));
			replaceQueryInParent(prefixQueryNode, newQuery);
		}
	}
	
	@Override
	public void visit(WildcardQueryNode wildcardQueryNode) {
		super.visit(wildcardQueryNode);
		WildcardQuery wildcardQuery = wildcardQueryNode.getQueryPart();
		if (TITLE.equals(wildcardQuery.getTerm().field())) {
			BooleanQuery newQuery = new BooleanQuery();
			newQuery.add(new BooleanClause(wildcardQuery, BooleanClause.Occur.SHOULD));
			newQuery.add(new BooleanClause(copyWildcardQueryForField(TITLE_1, wildcardQuery), 
					BooleanClause.Occur.SHOULD));
			replaceQueryInParent(wildcardQueryNode, newQuery);
		}
	}
	
	@Override
	public void visit(FuzzyQueryNode fuzzyQueryNode) {
		super.visit(fuzzyQueryNode);
		FuzzyQuery fuzzyQuery = fuzzyQueryNode.getQueryPart();
		// The fuzzy copy is built from the term alone, so only the term text and the boost carry
		// over to title.1.
		if (TITLE.equals(fuzzyQuery.getTerm().field())) {
			BooleanQuery newQuery = new BooleanQuery();
			newQuery.add(new BooleanClause(fuzzyQuery, BooleanClause.Occur.SHOULD));
			newQuery.add(new BooleanClause(copyFuzzyQueryForField(TITLE_1, fuzzyQuery), 
					BooleanClause.Occur.SHOULD));
			replaceQueryInParent(fuzzyQueryNode, newQuery);
		}
	}
	
	@Override
	public void visit(TermRangeQueryNode rangeQueryNode) {
		super.visit(rangeQueryNode);
		TermRangeQuery rangeQuery = rangeQueryNode.getQueryPart();
		// Range queries hold the field directly rather than in a Term, so the field is read with
		// getField here.
		if (TITLE.equals(rangeQuery.getField())) {
			BooleanQuery newQuery = new BooleanQuery();
			newQuery.add(new BooleanClause(rangeQuery, BooleanClause.Occur.SHOULD));
			newQuery.add(new BooleanClause(copyRangeQueryForField(TITLE_1, rangeQuery), 
					BooleanClause.Occur.SHOULD));
			replaceQueryInParent(rangeQueryNode, newQuery);
		}
	}	
}
