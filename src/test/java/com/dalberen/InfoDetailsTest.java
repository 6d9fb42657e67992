/*
 * Tests of the info details screen for goods, trucks and lines. They cover the labelled rows,
 * contact look-up with its sign-in requirement and three-per-day limit, republishing one's own
 * info, favourites and opening the route map. Each test starts InfoDetails from an info fetched
 * through listed, like the list screens do.
 */
package com.dalberen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class InfoDetailsTest extends ScreenTest {

	/**
	 * Passes the info type and the info's JSON text as the extras InfoDetails reads.
	 */
	static InfoDetails details(String infotype, JSONObject info) {
		return start(InfoDetails.class, new Intent().putExtra("infotype", infotype).putExtra("details", info.toString()));
	}

	/**
	 * Flattens the details list into one string of title plus content per row, each ending in "|",
	 * for example "出发地：河北石家庄|".
	 */
	static String rows(InfoDetails screen) {
		ListAdapter adapter = ((ListView) screen.findViewById(R.id.details)).getAdapter();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
			rows.append(row.get("title")).append(row.get("content")).append('|');
		}
		return rows.toString();
	}

	@Test
	public void goodsTrucksAndLinesShowTheirLabelledRows() throws Exception {
		goods("u1", "河北", "石家庄", "北京", "北京");
		LatestInfoTest.truck("鲁A00001");
		server.addInfo("lines", "u1", "title", "京沪快线", "fromprovince", "北京", "fromcity", "北京", "toprovince",
				"上海", "tocity", "上海", "carlong", "13米", "cartype", "厢式", "startime", "每天18点", "course", "天津,济南",
				"mark", "", "linkman", "王五", "phone", "13700000000");
		assertEquals("出发地：河北石家庄|到达地：北京北京|货源情况：30吨钢材|车辆要求：9.6米厢式|运费：面议|",
				rows(details("goods", listed("goods", 0))));
		assertEquals("车牌号：鲁A00001|当前位置：山东济南|期望流向：河南郑州|车辆情况：6.8米平板|",
				rows(details("trucks", listed("trucks", 0))));
		assertEquals("标题：京沪快线|始发地：北京北京|目的地：上海上海|车辆要求：13米厢式|发车时间：每天18点|途径城市：天津,济南|补充说明：|",
				rows(details("lines", listed("lines", 0))));
	}

	@Test
	public void contactLookUpShowsTheNumbersAndDials() throws Exception {
		signIn("me");
		goods("u1", "河北", "石家庄", "北京", "北京");
		// A signed-in user viewing another user's goods may look up the contact.
		InfoDetails screen = details("goods", listed("goods", 0));
		screen.findViewById(R.id.contacts).performClick();
		AlertDialog dialog = waitForDialog();
		// The dialog lists the contact name and then each phone number.
		assertArrayEquals(new String[] { "李四", "13900000001 (点击拨打)", "13900000002 (点击拨打)" },
				shadowOf(dialog).getItems());
		// Item 2 is the second phone number, which is dialled.
		clickDialogItem(dialog, 2);
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000002", call.getDataString());
	}

	@Test
	public void contactLookUpNeedsSignInAndStopsAfterThreeADay() throws Exception {
		for (int i = 0; i < 4; i++)
			goods("u1", "河北", "石家庄", "北京", "北京");
		InfoDetails screen = details("goods", listed("goods", 0));
		// Without sign-in, contact look-up starts Login instead.
		screen.findViewById(R.id.contacts).performClick();
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(Login.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		signIn("me");
		// Four look-ups on four infos; the first three dialogs are dismissed, and the fourth holds
		// the daily-limit message.
		for (int i = 0; i < 4; i++) {
			details("goods", listed("goods", i)).findViewById(R.id.contacts).performClick();
			waitForDialog();
			if (i < 3)
				ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		assertEquals("尊敬的用户您今天的3条查看权限已经用完，成为VIP可以让您享受全部功能，咨询电话：010-55501234",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void ownInfoIsRepublishedAsANewInfo() throws Exception {
		signIn("me");
		goods("me", "河北", "石家庄", "北京", "北京");
		InfoDetails screen = details("goods", listed("goods", 0));
		// On one's own info the contact button is hidden.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.contacts).getVisibility());
		screen.findViewById(R.id.republish).performClick();
		waitForToast("信息重发成功！");
		// Republishing creates a new info with aid 2 that is listed first, ahead of the original
		// with aid 1.
		assertEquals(2, listed("goods", 0).getInt("aid"));
		assertEquals(1, listed("goods", 1).getInt("aid"));
	}

	@Test
	public void withoutNetworkRepublishAndContactLookUpFailAndTheScreenStays() throws Exception {
		signIn("me");
		goods("me", "河北", "石家庄", "北京", "北京");
		goods("u1", "河北", "石家庄", "北京", "北京");
		// Index 1 is the user's own, older info and index 0 is the other user's.
		InfoDetails own = details("goods", listed("goods", 1));
		InfoDetails other = details("goods", listed("goods", 0));
		setNetwork(null);
		own.findViewById(R.id.republish).performClick();
		waitForToast("信息重发失败，请检查网络");
		other.findViewById(R.id.contacts).performClick();
		final AlertDialog spinner = ShadowAlertDialog.getLatestAlertDialog();
		// The progress dialog closes with no dial intent started, and the screen stays open.
		waitFor(() -> !spinner.isShowing());
		assertEquals(null, shadowOf(other).getNextStartedActivity());
	}

	@Test
	public void favouriteIsAddedOnce() throws Exception {
		goods("u1", "河北", "石家庄", "北京", "北京");
		InfoDetails screen = details("goods", listed("goods", 0));
		screen.findViewById(R.id.addfav).performClick();
		waitForToast("已添加到您的收藏夹");
		// A second add of the same info is reported as already saved.
		screen.findViewById(R.id.addfav).performClick();
		waitForToast("该信息已收藏");
	}

	@Test
	public void routeMapOpensWithThePlacesAndFindsNoRouteWithoutTheKey() throws Exception {
		// An empty departure city and the arrival city "北京辖区" should become the extras "河北" and
		// "北京市". The search then finds no route and shows a toast.
		goods("u1", "河北", "", "北京", "北京辖区");
		InfoDetails screen = details("goods", listed("goods", 0));
		screen.findViewById(R.id.mapline).performClick();
		MapLine map = follow(screen, MapLine.class);
		assertEquals("河北", map.getIntent().getStringExtra("departure"));
		assertEquals("北京市", map.getIntent().getStringExtra("arrival"));
		waitForToast("抱歉，未找到结果");
	}
}
