package app.filter;

import app.messaging.FilterBase;

/**
 * Checks the entries of a filter list before they are used.
 */
public class FilterGuard {
	/**
	 * Throws ClassCastException when the entry is not a FilterBase.
	 */
	public static void check(Object entry) {
		if (!(entry instanceof FilterBase)) {
			throw new ClassCastException();
		}
	}
}
