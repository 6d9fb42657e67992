/*
 * Shows a paged list of items of type "goods" or "trucks" fetched from the server, loading pages
 * on background threads and applying them on the UI thread. Each load is a ListThread submitted to
 * a fixed pool; it builds a request from infotype and last_id and posts the reply's JSON text, or
 * an error text, to ListHandler, stamped with the listVersion current at submit. ListHandler drops
 * stale replies, then buildList appends rows to mylist and the parallel jsonsaver, moves last_id
 * on and sets hasMore. Reaching the bottom adds a loading footer and, once scrolling stops,
 * requests the next page; the refresh button, the type dialog and pull-to-refresh reset the list
 * first. Tapping a row opens InfoDetails with that row's raw JSON.
 */
package com.dalberen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalberen.utils.InfoParser;
import com.dalberen.utils.MyHttpClient;
import com.dalberen.utils.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LatestInfo extends Activity implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {
	/**
	 * The activity itself, used as the context from inner classes and the worker thread.
	 */
	Activity mActivity;

	private ListView myList;
	private Button refresh;

	private static final String TAG = "LATESTINFO";

	/**
	 * Paging cursor sent to the server; -1 asks for the first page, and each reply's own last_id
	 * replaces it.
	 */
	private int last_id = -1;
	/**
	 * A reply with fewer rows than this is taken as the last page.
	 */
	private int item_per_page = 20;

	private boolean shouldRefresh = false;
	private boolean hasMore = true;
	/**
	 * Starts true because initUI submits the first load at once, so scrolling cannot queue a
	 * second one meanwhile.
	 */
	private boolean isRefreshing = true;
	private SimpleAdapter adapter = null;
	private Handler handler;
	private View loadingView = null;
	/**
	 * Adapter rows with keys "id", "desc" and "pubdate"; index i matches the item at index i of
	 * jsonsaver.
	 */
	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

	private ExecutorService executorService = null;
	private static final int ERROR = 0;
	private static final int UPDATE_LISTVIEW = 1;
	private static final int THREADPOOL_SIZE = 4;

	private String infotype = "goods";
	/**
	 * Raw item objects, in the same order as mylist, so a clicked position finds its details here.
	 */
	private JSONArray jsonsaver = new JSONArray();

	/**
	 * Either "click" or "pull"; a "pull" makes ListThread restart at the first page and
	 * ListHandler replace the list rather than append.
	 */
	private String action = "click";
	/**
	 * Counts the resets of the list (refresh, type switch, pull). A reply to a load submitted before
	 * the latest reset is dropped, so it is neither appended to the new list nor read as its type.
	 */
	private int listVersion = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mActivity = this;
		initUI();
	}

	private void initUI() {
		setContentView(R.layout.latest_info);

		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Footer shown under the last row while the next page loads.
		loadingView = inflater.inflate(R.layout.listloading, null);

		myList = (ListView) findViewById(R.id.datalist);
		myList.setOnScrollListener(this);

		adapter = new SimpleAdapter(this, mylist, R.layout.listitem,
				new String[] { "desc", "pubdate" }, new int[] {
						R.id.item_desc, R.id.item_pubdate });

		myList.setAdapter(adapter);
		myList.setOnItemClickListener(this);

		handler = new ListHandler();

		refresh = (Button) findViewById(R.id.refresh);
		// Stays disabled until ListHandler handles the first current reply, success or error.
		refresh.setEnabled(false);

		executorService = Executors.newFixedThreadPool(THREADPOOL_SIZE);
		// This first load carries listVersion 0.
		executorService.submit(new ListThread());

		((PullToRefreshListView) findViewById(R.id.datalist))
				.prepareForRefresh();

		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh.setEnabled(false);
				jsonsaver = new JSONArray();
				mylist.clear();
				last_id = -1;
				adapter.notifyDataSetChanged();
				shouldRefresh = true;
				hasMore = true;
				// The reload below is the running load, so scrolling queues no second first page.
				isRefreshing = true;
				action = "click";
				listVersion++;
				executorService.submit(new ListThread());
				((PullToRefreshListView) findViewById(R.id.datalist))
						.prepareForRefresh();
			}
		});

		((PullToRefreshListView) findViewById(R.id.datalist))
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Unlike the button, the rows are not cleared here; they stay visible
						// until the reply arrives and ListHandler replaces them.
						refresh.setEnabled(false);
						shouldRefresh = true;
						hasMore = true;
						// The pull is guarded in onScrollStateChanged by action being "pull"
						// rather than by this flag.
						isRefreshing = false;
						action = "pull";
						listVersion++;
						executorService.submit(new ListThread());
						Log.e(TAG, "start PullToRefreshListView");
					}
				});

		Button categories = (Button) findViewById(R.id.categories);
		categories.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(mActivity)
						.setTitle("选择信息类别")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setItems(new String[] { "货源信息", "车源信息" },
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										String title = "";
										// Item 0 selects "goods", item 1 "trucks"; the list is
										// then emptied and reloaded from the first page for the
										// new type.
										if (which == 0) {
											infotype = "goods";
											title = "货源信息";
										} else if (which == 1) {
											infotype = "trucks";
											title = "车源信息";
										}
										jsonsaver = new JSONArray();
										refresh.setEnabled(false);
										mylist.clear();
										last_id = -1;
										adapter.notifyDataSetChanged();
										isRefreshing = true;
										action = "click";
										listVersion++;
										executorService.submit(new ListThread());
										((PullToRefreshListView) findViewById(R.id.datalist))
												.prepareForRefresh();
										TextView maintitle = (TextView) findViewById(R.id.maintitle);
										maintitle.setText(title);
										dialog.dismiss();
									}

								}).setNegativeButton("取消", null).show();
			}
		});
	}

	private void buildList(JSONObject json) {

		try {
			JSONArray datalist = json.getJSONArray("infos");

			int itemnum = datalist.length();
			// For example, 12 items with 20 per page sets hasMore false, so onScroll stops adding
			// the footer.
			if (itemnum < item_per_page)
				hasMore = false;
			else
				hasMore = true;

			for (int i = 0; i < itemnum; i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				JSONObject e = datalist.getJSONObject(i);
				map.put("id", e.getString("aid"));
				// The description text depends on the current infotype; a type other than the two
				// leaves "desc" unset.
				if (infotype.equals("goods"))
					map.put("desc", InfoParser.parseGood(e));
				else if (infotype.equals("trucks"))
					map.put("desc", InfoParser.parseTruck(e));
				map.put("pubdate", InfoParser.getPubtime(e.getString("pubdate")));

				mylist.add(map);
				jsonsaver.put(e);
			}
			// Read after the loop, so a malformed item leaves the rows added so far but keeps the
			// old cursor.
			last_id = json.getInt("last_id");
		} catch (JSONException e) {
			Log.e(TAG, "列表构建失败：" + e.toString());
			Toast.makeText(mActivity, "数据加载失败", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, InfoDetails.class);
		try {
			intent.putExtra("infotype", infotype);

			// Position indexes jsonsaver directly, relying on it staying in step with mylist.
			intent.putExtra("details", jsonsaver.getJSONObject(position).toString());

			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reports every key as unhandled without passing it to the Activity's own onKeyDown.
		return false;
	}

	@SuppressLint("HandlerLeak")
	class ListHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// arg1 holds the version taken when the load was submitted; any older one is from
			// before a reset.
			if (msg.arg1 != listVersion)
				return;
			refresh.setEnabled(true);
			isRefreshing = false;
			switch (msg.what) {
			case UPDATE_LISTVIEW:
				// a pull-to-refresh replaces the list instead of appending to it
				if (action == "pull") {
					jsonsaver = new JSONArray();
					mylist.clear();
				}
				JSONObject jsonObj = null;
				try {
					// On success obj is JSON text that ListThread already parsed once.
					jsonObj = new JSONObject(msg.obj.toString());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				buildList(jsonObj);
				adapter.notifyDataSetChanged();
				break;
			case ERROR:
				Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_SHORT)
						.show();
				break;
			}

			// The footer goes on every handled reply, so the next bottom hit adds it again before
			// paging.
			myList.removeFooterView(loadingView);
			// Completes the header after a pull or a first page (a load or a reset), however few
			// rows it held and whether or not it failed; a later page leaves the header alone.
			if (action == "pull" || jsonsaver.length() <= item_per_page) {
				((PullToRefreshListView) findViewById(R.id.datalist))
						.onRefreshComplete();
			}
			// The pull has answered, so a later bottom hit pages again.
			action = "click";
		}
	}

	class ListThread implements Runnable {
		// Taken when the load is submitted, on the UI thread.
		private final int version = listVersion;

		@Override
		public void run() {
			boolean code = true;
			String info = null;
			Log.e(TAG, "ListThread PullToRefreshListView");
			// A pull reloads from the first page whatever cursor earlier pages had reached.
			if (action == "pull")
				last_id = -1;
			try {
				// For example, infotype "goods" on a first load gives the base URL plus
				// "info_pages.php?infotype=goods&last_id=-1".
				String requrl = new StringBuilder(mActivity.getResources()
						.getString(R.string.app_baseurl))
						.append("info_pages.php?infotype=").append(infotype)
						.append("&last_id=").append(last_id).toString();

				MyHttpClient mhc = new MyHttpClient();
				mhc.CheckNetwork(mActivity);
				String result = mhc.getData(requrl, mActivity);

				// keep only the JSON object part of the response
				info = result.substring(result.indexOf("{"),
						result.lastIndexOf("}") + 1);
				// A reply that does not parse is a load failure too.
				new JSONObject(info);

				Log.e(TAG, result);
			} catch (Exception e1) {
				code = false;
				info = "数据加载失败";
				Log.e(TAG, e1.toString());
			}

			Message msg = handler.obtainMessage();
			if (code)
				msg.what = UPDATE_LISTVIEW;
			else
				msg.what = ERROR;
			msg.obj = info;
			// Lets ListHandler tell this reply from one submitted after a later reset.
			msg.arg1 = version;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Cleared on every scroll callback, so it holds only while the last row is visible.
		shouldRefresh = false;
		// For example, first visible 30 plus 10 visible equals 40 total, so the last row is on
		// screen.
		if ((firstVisibleItem + visibleItemCount) == totalItemCount && hasMore) {
			if (myList.getFooterViewsCount() == 0) {
				// The first bottom hit only adds the footer, and only once rows exist; that footer
				// raises the total, so a later callback sees it and marks shouldRefresh.
				if (jsonsaver.length() > 0)
					myList.addFooterView(loadingView);
			} else
				shouldRefresh = true;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Pages only once scrolling has stopped at the bottom, no pull is pending and no load is
		// running.
		if (shouldRefresh && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& action != "pull" && !isRefreshing) {
			// Set before submitting so further idle callbacks do not queue the same page twice.
			isRefreshing = true;
			action = "click";
			Log.e(TAG, "onScrollStateChanged PullToRefreshListView");
			executorService.submit(new ListThread());
		}
	}

	@Override
	protected void onDestroy() {
		// The pool lives as long as the screen; a load already running still finishes.
		executorService.shutdown();
		super.onDestroy();
	}
}
