/*
 * Turns a query string into a preprocessed query. The string is first normalised for the legacy
 * null marker and parsed. Then a freshly built list of visitors, each enabled for the index,
 * rewrites the parsed Lucene query in turn. Each visitor sees the query left by the previous one.
 */
package com.cydevia.subterra.index.impl.query.processing;

import com.cydevia.subterra.index.IIndexQuery;
import com.cydevia.subterra.index.impl.LuceneWrapper;
import com.cydevia.subterra.index.impl.lucene.LuceneQuery;
import com.cydevia.subterra.index.impl.query.IQueryNode;
import com.cydevia.subterra.index.impl.query.QueryNodeFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.Query;

public class QueryPreprocessor {
	
	protected static final String OLD_NULL_PLACEHOLDER = "nnnnnnnull";
	
	public IIndexQuery preprocess(String index, String queryString, LuceneWrapper.IQueryParser parser)
			throws LuceneWrapper.ParseException {
    	// Parse errors propagate as ParseException, since parsing sits outside the try.
    	IIndexQuery query = parser.parse(handleOldNull(queryString));
    	try {
        	return LuceneQuery.wrap(preprocessInternal(index, ((LuceneQuery)query).unwrap()));			    		
    	} catch (Exception e) {
    		String message = String.format("Query preprocessing failed: index=%s, query=%s", index, queryString);
			throw new RuntimeException(message, e);
    	}
	}

	private Query preprocessInternal(String index, Query query) {
		for (AbstractPreprocessingQueryVisitor preprocessor : createPreprocessors()) {
			if (preprocessor.isEnabled(index)) {
    			// The node tree is rebuilt from the current query for each visitor, so it reflects
    			// the rewrites of the earlier visitors; a null root leaves the query as it is.
    			IQueryNode rootQueryNode = QueryNodeFactory.createQueryNode(query, null);
				if (rootQueryNode != null) {
					// the preprocessor keeps the (possibly replaced) root query as its result
					rootQueryNode.acceptVisitor(preprocessor);
					
					query = preprocessor.getResult();
				}
			}
		}
		return query;
	}	

	/**
	 * New visitor instances are created on every call because each holds its own resultQuery. The
	 * order matters: NotQueryVisitor runs last, so it also catches leading prohibited clauses that
	 * the earlier visitors produce.
	 */
	protected List<AbstractPreprocessingQueryVisitor> createPreprocessors() {
		List<AbstractPreprocessingQueryVisitor> preprocessors = 
			new ArrayList<AbstractPreprocessingQueryVisitor>();
		preprocessors.add(new WorkItemTitleQueryVisitor());
		preprocessors.add(new AllQueryVisitor());
		preprocessors.add(new HasValueQueryVisitor());
		preprocessors.add(new NotQueryVisitor());
		return preprocessors;
	}	
	
	private String handleOldNull(String queryString) {
		// replace the old '######NULL' placeholder with the current null placeholder
		queryString = queryString.replaceAll("######NULL/", "/");
		// The form followed by '/' has already been handled, so this only sees bare markers.
		// Example: 'status:######NULL' becomes 'status:nnnnnnnull'.
		queryString = queryString.replaceAll("######NULL", OLD_NULL_PLACEHOLDER);
		return queryString;
	}	
}
