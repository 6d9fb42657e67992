/*
 * Draws a driving route between the place names in the intent's "departure" and "arrival" extras
 * on a Baidu map. The map manager belongs to the application object: it is started in onCreate and
 * onResume and stopped in onPause. The MKSearch is initialised with that manager and a listener
 * before drivingSearch is called. The listener replaces the map's overlays with the first route of
 * the first plan, or shows a toast when the search fails.
 */
package com.dalberen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.RouteOverlay;

/**
 * 线路地图：按出发地和到达地（城市名）查询驾车路线并显示在地图上
 */
public class MapLine extends Activity {
	private BMapApiApp app;
	private MapView mMapView = null;
	private MKSearch mSearch = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android rejects window features requested after content
		// is set.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map_line);
		// 使用Application中创建的地图管理器
		app = (BMapApiApp) getApplication();
		app.mBMapMan.start();
		mMapView = (MapView) findViewById(R.id.bmapView);

		Intent intent = getIntent();
		String departure = intent.getStringExtra("departure");
		String arrival = intent.getStringExtra("arrival");
		mSearch = new MKSearch();
		mSearch.init(app.mBMapMan, new MKSearchListener() {
			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
				// A non-zero error or null result leaves the map as it was and only shows a toast.
				if (error != 0 || res == null) {
					Toast.makeText(MapLine.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
					return;
				}
				RouteOverlay routeOverlay = new RouteOverlay(MapLine.this, mMapView);
				routeOverlay.setData(res.getPlan(0).getRoute(0));
				// Clearing first keeps a single route overlay on the map.
				mMapView.getOverlays().clear();
				mMapView.getOverlays().add(routeOverlay);
				mMapView.invalidate();
			}
		});
		MKPlanNode stNode = new MKPlanNode();
		stNode.name = departure;
		MKPlanNode enNode = new MKPlanNode();
		enNode.name = arrival;
		// Each name is passed both as the city and as its node's name.
		mSearch.drivingSearch(departure, stNode, arrival, enNode);
	}

	@Override
	protected void onPause() {
		app.mBMapMan.stop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		app.mBMapMan.start();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mMapView.destroy();
		super.onDestroy();
	}
}
