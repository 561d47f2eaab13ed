package com.cydevia.subterra.index.impl.query.processing;

import com.cydevia.subterra.index.impl.query.BooleanQueryNode;

import java.util.List;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;

/**
 * Prepends a required match-all clause to boolean queries whose first clause
 * is prohibited, so that a query like "not text:foo" matches all documents
 * except those matching the prohibited clause.
 */
public class NotQueryVisitor extends AbstractPreprocessingQueryVisitor {

	/**
	 * This runs on every boolean query node, nested ones included, and edits the query's own
	 * clause list.
	 */
	public void visit(BooleanQueryNode booleanQueryNode) {
		super.visit(booleanQueryNode);
	
		BooleanQuery booleanQuery = booleanQueryNode.getQueryPart();
		List<BooleanClause> clauses = booleanQuery.clauses();
		// Only the first clause is inspected. '-a' becomes '+*:* -a', while 'b -a' is left
		// unchanged.
		if (clauses != null && !clauses.isEmpty()) {
			BooleanClause firstClause = clauses.get(0);
			if (firstClause.isProhibited()) {
				clauses.add(0, new BooleanClause(new MatchAllDocsQuery(), BooleanClause.Occur.MUST));
			}
		}
	}
}
