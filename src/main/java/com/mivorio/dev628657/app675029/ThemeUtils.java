/*
 * Static lookups of theme attributes and resource values, each call using a new TypedValue.
 */
package com.mivorio.dev628657.app675029;

import android.content.Context;
import android.util.TypedValue;

final class ThemeUtils {
	/**
	 * The resource that a theme attribute points to, or 0 when the theme does not set it.
	 */
	static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// References are not followed, so data is the id the attribute points at, not its final
		// value.
		return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE
				? value.data : 0;
	}

	static TypedValue resolveThemeValue(Context context, int resId) {
		TypedValue value = new TypedValue();
		// Here references are followed to the final value, ready for toColorInt.
		context.getResources().getValue(resId, value, true);
		return value;
	}

	/**
	 * The colour of a resolved value, or -1 when it is not a colour.
	 */
	static int toColorInt(TypedValue value) {
		return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT
				? value.data : -1;
	}
}
