/*
 * A name-value pair, both non-null, used for example as a deletion term.
 */
package com.cydevia.subterra.index;

import org.jetbrains.annotations.NotNull;

public interface IIndexTerm {
	@NotNull String getName();
	@NotNull String getValue();
}
