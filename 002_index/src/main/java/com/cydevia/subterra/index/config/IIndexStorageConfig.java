/*
 * Describes where indexes live on disk, which stop words apply, whether the storage holds
 * historical data, and how text is split into words.
 */
package com.cydevia.subterra.index.config;

import java.io.File;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Index storage configuration.
 */
public interface IIndexStorageConfig {
	static final String[] DEFAULT_STOP_WORDS = new String[0];
	
	File getIndicesRootLocation();
	String[] getStopWords();
	boolean isHistorical();

	@NotNull
	WordBoundaries getWordBoundaries();

	@Nullable
	Pattern getWordBoundariesSplitByPattern();

	enum WordBoundaries {
		STANDARD("standard"),
		SPLIT_BY_PATTERN("splitByPattern");

		@NotNull
		private final String id;

		WordBoundaries(@NotNull String id) {
			this.id = id;
		}

		@NotNull
		public String getId() {
			return id;
		}

		/**
		 * Linear, case-sensitive match on the id, so "Standard" or an unknown id returns null.
		 */
		@Nullable
		public static WordBoundaries fromId(@NotNull String id) {
			for (WordBoundaries type : values()) {
				if (id.equals(type.id)) {
					return type;
				}
			}
			return null;
		}
	}
}
