/*
 * Holds where index files live, the stop-word list, the historical flag and how text is split into
 * words. Anything not passed to the constructor is resolved once, at construction. Stop words fall
 * back to DEFAULT_STOP_WORDS, and the word-boundary mode and split pattern come from the system
 * properties search.wordBoundaries and search.wordBoundaries.splitByPattern. Invalid property
 * values are logged as errors and replaced by the defaults. Setters can later replace the root
 * directory, the stop words and the historical flag.
 */
package com.cydevia.subterra.index.ext;

import com.cydevia.subterra.index.config.IIndexStorageConfig;

import java.io.File;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Simple implementation of {@link IIndexStorageConfig}
 */
public class IndexStorageConfig implements IIndexStorageConfig
{
    private static final Logger log = Logger.getLogger(IndexStorageConfig.class);

    private File root;
    private String[] stopWords;
    private boolean historical;
    @NotNull
    private WordBoundaries wordBoundaries;
    /**
     * May be null, meaning no split pattern was given or configured for this instance.
     */
    private Pattern wordBoundariesPattern;


    public IndexStorageConfig()
    {
        // No root directory until setWorkDir is called; getIndicesRootLocation returns null until
        // then.
        this(null, DEFAULT_STOP_WORDS);
    }

    public IndexStorageConfig(final File root, final String[] stopWords)
    {
        this(root, stopWords, null, null);
    }

    public IndexStorageConfig(final File root, final String[] stopWords, @Nullable final WordBoundaries wordBoundaries,
                              @Nullable final Pattern wordBoundariesPattern)
    {
        this.root = root;
        this.stopWords = stopWords != null ? stopWords : DEFAULT_STOP_WORDS;
        // The system properties are read per instance, so a changed property only affects
        // configurations created afterwards.
        this.wordBoundaries = wordBoundaries != null ? wordBoundaries : getDefaultWordBoundaries();
        this.wordBoundariesPattern = wordBoundariesPattern != null ? wordBoundariesPattern : getDefaultWordBoundariesSplitByPattern();
    }

    @NotNull
    private static WordBoundaries getDefaultWordBoundaries()
    {
		final String wordBoundariesId = System.getProperty("search.wordBoundaries");
		final WordBoundaries defaultWordBoundaries = WordBoundaries.SPLIT_BY_PATTERN;

		WordBoundaries wordBoundaries = null;
		if (wordBoundariesId != null)
        {
			// When fromId yields null, the given id is logged and SPLIT_BY_PATTERN is used
			// instead.
			wordBoundaries = WordBoundaries.fromId(wordBoundariesId);
			if (wordBoundaries == null)
            {
				final String message = "Using default: " + defaultWordBoundaries.getId() + ".";
				logInvalidProperty("search.wordBoundaries", wordBoundariesId, message, null);
			}
		}

		return wordBoundaries != null ? wordBoundaries : defaultWordBoundaries;
	}

    @Nullable
    private static Pattern getDefaultWordBoundariesSplitByPattern()
    {
        final String pattern = System.getProperty("search.wordBoundaries.splitByPattern");

        if (pattern != null)
        {
            try
            {
                // A pattern that fails to compile is logged and gives null, the same result as an
                // unset property.
                return Pattern.compile(pattern);
            }
            catch (PatternSyntaxException e)
            {
                logInvalidProperty("search.wordBoundaries.splitByPattern", pattern, "Default pattern will be used.", null);
            }
        }
        return null;
    }

    private static void logInvalidProperty(final String name, final String value, final String message, final Exception e)
    {
        final String format = "Value of property %s is invalid: '%s'. %s";
        log.error(String.format(format, name, value, message), e);
    }

    public void setWorkDir(final String workDir)
    {
        root = new File(workDir);
    }

    @Override
    public File getIndicesRootLocation()
    {
        return root;
    }

    public void setStopWords(final String words)
    {
        // Splits on commas and trims each entry, e.g. "a, the ,of" becomes a, the and of. A null
        // argument throws NullPointerException, and String.split drops trailing empty entries but
        // keeps inner ones, so "a,,b" keeps an empty word.
        stopWords = words.split(","); //$NON-NLS-1$

        for (int i = 0; i < stopWords.length; i++ )
        {
            stopWords[i] = stopWords[i].trim();
        }
    }

    @Override
    public String[] getStopWords()
    {
        return stopWords;
    }

    public void setHistorical(final boolean historical)
    {
        this.historical = historical;
    }

    @Override
    public boolean isHistorical()
    {
        return historical;
    }

    @Override
    @NotNull
    public WordBoundaries getWordBoundaries()
    {
        return wordBoundaries;
    }

    @Nullable
    @Override
    public Pattern getWordBoundariesSplitByPattern()
    {
        return wordBoundariesPattern;
    }
}
