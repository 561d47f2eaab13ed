package com.cydevia.subterra.persistence;

import com.cydevia.core.util.RunnableWEx;

public class BaselineContext {

	/**
	 * Holds the baseline reference for the current thread only; null means no baseline is active,
	 * which is what getCurrentBaselineRevision reports.
	 */
	private final static ThreadLocal<String> baselineTL = new ThreadLocal<String>();

	/**
	 * Performs the given action in a baseline context retrieved with the given
	 * reference.
	 * 
	 * @param baselineReference
	 *            the baseline reference to use
	 * @param run
	 *            the action to perform in the baseline context
	 * 
	 * @return the return value of the action
	 */
	public static <T> T doInBaseline(final String baselineReference, final RunnableWEx<T> run) {
		final String oldRef = baselineTL.get();
		baselineTL.set(baselineReference);
		try {
			return run.runWRet();
		} finally {
			// Restores the outer reference even when the action throws, so nested calls unwind
			// correctly; remove() rather than set(null) clears the thread's entry.
			if (oldRef != null) {
				baselineTL.set(oldRef);
			} else {
				baselineTL.remove();
			}
		}
	}

	/**
	 * Performs the given action in a non-baseline context, even if a baseline
	 * reference is currently set.
	 * 
	 * @param run
	 *            the action to perform outside of the baseline context
	 * 
	 * @return the return value of the action
	 */
	public static <T> T doOutsideBaseline(final RunnableWEx<T> run) {
		final String oldRef = baselineTL.get();
		// Clears the reference only for the duration of the action.
		if (oldRef != null) {
			baselineTL.remove();
		}
		try {
			return run.runWRet();
		} finally {
			if (oldRef != null) {
				baselineTL.set(oldRef);
			}
		}
	}

	public static String getCurrentBaselineRevision() {
		return baselineTL.get();
	}

	private BaselineContext() {
	}
}
