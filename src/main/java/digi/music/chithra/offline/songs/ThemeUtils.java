package digi.music.chithra.offline.songs;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and themes from the current theme. */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The colour the attribute holds, or -1 when the theme has none. */
	static int getColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)
				&& value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		return -1;
	}

	/** The theme resource the attribute names, or 0. */
	static int getThemeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context getThemedContext(Context context, int themeResId) {
		return themeResId != 0 ? new ContextThemeWrapper(context, themeResId) : context;
	}

	/** The colour of controls: the theme's android:colorControlNormal, else its primary text colour. */
	static int getControlColor(Context context) {
		int color = getColor(context, android.R.attr.colorControlNormal);
		return color != -1 ? color : getColor(context, android.R.attr.textColorPrimary);
	}

	/** The given colour at the theme's android:disabledAlpha opacity. */
	static int getDimmedColor(Context context, int color) {
		TypedValue value = new TypedValue();
		float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
		return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
	}
}
