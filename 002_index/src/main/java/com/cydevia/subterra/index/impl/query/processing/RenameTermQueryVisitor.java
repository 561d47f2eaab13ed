/*
 * Rewrites every term query on oldField into a term query with the same text on newField. It
 * replaces the term query within its parent clause, or becomes the result when the term query is
 * the root.
 */
package com.cydevia.subterra.index.impl.query.processing;

import com.cydevia.subterra.index.impl.query.TermQueryNode;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.jetbrains.annotations.NotNull;

public class RenameTermQueryVisitor extends AbstractPreprocessingQueryVisitor {

	@NotNull
	private String oldField;
	@NotNull
	private String newField;

	public RenameTermQueryVisitor(@NotNull String oldField, @NotNull String newField) {
		this.oldField = oldField;
		this.newField = newField;
	}

	@Override
	public void visit(TermQueryNode termQueryNode) {
		super.visit(termQueryNode);
		TermQuery termQuery = termQueryNode.getQueryPart();
		Term term = termQuery.getTerm();
		if (oldField.equals(term.field())) {
			replaceQueryInParent(termQueryNode, new TermQuery(new Term(newField, term.text())));
		}
	}

}
