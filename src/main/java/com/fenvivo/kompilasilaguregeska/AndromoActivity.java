package com.fenvivo.kompilasilaguregeska;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: lays a screen out through its setContentView() hook, shows its
 * title in the toolbar and, when one of its parent screens is declared in the app, navigates up
 * to it.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Finds the first of a screen's parent screens that the app declares.
	 */
	public static class ParentChecker {
		/**
		 * @param style the screen's look, which does not change the answer
		 */
		public boolean check(Activity activity, String style) {
			return activity instanceof AndromoActivity && findParent((AndromoActivity) activity) != null;
		}

		static String findParent(AndromoActivity activity) {
			for (String name : activity.getParentClassNamesArray()) {
				try {
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
					return name;
				} catch (PackageManager.NameNotFoundException e) {
					// Not a screen of this app; try the next one
				}
			}
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar toolbar = getSupportActionBar();
		if (toolbar != null) {
			if (isToolbarEnabled())
				toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
			else
				toolbar.hide();
		}
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * The screen has inflated its own items; no screen asks for more.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean moreItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String parent = item.getItemId() == android.R.id.home ? ParentChecker.findParent(this) : null;
		if (parent != null) {
			startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * The toolbar's colours, -1 where there is none: the background, and the colour of the text
	 * and icons on it.
	 */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);
}
