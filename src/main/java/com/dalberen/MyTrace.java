/*
 * Shows the signed-in account's trace records as a list, loaded one page at a time from the
 * server. Each row shows a place (province, city and county joined) and a sign time. initUI binds
 * the adapter to mylist and submits the first ListThread. ListThread runs on a pool thread: it
 * fetches a page using the last_id cursor, stores the parsed JSON in reply, then messages
 * ListHandler. ListHandler runs on the main thread and appends the page through buildList.
 * MyScrollListener starts the next fetch only after the user reaches the bottom twice and the
 * scroll comes to rest; isRefreshing keeps it from starting a second fetch while one is running.
 */
package com.dalberen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dalberen.utils.MyHttpClient;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTrace extends Activity {
	Activity mActivity;
	private ListView myList;
	private Handler handler;
	/**
	 * Cursor sent as last_id on each request: -1 on the first, then whatever the server returned
	 * with the last page buildList finished.
	 */
	private int last_id = -1;
	private boolean shouldRefresh = false;
	/** True while a fetch runs (the first one starts in initUI), so scrolling submits no second one. */
	private boolean isRefreshing = true;
	private SimpleAdapter adapter = null;
	private View loadingView = null;
	/**
	 * Backing data of the adapter; each row holds "id", "desc" and "pubdate", but only desc and
	 * pubdate are shown.
	 */
	ArrayList<HashMap<String,String>> mylist = new ArrayList<HashMap<String,String>>();
	private ExecutorService executorService = null;
	/**
	 * Written by the worker thread and read by ListHandler after the worker's message arrives.
	 */
	private JSONObject reply;
	/**
	 * Keeps each raw record object, in the same order as the rows in mylist.
	 */
	private JSONArray jsonsaver = new JSONArray();
	private static final int THREADPOOL_SIZE = 4; //线程池大小
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which happens later in initUI.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mActivity = this;
		initUI();
	}
	
	private void initUI() {
		this.setContentView(R.layout.mytrace);
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// One footer view, inflated once, then added and removed repeatedly as pages load.
		loadingView = inflater.inflate(R.layout.listloading, null);
		myList = (ListView) findViewById(R.id.datalist);
		myList.setOnScrollListener(new MyScrollListener());
		adapter = new SimpleAdapter(this, mylist, R.layout.listitem, new String[] {"desc","pubdate"}, new int[] {R.id.item_desc,R.id.item_pubdate});
		myList.setAdapter(adapter);	
		// Created on the main thread, so its messages are handled there; it must exist before
		// ListThread is submitted, since run() sends to it.
		handler = new ListHandler();
		executorService = Executors.newFixedThreadPool(THREADPOOL_SIZE);
		executorService.submit(new ListThread());
		Button backtoprev = (Button)findViewById(R.id.back);
		backtoprev.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v){
				finish();
			}
		});
	}
	
	/**
	 * Appends every entry of reply's "infos" array to mylist and jsonsaver, then advances last_id.
	 * For example, province "A", city "B" and county "C" give desc "ABC", with no separator. If
	 * any field is missing, the rows already added stay and last_id is left unchanged, because it
	 * is read after the loop.
	 */
	private void buildList() {
		try {
			JSONArray datalist = reply.getJSONArray("infos");
			for(int i=0;i<datalist.length();i++)
			{
				HashMap<String,String> map = new HashMap<String,String>();
				JSONObject e = datalist.getJSONObject(i);
				map.put("id", e.getString("id"));
				map.put("desc", e.getString("province") + e.getString("city") + e.getString("county"));
				map.put("pubdate", e.getString("signtime"));
				mylist.add(map);
				jsonsaver.put(e);
			}
			last_id = reply.getInt("last_id");
		} catch (JSONException e) {
			Log.e(">>>>>>>ANYUNDEBUG","列表构建失败：" + e.toString());
			Toast.makeText(mActivity, "数据加载失败", Toast.LENGTH_SHORT).show();
		}
		
	}
	
    /**
     * The first scroll to the bottom only adds the loading footer. Later scroll events at the
     * bottom, with the footer present, set shouldRefresh, and onScrollStateChanged acts on that
     * flag.
     */
    class MyScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			// Bottom means the last item is visible, e.g. first visible 15, plus 5 visible, equals
			// 20 total.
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
			// Waiting for SCROLL_STATE_IDLE means the fetch starts only once a fling has stopped.
			if (shouldRefresh && !isRefreshing && scrollState == SCROLL_STATE_IDLE) {
				// One fetch per bottom hit.
				shouldRefresh = false;
				isRefreshing = true;
				executorService.submit(new ListThread());
			}
		}
	}

	
	class ListThread implements Runnable {
		@Override
		public void run() {
			try {
				SharedPreferences preferences = getSharedPreferences("account", MODE_PRIVATE);
				// The stored key is encoded as UTF-8 so characters such as & or + cannot break the
				// query string; an empty key is sent if none is stored.
				String authkey = URLEncoder.encode(preferences.getString("authkey", ""),"utf-8");
				String requrl = getResources().getString(R.string.app_baseurl) + "mytrace.php?last_id=" + last_id + "&authkey=" + authkey;
        		MyHttpClient mhc = new MyHttpClient();
        		mhc.CheckNetwork(mActivity);
                String result = mhc.getData(requrl, mActivity);
                Log.e(">>>>>>>ANYUNDEBUG",result);
                // Keeps the text from the first "{" to the last "}", e.g. ab{"code":0}xy becomes
                // {"code":0}. With no braces, substring throws and the catch answers an error.
                result = result.substring(result.indexOf("{"),result.lastIndexOf("}")+1);  //去除通讯中的奇怪的字符
                reply = new JSONObject(result);
            } catch (Exception e) {
                // A failed fetch is handled as an error reply, never as the previous page again.
                reply = MyHttpClient.failure("数据加载失败");
            }

			// The message carries no payload; the handler reads the shared reply field instead.
			Message msg = handler.obtainMessage();
			handler.sendMessage(msg);
		}
	}

	/**
	 * Clears isRefreshing before anything else, so any reply, including an error, lets scrolling
	 * start the next fetch. If reply has no "code", _code stays 0 and the success path runs. Code
	 * 0 appends the page, -1 shows msg, -10 shows msg and opens Login, and -11 shows msg only. Any
	 * other code does nothing, and the footer stays in place.
	 */
	class ListHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isRefreshing = false;
			int _code = 0;
			String _msg = "";
			try {
				_code = reply.getInt("code");
				_msg = reply.getString("msg");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			switch (_code) {
			case 0:
				buildList();
				adapter.notifyDataSetChanged();
				// Removing the footer means the next bottom hit re-adds it, and only the hit after
				// that starts another fetch.
				myList.removeFooterView(loadingView);
				break;
			case -1:
				Toast.makeText(mActivity, _msg, Toast.LENGTH_SHORT).show();
				myList.removeFooterView(loadingView);
				break;
			case -10:
				Toast.makeText(mActivity, _msg, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(mActivity, Login.class);
				startActivity(intent);
				break;
			case -11:
				Toast.makeText(mActivity, _msg, Toast.LENGTH_SHORT).show();
				break;
			}

		}
	}

	@Override
	protected void onDestroy() {
		// The pool lives as long as the screen; a load already running still finishes.
		executorService.shutdown();
		super.onDestroy();
	}
}
