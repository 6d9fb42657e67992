/*
 * Tests of the favourites, lines, links and notice screens opened from the home grid. They use
 * data added through the test server and ScreenTest helpers. They check row counts and text,
 * category switching, paging, refreshing, and the intents started by taps.
 */
package com.dalberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.dalberen.utils.MyHttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class GridScreensTest extends ScreenTest {

	@Test
	public void favouritesAreListedByTypeDeletedAndOpened() throws Exception {
		// Two goods and one truck are added, then all three are saved as favourites from their
		// details screens.
		goods("u1", "河北", "石家庄", "北京", "北京");
		goods("u1", "河北", "保定", "北京", "北京");
		LatestInfoTest.truck("鲁A00001");
		for (String type : new String[] { "goods", "trucks" })
			for (int i = 0; i < (type.equals("goods") ? 2 : 1); i++)
				InfoDetailsTest.details(type, listed(type, i)).findViewById(R.id.addfav).performClick();

		GridFavorite screen = start(GridFavorite.class, null);
		ListView list = (ListView) screen.findViewById(R.id.datalist);
		// The favourites list starts on the goods category, so only the two goods show.
		assertEquals(2, list.getCount());
		assertEquals("石家庄 → 北京 有钢材30吨,需9.6米厢式车", rowText(list, 0, R.id.item_desc));

		screen.findViewById(R.id.categories).performClick();
		// The second category entry switches the screen to trucks, which shows the one saved
		// truck.
		clickDialogItem(ShadowAlertDialog.getLatestAlertDialog(), 1);
		assertEquals("车源信息", text(screen, R.id.maintitle));
		assertEquals(1, list.getCount());
		screen.findViewById(R.id.categories).performClick();
		clickDialogItem(ShadowAlertDialog.getLatestAlertDialog(), 0);

		// Clicking the row child with id 1 removes that favourite, as the next checks show.
		list.getAdapter().getView(0, null, list).findViewById(1).performClick();
		assertEquals(1, list.getCount());
		assertEquals("保定 → 北京 有钢材30吨,需9.6米厢式车", rowText(list, 0, R.id.item_desc));
		list.performItemClick(null, 0, 0);
		Intent details = shadowOf(screen).getNextStartedActivity();
		// The remaining favourite opens details for the info with aid 2.
		assertEquals(2, new JSONObject(details.getStringExtra("details")).getInt("aid"));
	}

	@Test
	public void linesArePagedRefreshedAndDialled() throws Exception {
		// The 25 lines get phone numbers 13700000011 to 13700000035; row 0 shows the last one, so
		// the newest is listed first.
		for (int i = 1; i <= 25; i++)
			server.addInfo("lines", "u1", "fromprovince", "北京", "fromcity", "北京", "toprovince", "上海", "tocity",
					"上海", "mark", "", "linkman", "王五", "phone", "137000000" + (10 + i));
		GridLine screen = start(GridLine.class, null);
		ListView list = (ListView) screen.findViewById(R.id.datalist);
		// The first page holds 20 rows.
		waitForRows(list, 20);
		assertEquals("北京 到 上海专线 ", rowText(list, 0, R.id.item_title));
		assertEquals("简介：暂无简介", rowText(list, 0, R.id.item_desc));
		assertEquals("联系人：王五\r\n联系电话：13700000035", rowText(list, 0, R.id.item_phone));

		// Reaching the bottom loads the next page, and refresh stays disabled while it loads,
		// bringing the list to 25 rows.
		scrollToBottom(list);
		assertFalse(screen.findViewById(R.id.refresh).isEnabled());
		waitForRows(list, 25);
		settle();
		// After loading settles the count is exactly 25, so the last page was not appended twice.
		assertEquals(25, rowCount(list));

		server.addInfo("lines", "u1", "fromprovince", "北京", "fromcity", "北京", "toprovince", "天津", "tocity",
				"天津", "mark", "冷链", "linkman", "赵六", "phone", "13600000000");
		// Refresh reloads the first page, so the newly added line appears at the top.
		screen.findViewById(R.id.refresh).performClick();
		waitForRows(list, 20);
		assertEquals("简介：冷链", rowText(list, 0, R.id.item_desc));

		// Position 1 is the second row, the newest of the original 25 lines, and tapping it dials
		// that number.
		list.performItemClick(null, 1, 1);
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13700000035", call.getDataString());
	}

	@Test
	public void linksAndNoticePagesLoad() throws Exception {
		GridLink links = start(GridLink.class, null);
		assertEquals("http://m.hao123.com/", shadowOf((WebView) links.findViewById(R.id.linkspage)).getLastLoadedUrl());
		links.findViewById(R.id.back).performClick();
		assertTrue(links.isFinishing());

		Notice notice = start(Notice.class, null);
		String url = shadowOf((WebView) notice.findViewById(R.id.notice_page)).getLastLoadedUrl();
		assertEquals(notice.getString(R.string.app_baseurl) + "www/notice.html", url);
		// The URL loaded in the notice WebView is also fetched directly to check its content.
		assertTrue(new MyHttpClient().getData(url, notice).contains("系统公告"));
		notice.findViewById(R.id.back).performClick();
		assertTrue(notice.isFinishing());
	}
}
