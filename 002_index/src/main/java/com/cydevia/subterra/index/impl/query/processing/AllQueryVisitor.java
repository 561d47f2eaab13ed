package com.cydevia.subterra.index.impl.query.processing;

import com.cydevia.subterra.index.impl.query.BooleanClauseNode;
import com.cydevia.subterra.index.impl.query.BooleanQueryNode;
import com.cydevia.subterra.index.impl.query.TermQueryNode;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.TermQuery;

/**
 * This preprocessor handles 'ALL:something' term queries. 'ALL:ALL_VALUE' is
 * replaced with a query matching all documents, any other 'ALL' term is
 * replaced with an expression matching no documents.
 */
public class AllQueryVisitor extends AbstractPreprocessingQueryVisitor {

	@Override
	public void visit(TermQueryNode termQueryNode) {
		super.visit(termQueryNode);
		TermQuery termQuery = termQueryNode.getQueryPart();
		// The field is checked first and the text second. A term in any other field is left
		// untouched.
		if ("ALL".equals(termQuery.getTerm().field())) {
			if ("ALL_VALUE".equals(termQuery.getTerm().text())) {
			    // term query "ALL:ALL_VALUE" matches all docs in the index 
				replaceQueryInParent(termQueryNode, new MatchAllDocsQuery());
			} else {
				if (termQueryNode.getParent() instanceof BooleanClauseNode) {
					// clause doesn't have its own Occur so we need to find parent clause: 
					BooleanClauseNode oldClauseNode = (BooleanClauseNode)termQueryNode.getParent();					
					// we'll need the clause parent to manipulate clauses 
					BooleanQueryNode booleanQueryNode = (BooleanQueryNode)oldClauseNode.getParent();
					
					BooleanClause oldClause = oldClauseNode.getQueryPart();
					BooleanClause.Occur newOccur;	
					if (BooleanClause.Occur.MUST_NOT.equals(oldClause.getOccur())) {
						// The count includes the clause being replaced, so a size of 1 means it is
						// the only clause.
						if (booleanQueryNode.getQueryPart().clauses().size() > 1) {
							// if parent query still has other clauses then replace prohibited 'ALL:something' 
							// with expression 'all docs in index' in a MUST clause, effectively turning
							// query 'blah foo NOT ALL:bar' into 'blah foo +*:*'
							newOccur = BooleanClause.Occur.MUST;
						} else {
							// parent query has no other clause except the prohibited 'ALL:something'  
							// then replace prohibited 'ALL:something' with expression 'all docs in index'
							// in a SHOULD clause. in that case the whole query expression evaluates
							// to 'all docs in index', effectively turning query 'NOT ALL:something' 
							// into '*:*'
							newOccur = BooleanClause.Occur.SHOULD;
						}
					} else {
						// replace 'ALL:something' with expression 'all docs in index' in a MUST_NOT clause,
						// effectively turning the clause into '-*:*'
						newOccur = BooleanClause.Occur.MUST_NOT;
					}						
					// For a required clause at index 0, replaceBooleanClause also prepends '+*:*'.
					// So '+ALL:x +b' becomes '+*:* -*:* +b', which matches nothing.
					BooleanClause newClause = new BooleanClause(new MatchAllDocsQuery(), newOccur);
					
					replaceBooleanClause(booleanQueryNode, oldClause, newClause);					
				} else {
					// parent node is not a BooleanClauseNode => ALL:something was the whole query
					// replace query with a MUST_NOT-containing BooleanQuery
					BooleanQuery booleanQuery = new BooleanQuery();
					// A query made of a single prohibited match-all clause matches no documents.
					booleanQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST_NOT);					
					replaceQueryInParent(termQueryNode, booleanQuery);
				}
			}
		}
	}

}
