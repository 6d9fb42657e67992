/*
 * Starts the app as a launcher would and opens each screen its grid lists, then checks what
 * application start-up does with the map key and push.
 */
package com.dalberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.GridView;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends ScreenTest {

	@Test
	public void launcherGridOpensEachTopLevelScreen() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher activity comes from the package's manifest, so the test doesn't name it.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		@SuppressWarnings("unchecked")
		Activity more = start((Class<Activity>) Class.forName(launcher.activityInfo.name), main);

		Class<?>[] screens = { LatestInfo.class, Search.class, Post.class, GridAccount.class, GridFavorite.class,
				GridLine.class, GridLink.class, MyTrace.class, Notice.class };
		String[] labels = { "最新信息", "信息搜索", "发布信息", "我的账户", "我的收藏", "专线信息", "网址导航", "签到轨迹", "系统公告" };
		GridView grid = (GridView) more.findViewById(R.id.moregrid);
		// The grid must list exactly these nine screens, in this order and with these labels.
		assertEquals(screens.length, grid.getAdapter().getCount());
		for (int i = 0; i < screens.length; i++) {
			assertEquals(labels[i], rowText(grid, i, R.id.ItemText));
			grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
			Intent intent = shadowOf(more).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			// Each screen starts with the intent the grid made and doesn't finish at once.
			assertFalse(start(screens[i].asSubclass(Activity.class), intent).isFinishing());
		}
	}

	@Test
	public void appStartRefusesTheMapKeyAndStartsPush() {
		// The map key refusal arrives as a callback posted to the main looper; idling runs it
		// before the checks.
		ShadowLooper.idleMainLooper();
		BMapApiApp app = (BMapApiApp) RuntimeEnvironment.getApplication();
		assertTrue(app instanceof PHBApplication);
		// The refusal leaves m_bKeyRight false and shows this toast.
		assertFalse(app.m_bKeyRight);
		assertEquals("请在BMapApiDemoApp.java文件输入正确的授权Key！", ShadowToast.getTextOfLatestToast());
		assertTrue(JPushInterface.isPushStarted());
	}
}
