/*
 * Compares two values for equality, treating two nulls as equal.
 */
package com.mivorio.dev628657.app675029;

final class ObjectUtils {
	/**
	 * Equal when both are null or a equals b.
	 */
	static boolean areEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
