/*
 * Base for visitors that walk a tree of nodes wrapping the parts of a Lucene query and rewrite
 * some of those parts in place. By default each visit method only records the root node's query as
 * the result. Subclasses override a visit method, call super first, and then replace the node. For
 * the root, replaceQueryInParent overwrites resultQuery; otherwise it or replaceBooleanClause
 * edits the parent clause or query. The copy...ForField helpers build a query of the same kind on
 * another field, keeping the term text and boost. getResult is read after the whole tree has been
 * visited.
 */
package com.cydevia.subterra.index.impl.query.processing;

import com.cydevia.subterra.index.impl.query.BooleanClauseNode;
import com.cydevia.subterra.index.impl.query.BooleanQueryNode;
import com.cydevia.subterra.index.impl.query.FuzzyQueryNode;
import com.cydevia.subterra.index.impl.query.IQueryNode;
import com.cydevia.subterra.index.impl.query.IQueryNodeVisitor;
import com.cydevia.subterra.index.impl.query.PhraseQueryNode;
import com.cydevia.subterra.index.impl.query.PrefixQueryNode;
import com.cydevia.subterra.index.impl.query.TermQueryNode;
import com.cydevia.subterra.index.impl.query.TermRangeQueryNode;
import com.cydevia.subterra.index.impl.query.WildcardQueryNode;

import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;

public abstract class AbstractPreprocessingQueryVisitor implements IQueryNodeVisitor {
	
	/**
	 * Query the whole tree stands for after the visit. Null until a root node whose part is a
	 * Query is visited; replacing the root later overwrites it.
	 */
	protected Query resultQuery;

	/**
	 * QueryPreprocessor skips a visitor for an index name for which this returns false; the
	 * default accepts every index.
	 */
	public boolean isEnabled(String index) {
		return true;
	}
	
	public Query getResult() {
		return resultQuery;
	}
	
	public void visit(BooleanQueryNode booleanQueryNode) {
		checkOrSaveRootQuery(booleanQueryNode);
	}

	public void visit(BooleanClauseNode booleanClauseNode) {
		checkOrSaveRootQuery(booleanClauseNode);
	}

	public void visit(TermQueryNode termQueryNode) {
		checkOrSaveRootQuery(termQueryNode);
	}
	
	/**
	 * Example: title:foo with boost 2 becomes title.1:foo with boost 2; only the field changes.
	 */
	protected TermQuery copyTermQueryForField(String field, TermQuery termQuery) {
		TermQuery termQueryCopy = new TermQuery(copyTermForField(field, termQuery.getTerm()));
		copyBoost(termQuery, termQueryCopy);
		return termQueryCopy;
	}
	
	public void visit(PhraseQueryNode phraseQueryNode) {
		checkOrSaveRootQuery(phraseQueryNode);
	}

	/**
	 * Returns null for a phrase with no terms, so a field comparison in a caller then never
	 * matches.
	 */
	protected String getField(PhraseQuery phraseQuery) {
		// NOTE: all terms of a PhraseQuery share the same field,
		// so the field of the first term is taken
		Term[] terms = phraseQuery.getTerms();
		if (terms != null && terms.length > 0) 
			return terms[0].field();
		return null;
	}

	/**
	 * Slop and boost carry over, and each term is moved to the given field at its original position.
	 */
	protected PhraseQuery copyPhraseQueryForField(String field, PhraseQuery phraseQuery) {
		PhraseQuery copy = new PhraseQuery();
		copyBoost(phraseQuery, copy);
		copy.setBoost(phraseQuery.getBoost());
		copy.setSlop(phraseQuery.getSlop());	
		Term[] terms = phraseQuery.getTerms();
		int[] positions = phraseQuery.getPositions();
		// Each term keeps its own position, so gaps between terms and the slop mean the same on
		// the new field.
		for (int i = 0; i < terms.length; i++) {
			copy.add(copyTermForField(field, terms[i]), positions[i]);
		}
		return copy;
	}

	public void visit(PrefixQueryNode prefixQueryNode) {
		checkOrSaveRootQuery(prefixQueryNode);
	}
	
	protected PrefixQuery copyPrefixQueryForField(String field, PrefixQuery prefixQuery) {
		PrefixQuery prefixQueryCopy = new PrefixQuery(copyTermForField(field, prefixQuery.getPrefix()));
		copyBoost(prefixQuery, prefixQueryCopy);
		return prefixQueryCopy;
	}

	public void visit(WildcardQueryNode wildcardQueryNode) {
		checkOrSaveRootQuery(wildcardQueryNode);
	}
	
	protected WildcardQuery copyWildcardQueryForField(String field, WildcardQuery wildcardQuery) {
		WildcardQuery wildcardQueryCopy = new WildcardQuery(copyTermForField(field, wildcardQuery.getTerm()));
		copyBoost(wildcardQuery, wildcardQueryCopy);
		return wildcardQueryCopy;
	}

