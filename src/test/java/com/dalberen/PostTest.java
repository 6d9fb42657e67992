/*
 * Drives the publishing screens against the backend: the post menu, the publish form fed through
 * its page's script interface, and the user's check-in trace. Each action that needs an account is
 * first tried signed out and must send the user to Login; after signIn writes the account
 * preferences, the same call goes through.
 */
package com.dalberen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PostTest extends ScreenTest {

	@Test
	public void postMenuOpensTheFormsAndMyPosts() throws Exception {
		Post post = start(Post.class, null);
		String[] pages = { "publish_good_info.html", "publish_truck_info.html" };
		int[] buttons = { R.id.post_good, R.id.post_truck };
		// Each post button opens PostInfo loading its own page from the app's www assets.
		for (int i = 0; i < 2; i++) {
			post.findViewById(buttons[i]).performClick();
			PostInfo form = follow(post, PostInfo.class);
			assertEquals("file:///android_asset/www/" + pages[i],
					shadowOf((WebView) form.findViewById(R.id.postview)).getLastLoadedUrl());
		}

		post.findViewById(R.id.posted).performClick();
		clickDialogItem(ShadowAlertDialog.getLatestAlertDialog(), 0);
		assertEquals("请登录后进行此操作！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(Login.class.getName(), shadowOf(post).getNextStartedActivity().getComponent().getClassName());

		// Once signed in, the posts list shows only this user's goods, not u1's.
		signIn("me");
		goods("me", "河北", "石家庄", "北京", "北京");
		goods("u1", "河北", "保定", "北京", "北京");
		post.findViewById(R.id.posted).performClick();
		clickDialogItem(ShadowAlertDialog.getLatestAlertDialog(), 0);
		ListView list = follow(post, SearchResults.class).getListView();
		waitForRows(list, 1);
		assertEquals("石家庄 → 北京 有钢材30吨,需9.6米厢式车", rowText(list, 0, R.id.item_desc));
	}

	@Test
	public void publishStoresTheInfoAndListsIt() throws Exception {
		// The truck fields as the page hands them on: a URL-encoded query string.
		String postr = form("fromprovince", "河北", "fromcity", "唐山", "fromcounty", "", "toprovince", "辽宁", "tocity",
				"大连", "tocounty", "", "carlong", "17.5米", "cartype", "不限", "carload", "30吨", "carnumber", "冀B88888");
		PostInfo form = start(PostInfo.class, new Intent().putExtra("infotype", "trucks"));
		callPage(form, R.id.postview, "postinfo", postr);
		assertEquals(Login.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

		signIn("me");
		callPage(form, R.id.postview, "postinfo", "");
		waitForToast("请填写完整表单后提交");
		callPage(form, R.id.postview, "postinfo", postr);
		// Success opens SearchResults with the new info; cartype 不限 leaves no type in the text.
		waitForToast("信息发布成功");
		ListView list = follow(form, SearchResults.class).getListView();
		waitForRows(list, 1);
		assertEquals("唐山 → 大连 有17.5米车,载重30吨,车牌号为冀B88888", rowText(list, 0, R.id.item_desc));

		setNetwork(null);
		callPage(form, R.id.postview, "postinfo", postr);
		waitForToast("发布失败，请检查网络");
		// Null means no screen started after the one already followed.
		assertEquals(null, shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void traceListsTheUsersCheckInsPageByPage() throws Exception {
		MyTrace trace = start(MyTrace.class, null);
		waitForToast("请先登录");
		assertEquals(Login.class.getName(), shadowOf(trace).getNextStartedActivity().getComponent().getClassName());

		signIn("me");
		for (int i = 1; i <= 25; i++)
			server.addCheckin("me", "河北", "石家庄", "长安区" + i);
		server.addCheckin("u1", "北京", "北京", "海淀区");
		// Started again so that it reads the signed-in account; this user's 25 check-ins page 20
		// then 5, and u1's is left out.
		trace = start(MyTrace.class, null);
		ListView list = (ListView) trace.findViewById(R.id.datalist);
		waitForRows(list, 20);
		assertEquals("河北石家庄长安区25", rowText(list, 0, R.id.item_desc));
		scrollToBottom(list);
		waitForRows(list, 25);
		assertEquals("河北石家庄长安区1", rowText(list, 24, R.id.item_desc));

		setNetwork(null);
		scrollToBottom(list);
		waitForToast("数据加载失败");
		settle();
		// The failed load leaves the 25 rows as they were.
		assertEquals(25, rowCount(list));
	}
}
