package com.dalberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.Callable;

import com.dalberen.utils.MyHttpClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** Starts the stubs/ backend at app_baseurl, emptied before each test, and drives the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
	static BackendServer server;

	@Before
	public void startBackend() throws Exception {
		if (server == null) {
			Uri base = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.app_baseurl));
			server = new BackendServer(base.getPort(), new File("stubs/server"));
		}
		server.clear();
	}

	/** Signs the user in as Login leaves it: the "account" preferences. */
	static void signIn(String username) {
		String authkey = server.addUser(username, "pw", "张三", "13800000000", "");
		RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).edit()
				.putString("username", username).putString("authkey", authkey)
				.putString("realname", "张三").putString("mobile", "13800000000").commit();
	}

	/** Sets the device's network (null: none, as MyHttpClient.CheckNetwork sees it); answers the one before. */
	static NetworkInfo setNetwork(NetworkInfo network) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo before = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(network);
		return before;
	}

	/** Lets a load that is still running answer, so that a test sees what a second load would add. */
	static void settle() throws Exception {
		for (int i = 0; i < 50; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Starts the screen that the activity asked for, checking that it is the expected one. */
	static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return start(screen, intent);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
		}
		fail("timed out");
	}

	static void waitForToast(final String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static int rowCount(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static void waitForRows(final ListView list, final int rows) throws Exception {
		waitFor(() -> rowCount(list) == rows);
	}

	static AlertDialog waitForDialog() throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String rowText(android.widget.AdapterView<?> list, int position, int id) {
		Object row = list.getAdapter().getView(position, null, list);
		return ((TextView) ((android.view.View) row).findViewById(id)).getText().toString();
	}

	/** What the page's script does: calls the object that the activity registered on its WebView. */
	static void callPage(Activity activity, int webViewId, String name, String... args) throws Exception {
		Object page = shadowOf((WebView) activity.findViewById(webViewId)).getJavascriptInterface(name);
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		Method method = page.getClass().getMethod("getParameters", types);
		method.setAccessible(true);
		method.invoke(page, (Object[]) args);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Scrolls to the bottom as a user does: the footer shows, the next bottom hit loads once scrolling stops.
	 * Scrolling stops twice: the second stop is to load nothing more.
	 */
	static void scrollToBottom(ListView list) {
		AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
		for (int i = 0; i < 2; i++)
			listener.onScroll(list, 0, list.getCount(), list.getCount());
		for (int i = 0; i < 2; i++)
			listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** An info as info_pages.php lists it, newest first. */
	static JSONObject listed(String infotype, int index) throws Exception {
		String base = RuntimeEnvironment.getApplication().getString(R.string.app_baseurl);
		String reply = new MyHttpClient().getData(base + "info_pages.php?infotype=" + infotype + "&last_id=-1", null);
		return new JSONObject(reply).getJSONArray("infos").getJSONObject(index);
	}

	/** A page's fields as its script hands them on: a query string of encoded values. */
	static String form(String... keyValues) throws Exception {
		StringBuilder postr = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2)
			postr.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
					.append(URLEncoder.encode(keyValues[i + 1], "UTF-8").replace("+", "%20"));
		return postr.toString();
	}

	static void clickDialogItem(AlertDialog dialog, int item) {
		shadowOf(dialog).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	static String goods(String userid, String fromprovince, String fromcity, String toprovince, String tocity) {
		return String.valueOf(server.addInfo("goods", userid, "fromprovince", fromprovince, "fromcity", fromcity,
				"toprovince", toprovince, "tocity", tocity, "goodtype", "钢材", "goodamount", "30吨",
				"carlong", "9.6米", "cartype", "厢式", "linkman", "李四", "phone", "13900000001,13900000002"));
	}
}
