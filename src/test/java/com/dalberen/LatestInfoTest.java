/*
 * Drives the latest-info screen against the backend that ScreenTest starts: paging, switching
 * between goods and trucks, refresh by button and by pull, and the failure toast when there is no
 * network or the reply is not JSON. The list's adapter holds the pull-to-refresh header at
 * position 0, so data rows start at 1. A page holds 20 rows, newest first.
 */
package com.dalberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class LatestInfoTest extends ScreenTest {

	@Test
	public void firstPageThenNextPageAndTapOpensDetails() throws Exception {
		for (int i = 1; i <= 25; i++)
			goods("u1", "河北", "石家庄", "北京", "北京" + i);
		LatestInfo screen = start(LatestInfo.class, null);
		ListView list = (ListView) screen.findViewById(R.id.datalist);
		// 25 infos give a first page of 20, and the one added last is row 1.
		waitForRows(list, 20);
		assertEquals("石家庄 → 北京25 有钢材30吨,需9.6米厢式车", rowText(list, 1, R.id.item_desc));
		assertTrue(rowText(list, 1, R.id.item_pubdate).matches("\\d\\d:\\d\\d"));
		assertEquals("点击刷新...", text(screen, R.id.pull_to_refresh_text));

		// The next page adds the five oldest, so row 25 is the first one added.
		scrollToBottom(list);
		waitForRows(list, 25);
		assertEquals("石家庄 → 北京1 有钢材30吨,需9.6米厢式车", rowText(list, 25, R.id.item_desc));

		// Position 2 is the second data row, the info for 北京24, passed on as JSON text.
		list.performItemClick(null, 2, 0);
		Intent details = shadowOf(screen).getNextStartedActivity();
		assertEquals(InfoDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("goods", details.getStringExtra("infotype"));
		assertEquals("北京24", new JSONObject(details.getStringExtra("details")).getString("tocity"));
	}

	@Test
	public void typeSwitchRefreshAndPullReplaceTheList() throws Exception {
		goods("u1", "河北", "石家庄", "北京", "北京");
		truck("鲁A00001");
		LatestInfo screen = start(LatestInfo.class, null);
		final ListView list = (ListView) screen.findViewById(R.id.datalist);
		waitForRows(list, 1);

		// Dialog item 1 switches the list to trucks and reloads it.
		screen.findViewById(R.id.categories).performClick();
		clickDialogItem(ShadowAlertDialog.getLatestAlertDialog(), 1);
		assertEquals("车源信息", text(screen, R.id.maintitle));
		waitForRows(list, 1);
		assertEquals("济南 → 郑州 有6.8米平板车,载重10吨,车牌号为鲁A00001", rowText(list, 1, R.id.item_desc));

		truck("鲁A00002");
		screen.findViewById(R.id.refresh).performClick();
		waitForRows(list, 2);
		assertEquals("点击刷新...", text(screen, R.id.pull_to_refresh_text));

		for (int i = 3; i <= 24; i++)
			truck(String.format("鲁A%05d", i));
		// 24 trucks exist, but a pull reloads only the first page of 20, starting from the newest.
		pull(screen, list);
		waitForRows(list, 20);
		assertTrue(rowText(list, 1, R.id.item_desc).endsWith("鲁A00024"));
		assertEquals("点击刷新...", text(screen, R.id.pull_to_refresh_text));

		scrollToBottom(list);
		waitForRows(list, 24);
		assertTrue(rowText(list, 24, R.id.item_desc).endsWith("鲁A00001"));

		setNetwork(null);
		pull(screen, list);
		waitForToast("数据加载失败");
		assertEquals("点击刷新...", text(screen, R.id.pull_to_refresh_text));
		// The failed pull leaves the 24 rows as they were.
		assertEquals(24, rowCount(list));
	}

	/** Scrolls the list to its top, pulls it down and lets go. */
	static void pull(LatestInfo screen, ListView list) {
		// At most 10 page-sized scrolls up, so the loop ends even if the top is never reached.
		for (int i = 0; i < 10 && list.getFirstVisiblePosition() > 0; i++) {
			list.scrollListBy(-list.getHeight());
			ShadowLooper.idleMainLooper();
		}
		long now = SystemClock.uptimeMillis();
		// A drag from y 5 to y 600 goes far enough that the header asks to be released before the
		// up event.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 50, 600, 0));
		assertEquals("松开刷新...", text(screen, R.id.pull_to_refresh_text));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 50, 600, 0));
		assertEquals("正在刷新...", text(screen, R.id.pull_to_refresh_text));
	}

	@Test
	public void aLoadRunningWhenTheListIsResetAddsNothing() throws Exception {
		for (int i = 1; i <= 25; i++)
			goods("u1", "河北", "石家庄", "北京", "北京" + i);
		truck("鲁A00001");
		LatestInfo screen = start(LatestInfo.class, null);
		ListView list = (ListView) screen.findViewById(R.id.datalist);
		waitForRows(list, 20);

		// Marks the list as at its bottom, then starts a reload and a page load together; settle()
		// lets a late answer arrive, and 20 rows show the page load added nothing.
		shadowOf(list).getOnScrollListener().onScroll(list, 0, list.getCount(), list.getCount());
		screen.findViewById(R.id.refresh).performClick();
		scrollToBottom(list);
		waitForRows(list, 20);
		settle();
		assertEquals(20, rowCount(list));

		// The same with a type switch: the goods page load must not add rows to the single truck
		// row.
		scrollToBottom(list);
		screen.findViewById(R.id.categories).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitForRows(list, 1);
		settle();
		assertEquals(1, rowCount(list));
		assertTrue(rowText(list, 1, R.id.item_desc).endsWith("鲁A00001"));
	}

	@Test
	public void withoutNetworkOrWithAReplyThatIsNotJsonTheListSaysLoadingFailed() throws Exception {
		NetworkInfo network = setNetwork(null);
		start(LatestInfo.class, null);
		waitForToast("数据加载失败");

		setNetwork(network);
		ShadowToast.reset();
		// A null server makes the next test's setup build a fresh backend on the port borrowed
		// here.
		server.stop();
		server = null;
		// On the port of app_baseurl, a server answers every path with status 200 and a body that
		// is not JSON.
		HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.app_baseurl)).getPort()), 0);
		broken.createContext("/", exchange -> {
			byte[] reply = "{oops}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		broken.start();
		try {
			start(LatestInfo.class, null);
			waitForToast("数据加载失败");
		} finally {
			// Frees the port for the backend the next setup builds.
			broken.stop(0);
		}
	}

	/**
	 * A truck info by u1 on a fixed 济南 to 郑州 route; only the plate differs, and the one added last
	 * lists first.
	 */
	static void truck(String carnumber) {
		server.addInfo("trucks", "u1", "fromprovince", "山东", "fromcity", "济南", "toprovince", "河南", "tocity",
				"郑州", "carlong", "6.8米", "cartype", "平板", "carload", "10吨", "carnumber", carnumber);
	}
}
