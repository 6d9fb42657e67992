/*
 * Shows a paged list of line infos loaded from the server. ListThread runs on the pool, requests
 * the page after last_id, trims the reply to its outer braces and parses it, then posts the result
 * to ListHandler, which on the UI thread appends rows through buildList, advances last_id and
 * removes the loading footer. The scroll listener asks for the next page when the list bottom is
 * reached and scrolling stops; refresh starts over from the first page. jsonsaver parallels
 * mylist, so a tapped row dials the phone of its record.
 */
package com.dalberen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dalberen.utils.InfoParser;
import com.dalberen.utils.MyHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridLine extends Activity implements OnItemClickListener {
	private Button refresh;
	private ListView myList = null;
	/**
	 * -1 asks for the first page; buildList then stores the server's last_id so the next request
	 * continues after it.
	 */
	private int last_id = -1;
	/**
	 * Set by onScroll when the bottom is hit with the footer already shown, and consumed when
	 * scrolling goes idle.
	 */
	private boolean shouldRefresh = false;
	/** True while a load runs (the first one starts in initUI), so scrolling submits no second one. */
	private boolean isRefreshing = true;
	private SimpleAdapter adapter = null;
	private View loadingView = null;
	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	private ExecutorService executorService = null;
	private JSONArray jsonsaver = new JSONArray();
	private Handler handler;
	Activity mActivity;

	private static final int THREADPOOL_SIZE = 4;
	private static final int UPDATE_LISTVIEW = 1;
	private final static int ERROR = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.mActivity = this;
		initUI();
	}

	private void initUI() {
		setContentView(R.layout.grid_line);

		loadingView = ((LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.listloading, null);

		myList = (ListView) findViewById(R.id.datalist);
		myList.setOnScrollListener(new MyScrollListener());

		adapter = new SimpleAdapter(this, mylist, R.layout.listitem_line,
				new String[] { "title", "desc", "phone", "pubdate" },
				new int[] { R.id.item_title, R.id.item_desc, R.id.item_phone,
						R.id.item_pubdate });

		myList.setAdapter(adapter);
		myList.setOnItemClickListener(this);
		handler = new ListHandler();

		refresh = (Button) findViewById(R.id.refresh);
		// Stays off until ListHandler handles a successful page.
		refresh.setEnabled(false);
		executorService = Executors.newFixedThreadPool(THREADPOOL_SIZE);
		executorService.submit(new ListThread());
		refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				// Clearing both lists and resetting last_id makes the next request start at the
				// first page.
				mylist.clear();
				jsonsaver = new JSONArray();
				last_id = -1;
				isRefreshing = true;
				myList.addFooterView(loadingView);
				executorService.submit(new ListThread());
			}
		});

		Button backtoprev = (Button) findViewById(R.id.back);
		backtoprev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GridLine.this.finish();
			}
		});
	}

	private void buildList(JSONObject json_top) {
		try {
			JSONArray datalist = json_top.getJSONArray("infos");

			for (int i = 0; i < datalist.length(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				JSONObject json_data = datalist.getJSONObject(i);

				map.put("id", json_data.getString("aid"));
				map.put("title", InfoParser.parseLine(json_data));
				String mark = json_data.getString("mark");
				if (mark.equals("")) {
					mark = "暂无简介";
				}
				map.put("desc", "简介：" + mark);
				// Joins the contact name and number as two labelled lines.
				map.put("phone", "联系人：" + json_data.getString("linkman")
						+ "\r\n联系电话：" + json_data.getString("phone"));
				map.put("pubdate", json_data.getString("pubdate"));
				mylist.add(map);

				// Same order as mylist, so onItemClick can use the row position here.
				jsonsaver.put(json_data);
			}
			// Read after the rows; if the key is missing the rows stay added but last_id keeps its
			// old value.
			last_id = json_top.getInt("last_id");

		} catch (JSONException e) {
			Log.e(">>>>>>>ANYUNDEBUG", "列表构建失败：" + e.toString());
			Toast.makeText(mActivity, "数据加载失败", Toast.LENGTH_SHORT).show();
		}
	}

	class MyScrollListener implements OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// At the bottom when first visible plus visible count equals total, e.g. 20 + 5 == 25;
			// the first hit only adds the footer, and a later hit with the footer shown marks a
			// load.
			if (firstVisibleItem + visibleItemCount == totalItemCount) {

				if (myList.getFooterViewsCount() == 0) {
					myList.addFooterView(loadingView);
				} else {
					shouldRefresh = true;
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 当不滚动的时候
			if (shouldRefresh && !isRefreshing && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				// One load per bottom hit.
				shouldRefresh = false;
				isRefreshing = true;
				// Off until the page is in, so a reload cannot start under this page load.
				refresh.setEnabled(false);
				executorService.submit(new ListThread());
			}
		}
	}

	class ListThread implements Runnable {
		@Override
		public void run() {
			Object info;
			boolean code;

			try {
				// last_id is read on the worker thread when the task runs, e.g. last_id=-1 for the
				// first page.
				String requrl = getResources().getString(R.string.app_baseurl)
						+ "info_pages.php?infotype=lines&last_id=" + last_id;
				MyHttpClient mhc = new MyHttpClient();
				mhc.CheckNetwork(mActivity);
				String result = mhc.getData(requrl, mActivity);
				// Keeps the text from the first { to the last } inclusive; with no braces indexOf
				// gives -1 and substring throws, which becomes an ERROR message.
				result = result.substring(result.indexOf("{"),
						result.lastIndexOf("}") + 1);
				// The rows are built from it in ListHandler, on the UI thread.
				info = new JSONObject(result);
				code = true;
			} catch (Exception e) {
				info = "数据加载失败";
				code = false;
				Log.e(">>>>>>>ANYUNDEBUG", e.toString());
			}

			// ListHandler was created on the UI thread in initUI, so its handleMessage runs there.
			Message msg = handler.obtainMessage();
			if (code)
				msg.what = UPDATE_LISTVIEW;
			else
				msg.what = ERROR;
			msg.obj = info;
			handler.sendMessage(msg);
		}
	}

	class ListHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Cleared on success and error alike, so the next bottom hit can start a load.
			isRefreshing = false;
			switch (msg.what) {
			case UPDATE_LISTVIEW:
				buildList((JSONObject) msg.obj);
				refresh.setEnabled(true);
				adapter.notifyDataSetChanged();
				myList.removeFooterView(loadingView);
				break;
			case ERROR:
				Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_SHORT)
						.show();
				myList.removeFooterView(loadingView);
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// Reads the raw phone field, not the labelled text shown in the row; a position past
			// jsonsaver, such as the footer's, throws and is caught.
			String phonenumber = jsonsaver.getJSONObject(position)
					.getString("phone");
			Intent intent = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:" + phonenumber));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// The pool lives as long as the screen; a load already running still finishes.
		executorService.shutdown();
		super.onDestroy();
	}
}
