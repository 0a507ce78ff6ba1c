package digi.music.chithra.offline.songs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the {@link #setContentView()} hook,
 * themes the window and offers the app's entries (R.array.activity_000_classes) in the options menu.
 */
public abstract class AndromoActivity extends FragmentActivity {
	static final int NAVIGATION_GROUP = 1000;

	/** Checks whether the screens named by an activity's parent list can be reached. */
	static class ParentChecker {
		boolean isParentReachable(AndromoActivity activity, String theme) {
			String[] parents = activity.getParentClassNamesArray();
			return parents != null && parents.length > 1;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	/** Once the screen's views exist, themes them with the theme's primary colour. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			int color = ThemeUtils.getColor(this, R.attr.colorPrimary);
			onToolbarSwatchReady(color, getHandleCustomWindowColor() ? color : -1);
		}
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	public void onDelayedAdLoad() {
	}

	protected void onToolbarSwatchReady(int appbarColor, int rgb) {
	}

	/**
	 * Adds one item per app entry, unless this is a detail screen or no parent is reachable.
	 * showSearch asks for a search action, which this app has none of.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
		if (!isDetailActivity() && isParentReachable()) {
			String[] classes = getParentClassNamesArray();
			for (int i = 0; i < classes.length; i++) {
				menu.add(NAVIGATION_GROUP, i, 100 + i, MenuHelper.getActivityTitle(this, i));
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getGroupId() == NAVIGATION_GROUP) {
			openEntry(getParentClassNamesArray()[item.getItemId()]);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** A Googleplay entry runs its store intent; an activity entry is started. */
	void openEntry(String simpleName) {
		try {
			Class<?> cls = Class.forName(getPackageName() + "." + simpleName);
			if (android.app.Activity.class.isAssignableFrom(cls)) {
				if (cls != getClass()) startActivity(new Intent(this, cls));
			} else {
				cls.getMethod("runIntent", android.content.Context.class).invoke(cls.newInstance(), this);
			}
		} catch (ReflectiveOperationException e) {
			e.printStackTrace();
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();
}
