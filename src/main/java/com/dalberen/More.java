/*
 * Home screen that shows a grid of feature cells and opens the screen behind the tapped cell. Each
 * cell is built from the same index in three parallel arrays: SCREENS, ICONS and the
 * grid_menu_label string array. A new screen therefore needs an icon and a label in the same slot.
 * A label array shorter than SCREENS makes the loop throw.
 */
package com.dalberen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 启动界面：九宫格菜单，打开各个功能
 */
public class More extends Activity {
	/**
	 * The order fixes both where each cell appears and which activity its tap starts.
	 */
	private static final Class<?>[] SCREENS = { LatestInfo.class, Search.class, Post.class,
			GridAccount.class, GridFavorite.class, GridLine.class, GridLink.class, MyTrace.class,
			Notice.class };
	private static final int[] ICONS = { R.drawable.tab_timeline_normal, R.drawable.tab_explore_normal,
			R.drawable.tab_atme_normal, R.drawable.grid_account, R.drawable.grid_fav,
			R.drawable.grid_lines, R.drawable.grid_links, R.drawable.grid_checkin,
			R.drawable.tab_message_normal };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more);
		String[] labels = getResources().getStringArray(R.array.grid_menu_label);
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < SCREENS.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// These keys must match the "from" names given to SimpleAdapter below, which binds
			// them to ItemImage and ItemText.
			map.put("ItemImage", ICONS[i]);
			map.put("ItemText", labels[i]);
			items.add(map);
		}
		GridView grid = (GridView) findViewById(R.id.moregrid);
		grid.setAdapter(new SimpleAdapter(this, items, R.layout.moreitem,
				new String[] { "ItemImage", "ItemText" }, new int[] { R.id.ItemImage, R.id.ItemText }));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid has no header, so position is directly the index into SCREENS.
				startActivity(new Intent(More.this, SCREENS[position]));
			}
		});
	}
}
