/*
 * Shows a paged list of goods or truck listings for a route taken from the intent extras.
 * ListThread fetches one page on a pool thread, using last_id from the previous answer as the
 * cursor, and hands the rows to ListHandler, which appends them to datalist, refreshes the adapter
 * and clears isRefreshing. Scrolling to the footer while hasMore is set queues the next page once
 * the list comes to rest, and the refresh button empties the list and starts again from the first
 * page. isRefreshing and the refresh button are reset only in ListHandler, so a scroll load or
 * reload waits for the last answer.
 */
package com.dalberen;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalberen.utils.InfoParser;
import com.dalberen.utils.MyHttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索结果列表
 */
public class SearchResults extends ListActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	private Activity mActivity;
	private ExecutorService executorService = null;
	private static final int THREADPOOL_SIZE = 4;	// 固定大小线程池的线程数
	private ListView myList; 						// 列表
	private LinearLayout loading;
	private LinearLayout list_footer;				// 列表底部
	private Button refresh;
	private List<JSONObject> datalist;			// 数据内容
	private ListAdapter adapter = null;
	private Handler handler;
	private static final String TAG = "SEARCHRESULTS";
	private static final int UPDATE_LISTVIEW = 1;
	private static final int ERROR = 0;
	private String fromprovince = "";
	private String fromcity = "";
	private String toprovince = "";
	private String tocity = "";
	private String infotype = "goods";
	private String userid = "";
	/**
	 * -1 asks for the first page; after each answer it holds the server's last_id, which the next
	 * request sends.
	 */
	private int last_id = -1;
	/**
	 * Set by onScroll when the footer is already showing at the bottom; onScrollStateChanged loads
	 * only while it is set.
	 */
	private boolean shouldRefresh = false;
	private boolean hasMore = true; // 是否有更多未加载的数据
	/**
	 * Starts true because initUI launches the first load; ListHandler clears it.
	 */
	private boolean isRefreshing = true; // 是否正在加载中
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		mActivity = this;
		Intent intent = getIntent();
		fromprovince = intent.getStringExtra("fromprovince");
		fromcity = intent.getStringExtra("fromcity");
		toprovince = intent.getStringExtra("toprovince");
		tocity = intent.getStringExtra("tocity");
		infotype = intent.getStringExtra("infotype");
		userid = intent.getStringExtra("userid");
		initUI();
	}
	private void initUI(){
		setContentView(R.layout.search_results);
		datalist = new ArrayList<JSONObject>();
		String title = "";
		// Any infotype other than goods or trucks leaves the title empty.
		if(infotype.equals("goods")){
			title = "货源信息";
		} else if(infotype.equals("trucks")){
			title = "车源信息";
		}
	    TextView maintitle = (TextView) findViewById(R.id.maintitle);
	    maintitle.setText(title);
	    // The footer holds the loading indicator and counts in totalItemCount, which onScroll
	    // relies on to detect the bottom.
	    list_footer = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.listloading, null);
	    loading = (LinearLayout) list_footer.findViewById(R.id.loading);
	    myList = getListView();
	    myList.addFooterView(list_footer);
	    adapter = new ListAdapter(mActivity, datalist);
	    myList.setAdapter(adapter); 
	    myList.setOnItemClickListener(this);
	    myList.setOnScrollListener(this);
	    handler = new ListHandler();
	    // 刷新按钮
	    refresh = (Button) findViewById(R.id.refresh);
	    refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.setEnabled(false);
				Log.d(TAG,"REFRESHING");
				datalist.clear();
				adapter.notifyDataSetChanged();
				// Back to -1 so the next request is the first page again, which also re-enables
				// the empty-result fallbacks in ListThread; city values already cleared by them
				// stay cleared.
				last_id = -1;
				shouldRefresh = true;
				hasMore = true;
				// The reload below is the running load, so scrolling queues no second first page.
				isRefreshing = true;
				loading.setVisibility(View.VISIBLE);
				executorService.submit(new ListThread());
			}
		});
	    Button backtoprev = (Button) findViewById(R.id.back);
	    backtoprev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
	        }
		});
	    refresh.setEnabled(false);
	    // Created once here and reused by every later load until onDestroy.
	    executorService = Executors.newFixedThreadPool(THREADPOOL_SIZE);
		executorService.submit(new ListThread());
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, InfoDetails.class);
		try {
			intent.putExtra("infotype", infotype);
			// The footer row has position datalist.size(), so tapping it makes get throw; the
			// catch swallows it and nothing opens.
			intent.putExtra("details", datalist.get(position).toString());
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Cleared on every callback so only the latest position counts. Example: with 10 rows plus
		// the footer, totalItemCount is 11, and firstVisibleItem 3 with visibleItemCount 8 reaches
		// the bottom. The first such callback only shows the footer; a later one while it is
		// visible sets shouldRefresh.
		shouldRefresh = false;
		if (((firstVisibleItem + visibleItemCount) == totalItemCount) && hasMore == true) {
			if(loading.getVisibility() == View.GONE){
				loading.setVisibility(View.VISIBLE);
			} else {
				shouldRefresh = true;
			}
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads only when the list has come to rest at the bottom and no load is running.
		if((shouldRefresh && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)&& isRefreshing == false){
			isRefreshing = true;
			// Off until ListHandler reports back, so a reload cannot start under this page load.
			refresh.setEnabled(false);
			executorService.submit(new ListThread());
		}
	}
	
	class ListAdapter extends BaseAdapter {
		private List<JSONObject> list;
		private LayoutInflater inflater;	// 视图容器

		public ListAdapter(Context context, List<JSONObject> list) {
			this.list = list;
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return list.size();
		}
		public Object getItem(int position) {
			return list.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		/**
		 * A new row is inflated on every call and convertView is not reused; a parsing failure is
		 * printed and the row is returned with whatever text was already set.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ListViewHolder viewHolder = new ListViewHolder();
			JSONObject data = list.get(position);
			View view = inflater.inflate(R.layout.listitem, null);
			viewHolder.desc = (TextView) view.findViewById(R.id.item_desc);
			viewHolder.pubdate = (TextView) view.findViewById(R.id.item_pubdate);
	        if (data != null){
	        	try {
	        		if(infotype.equals("goods")){
	        			viewHolder.desc.setText(InfoParser.parseGood(data));
	        		} else if(infotype.equals("trucks")){
	        			viewHolder.desc.setText(InfoParser.parseTruck(data));
	        		}
		        	viewHolder.pubdate.setText(data.getString("pubdate"));
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();					
				}
	        }
	        return view;
		  }
	 }
	
	static class ListViewHolder {
		 private TextView desc;				// 描述
		 private TextView pubdate;			// 发布日期
	 } 
	
	class ListHandler extends Handler {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs on the UI thread for both outcomes, so the refresh button and the next scroll
			// load are freed even after an error.
			refresh.setEnabled(true);
			isRefreshing = false;
			switch (msg.what) {
			case UPDATE_LISTVIEW:
				// Appends rather than replaces; only the refresh button empties the list first.
				datalist.addAll((List<JSONObject>) msg.obj);
				adapter.notifyDataSetChanged();
				loading.setVisibility(View.GONE);
				break;
			case ERROR:	
				Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
				loading.setVisibility(View.GONE);
				break;
			}
		}
	}
	 
	/**
	 * Runs on a pool thread. It collects the rows; ListHandler appends them to datalist and
	 * notifies the adapter on the UI thread.
	 */
	class ListThread implements Runnable {
		@Override
		public void run() { 
			boolean code = true;
			String info = "";
			JSONArray array = null;
			JSONObject dataObj = null;
			List<JSONObject> rows = new ArrayList<JSONObject>();
			try {
				// Values are joined into the query as they are; last_id selects the page after the
				// previous one.
				String requrl = getResources().getString(R.string.app_baseurl) + "info_pages.php?"
				+ "&infotype=" + infotype
				+ "&fromprovince=" + fromprovince
				+ "&fromcity=" + fromcity
				+ "&toprovince=" + toprovince
				+ "&tocity=" + tocity
				+ "&last_id=" + last_id
				+ "&userid=" + userid;
				
				Log.d(TAG,requrl);
				MyHttpClient mhc = new MyHttpClient();
				mhc.CheckNetwork(mActivity);
				String result = mhc.getData(requrl,mActivity);
				// 只保留JSON部分
				result = result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1);
				dataObj = new JSONObject(result);
				array = dataObj.getJSONArray("infos");
				// 无结果时依次放宽目的城市、出发城市条件重新查询（只在第一页）
				if(array.length()==0&&last_id==-1&&tocity.equals("")==false){
					tocity = "";
					// Stays set because the retry replaces this load, and no message reaches
					// ListHandler until a request ends without retrying. Example: first page empty
					// with both cities set gives one retry without tocity, then one without
					// fromcity, and a third empty answer takes the no-result path.
					isRefreshing = true;
					executorService.submit(new ListThread());
					return;
				}
				else if(array.length()==0&&last_id==-1&&fromcity.equals("")==false){
					fromcity = "";
					isRefreshing = true;
					executorService.submit(new ListThread());
					return;
				}
				last_id = dataObj.getInt("last_id");
				// 判断是否有更多的数据
				if (array.length() < 10) {
					hasMore = false;
				}
				else {
					hasMore = true;
				}
				Log.d(TAG,array.toString());
				Log.d(TAG,result);
			} catch (Exception e) {
				code = false;
				info = "数据加载失败";
				Log.d(TAG,e.toString());
			}	
			// Any answer without rows, including a later page that comes back empty or a request
			// that failed before array was read, is sent as ERROR with the no-result text.
			if(array!=null&&array.length()>0){
				int length = array.length(); // 数据长度
				JSONObject tempinfo; // 临时item对象
				for (int i = 0; i < length; i++) {
					// optJSONObject gives null for an entry that is not an object; getView leaves
					// such rows unfilled.
					tempinfo = array.optJSONObject(i);
					rows.add(tempinfo);
				}
			}
			else{
				code = false;
				info = "抱歉，没有找到相关信息。";
			} 
			Message msg = handler.obtainMessage();
			if(code){
				msg.what = UPDATE_LISTVIEW;
			}
			else{
				msg.what = ERROR;
			}
			// Rows go out only while code is still true; otherwise the handler receives the info
			// text for its toast.
			msg.obj = code ? rows : info;
			handler.sendMessage(msg);
		}
	}

	@Override
	protected void onDestroy() {
		// The pool lives as long as the screen; a load already running still finishes.
		executorService.shutdown();
		super.onDestroy();
	}
}
