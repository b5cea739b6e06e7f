package com.fentavik.xboxlivefriends.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.fentavik.xboxlivefriends.R;
import com.fentavik.xboxlivefriends.settings.SetPreferenceActivity;

/**
 * A screen with the side menu panel of friends_list_layout: its entries open the friends list, the
 * account screen and the settings. The action bar's home button opens and closes it.
 */
public class DrawerBaseActivity extends BaseActivity {

	/**
	 * SCREENS and ENTRIES pair up by index. Keep them the same length and order, or an entry opens
	 * the wrong screen or the loop runs past SCREENS.
	 */
	private static final Class<?>[] SCREENS = { FriendsListActivity.class, XboxLiveSettingsActivity.class, SetPreferenceActivity.class };
	private static final int[] ENTRIES = { R.id.drawerFriends, R.id.drawerAccount, R.id.drawerSettings };

	/**
	 * Binds the menu entries; selected is the 1-based entry of this screen, which only closes the
	 * menu. Safe to call again.
	 */
	public void setupDrawer(int selected) {
		for (int i = 0; i < ENTRIES.length; i++) {
			// This screen's own entry gets no target: it is highlighted, and a tap on it only
			// closes the menu instead of starting this screen again.
			final Class<?> screen = i + 1 == selected ? null : SCREENS[i];
			TextView entry = (TextView) findViewById(ENTRIES[i]);
			entry.setBackgroundColor(screen == null ? getResources().getColor(R.color.appcolor) : Color.TRANSPARENT);
			entry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeDrawer();
					if (screen != null) {
						startActivity(new Intent(DrawerBaseActivity.this, screen));
					}
				}
			});
		}
		ActionBar bar = getActionBar();
		if (bar != null) {
			// This shows the home button that onOptionsItemSelected turns into the menu toggle.
			bar.setDisplayHomeAsUpEnabled(true);
		}
	}

	public void openDrawer() {
		View drawer = findViewById(R.id.drawer);
		drawer.setVisibility(View.VISIBLE);
		// Without this, content laid out after the panel would draw over it.
		drawer.bringToFront();
	}

	public void closeDrawer() {
		findViewById(R.id.drawer).setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (findViewById(R.id.drawer).getVisibility() == View.VISIBLE) {
				closeDrawer();
			} else {
				openDrawer();
			}
			// Returning true consumes the home press, so the default up navigation never runs.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
