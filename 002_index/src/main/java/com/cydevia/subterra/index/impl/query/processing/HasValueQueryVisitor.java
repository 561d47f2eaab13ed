package com.cydevia.subterra.index.impl.query.processing;

import com.cydevia.subterra.index.impl.query.BooleanClauseNode;
import com.cydevia.subterra.index.impl.query.BooleanQueryNode;
import com.cydevia.subterra.index.impl.query.TermQueryNode;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.TermQuery;

/**
 * <p>This preprocessor handles 'CUSTOM_FIELDS:something' query which means 'has custom field something'.
 * Converts it into the 'HAS_VALUE:something' term query (the 'something' is a custom field ID).
 * 
 * <p>Also this preprocessor converts clauses like 'someField:nnnnnnnull'
 * into queries on 'HAS_VALUE:someField'. Because Lucene term queries don't
 * support searching by empty/null values the special placeholder 'nnnnnnnull' is used.
 */
public class HasValueQueryVisitor extends AbstractPreprocessingQueryVisitor {
	
	/**
	 * The 'CUSTOM_FIELDS' check runs first and returns, so 'CUSTOM_FIELDS:nnnnnnnull' becomes
	 * 'HAS_VALUE:nnnnnnnull' and is never treated as a null search.
	 */
	@Override
	public void visit(TermQueryNode termQueryNode) {
		super.visit(termQueryNode);

		TermQuery termQuery = termQueryNode.getQueryPart();
		Term term = termQuery.getTerm();
		if ("CUSTOM_FIELDS".equals(term.field())) {
			// The replacement is a new TermQuery, so the original boost is not kept.
			replaceQueryInParent(termQueryNode, new TermQuery(new Term("HAS_VALUE", term.text())));
			return;
		}
		
		if ("nnnnnnnull".equals(term.text())) {
			// term query 'someField:nnnnnnnull' is translated to the negation of 'HAS_VALUE:someField'
			termQuery = new TermQuery(new Term("HAS_VALUE", term.field()));
			if (termQueryNode.getParent() instanceof BooleanClauseNode) {
				// clause doesn't have its own Occur so we need to find parent clause: 
				BooleanClauseNode oldClauseNode = (BooleanClauseNode)termQueryNode.getParent();					
				// we'll need the clause parent to manipulate clauses 
				BooleanQueryNode booleanQueryNode = (BooleanQueryNode)oldClauseNode.getParent();
				
				BooleanClause oldClause = oldClauseNode.getQueryPart();
				BooleanClause.Occur newOccur;	
				if (BooleanClause.Occur.MUST_NOT.equals(oldClause.getOccur())) {
					// The count includes the clause being replaced, so a size of 1 means it is the
					// only clause.
					if (booleanQueryNode.getQueryPart().clauses().size() > 1) {
						// if parent query still has other clauses then replace prohibited 'someField:nnnnnnnull' 
						// with expression 'all docs that have field someField' in a MUST clause, effectively 
						// turning query 'blah +foo -someField:nnnnnnnull' into 'blah +foo +HAS_VALUE:someField'
						newOccur = BooleanClause.Occur.MUST;
					} else {
						// parent query has no other clause except the prohibited 'someField:nnnnnnnull'  
						// then replace prohibited 'someField:nnnnnnnull' with expression 
						// 'all docs that have field someField' in a SHOULD clause. in that case the 
						// whole query expression evaluates to 'all docs that have field someField', 
						// effectively turning query '-someField:nnnnnnnull' into 'HAS_VALUE:someField'
						newOccur = BooleanClause.Occur.SHOULD;
					}
				} else {
					// required or optional clause -- must be translated to a prohibited one so that the
					// expression means all docs except for those that have the field
					newOccur = BooleanClause.Occur.MUST_NOT;
				}
				
				BooleanClause newClause = new BooleanClause(termQuery, newOccur);
				// For a required clause at index 0, replaceBooleanClause prepends '+*:*'. So
				// '+status:nnnnnnnull +b' becomes '+*:* -HAS_VALUE:status +b'.
				replaceBooleanClause(booleanQueryNode, oldClause, newClause);					
			} else {
				// parent node is not a BooleanClauseNode => something like 'someField:nnnnnnnull' 
				// was the whole query, which must be translated into an expression like
				// '+*:* -HAS_VALUE:someField'
				BooleanQuery booleanQuery = new BooleanQuery();
				// The match-all MUST clause is needed because a query holding only a MUST_NOT
				// clause matches nothing.
				booleanQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
				booleanQuery.add(termQuery, BooleanClause.Occur.MUST_NOT);					
				replaceQueryInParent(termQueryNode, booleanQuery);
			}
		}
	}	

}