	public void visit(FuzzyQueryNode fuzzyQueryNode) {
		checkOrSaveRootQuery(fuzzyQueryNode);
	}
	
	protected FuzzyQuery copyFuzzyQueryForField(String field, FuzzyQuery fuzzyQuery) {
		FuzzyQuery fuzzyQueryCopy = new FuzzyQuery(copyTermForField(field, fuzzyQuery.getTerm()));
		copyBoost(fuzzyQuery, fuzzyQueryCopy);
		return fuzzyQueryCopy;
	}

	public void visit(TermRangeQueryNode rangeQueryNode) {
		checkOrSaveRootQuery(rangeQueryNode);
	}
	
	/**
	 * Bounds and their inclusiveness carry over unchanged; the bounds are plain strings, so only
	 * the field name is swapped.
	 */
	protected Query copyRangeQueryForField(String field, TermRangeQuery query) {
		TermRangeQuery queryCopy = new TermRangeQuery(field, 
				query.getLowerTerm(), query.getUpperTerm(), query.includesLower(), query.includesUpper());
		copyBoost(query, queryCopy);
		return queryCopy;		
	}

	/**
	 * Each visit runs this before any replacement, so a root replaced afterwards overwrites the
	 * saved value; running it after a replacement would bring back the original root.
	 */
	protected void checkOrSaveRootQuery(IQueryNode queryNode) { 
		Object queryPart = queryNode.getQueryPart();
		if (queryNode.getParent() == null && queryPart instanceof Query) {
			resultQuery = (Query)queryPart; 
		}
	}
	
	protected void replaceQueryInParent(IQueryNode queryNode, Query newQuery) {
		// The root has no parent clause to edit, so its replacement can only live in resultQuery.
		if (queryNode.getParent() == null) {
			resultQuery = newQuery; // root query must be saved in resultQuery
		} else if (queryNode.getParent() instanceof BooleanClauseNode) {
			BooleanClauseNode parent = (BooleanClauseNode) queryNode.getParent();
			// Setting the query on the existing clause keeps that clause's occur; a parent of any
			// other kind is left unchanged.
			parent.getQueryPart().setQuery(newQuery);
		}		
	}
	
	/**
	 * Puts newClause at oldClause's position in the parent's clause list, found by equals. Throws
	 * IllegalArgumentException when oldClause is not in that list.
	 */
	protected void replaceBooleanClause(BooleanQueryNode parentQuery, 
			BooleanClause oldClause, BooleanClause newClause) {
		BooleanQuery parentQueryPart = parentQuery.getQueryPart();
        List<BooleanClause> clauses = parentQueryPart.clauses();
        int index = clauses.indexOf(oldClause);
        if (index < 0) {
        	throw new IllegalArgumentException(String.format(
    			"oldClause not found in parentQuery: oldClause=%s, parentQuery=%s", 
    			oldClause, parentQueryPart));
        }
        if (index >= 0) {
            clauses.remove(oldClause);
            clauses.add(index, newClause);
            
            // Extra handling applies only when a clause turns prohibited. Example: in '+a +b',
            // replacing '+a' at index 0 by '-x' gives '+*:* -x +b'.
            if (newClause.isProhibited() && !oldClause.isProhibited()) {
            	// a clause that became prohibited needs special handling:
            	if (oldClause.isRequired()) {
            		// a prohibited clause alone matches nothing, so when it
            		// is the first clause a required MatchAllDocsQuery clause
            		// is inserted in the beginning of the query
            		if (index == 0) {
            			clauses.add(0, new BooleanClause(
            					new MatchAllDocsQuery(), BooleanClause.Occur.MUST));
            		}
            	} else {
            		// an optional clause must stay optional, so the prohibited clause is
            		// wrapped into an optional subquery '+MatchAllDocsQuery -<clause>'
            		BooleanQuery subquery = new BooleanQuery();
            		// Example: in 'a b', replacing 'a' by '-x' gives '(+*:* -x) b', so the
            		// replaced clause can still only add matches.
            		subquery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
            		subquery.add(newClause.getQuery(), BooleanClause.Occur.MUST_NOT);
            		clauses.remove(newClause);
            		clauses.add(index, new BooleanClause(subquery, BooleanClause.Occur.SHOULD));
            	}
            }
        }
	}
	
	/**
	 * Keeps the term text and swaps only the field name.
	 */
	private Term copyTermForField(String field, Term term) {
		return new Term(field, term.text());
	}	
	
	private void copyBoost(Query oldQuery, Query newQuery) {
		newQuery.setBoost(oldQuery.getBoost());
	}

}
