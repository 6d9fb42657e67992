/*
 * Drives route search: the search page's script call opens SearchResults, which lists matching
 * goods newest first, refreshes, pages and opens details.
 */
package com.dalberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;

public class SearchTest extends ScreenTest {

	/**
	 * route holds from province, from city, to province and to city; the search always asks for
	 * goods.
	 */
	SearchResults search(String... route) throws Exception {
		Search search = start(Search.class, null);
		callPage(search, R.id.searchwebview, "isearch", route[0], route[1], route[2], route[3], "goods");
		return follow(search, SearchResults.class);
	}

	@Test
	public void routeSearchListsMatchesThenRefreshTapAndBack() throws Exception {
		goods("u1", "河北", "石家庄", "北京", "北京");
		goods("u1", "河北", "保定", "北京", "北京");
		goods("u2", "山东", "济南", "北京", "北京");
		SearchResults results = search("河北", "石家庄", "北京", "北京");
		ListView list = results.getListView();
		// Only the 石家庄 info matches both cities.
		waitForRows(list, 1);
		assertEquals("石家庄 → 北京 有钢材30吨,需9.6米厢式车", rowText(list, 0, R.id.item_desc));

		goods("u1", "河北", "石家庄", "北京", "北京");
		results.findViewById(R.id.refresh).performClick();
		scrollToBottom(list);
		waitForRows(list, 2);
		// settle() lets any late answer arrive; the count must stay at 2.
		settle();
		assertEquals(2, rowCount(list));

		list.performItemClick(null, 1, 1);
		Intent details = shadowOf(results).getNextStartedActivity();
		assertEquals(InfoDetails.class.getName(), details.getComponent().getClassName());
		// Row 1 is the older match, the first info added, so its aid is 1.
		assertEquals(1, new JSONObject(details.getStringExtra("details")).getInt("aid"));

		results.findViewById(R.id.back).performClick();
		assertTrue(results.isFinishing());
	}

	@Test
	public void unmatchedCitiesRelaxToTheProvincesAndNothingSaysSo() throws Exception {
		goods("u1", "河北", "石家庄", "北京", "北京");
		goods("u1", "河北", "保定", "北京", "北京");
		goods("u1", "河北", "保定", "天津", "天津");
		// An unmatched city falls back to its province: 邯郸 gives both 河北 to 北京 infos, while 保定
		// keeps its city and only the unmatched 朝阳 relaxes.
		waitForRows(search("河北", "邯郸", "北京", "朝阳").getListView(), 2);
		waitForRows(search("河北", "保定", "北京", "朝阳").getListView(), 1);
		search("西藏", "拉萨", "青海", "西宁");
		// With no match at all the screen only shows this toast.
		waitForToast("抱歉，没有找到相关信息。");
	}

	@Test
	public void scrollingToTheBottomLoadsTheNextPage() throws Exception {
		for (int i = 0; i < 25; i++)
			goods("u1", "河北", "石家庄", "北京", "北京");
		SearchResults results = search("河北", "", "", "");
		ListView list = results.getListView();
		waitForRows(list, 20);
		scrollToBottom(list);
		// The refresh button is disabled while the next page loads.
		assertFalse(results.findViewById(R.id.refresh).isEnabled());
		waitForRows(list, 25);
		// The last row is the oldest, aid 1.
		assertEquals(1, ((JSONObject) list.getAdapter().getItem(24)).getInt("aid"));
	}
}
