// Stand-in for the host's indexing function registry: the ConfigParser.FunctionResolver that the
// host passes to ConfigParser.parseConfig.
package com.cydevia.host.index;

import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.config.ConfigParser;
import com.cydevia.subterra.index.config.IIndexingFunction;
import com.cydevia.subterra.index.functions.BooleanIndexingFunction;
import com.cydevia.subterra.index.functions.ContextIndexFunction;
import com.cydevia.subterra.index.functions.DateNoTimeIndexFunction;
import com.cydevia.subterra.index.functions.IntegerSortingIndexFunction;
import com.cydevia.subterra.index.functions.LowerCaseStringIndexFunction;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Resolves the indexing functions of the index by their class name, with or without the package,
 * e.g. <code>function="LowerCaseStringIndexFunction"</code>.
 */
public class IndexFunctionResolver implements ConfigParser.FunctionResolver {

	private static final Logger log = Logger.getLogger(IndexFunctionResolver.class);

	private final Map<String, IIndexingFunction> functions = new HashMap<String, IIndexingFunction>();

	public IndexFunctionResolver(IObjectAccessor accessor, IObjectResolver resolver) {
		BooleanIndexingFunction booleanFunction = new BooleanIndexingFunction();
		booleanFunction.setObjectAccesor(accessor);
		add(booleanFunction);
		add(new ContextIndexFunction(resolver));
		add(new DateNoTimeIndexFunction());
		add(new IntegerSortingIndexFunction());
		add(new LowerCaseStringIndexFunction(accessor));
	}

	private void add(IIndexingFunction function) {
		functions.put(function.getClass().getSimpleName(), function);
	}

	/**
	 * Null for an unknown name; the field is then indexed without a function.
	 */
	@Override
	public IIndexingFunction getFunction(String functionName) {
		IIndexingFunction function = functions.get(functionName.substring(functionName.lastIndexOf('.') + 1));
		if (function == null) {
			log.warn("Unknown indexing function: " + functionName);
		}
		return function;
	}
}
