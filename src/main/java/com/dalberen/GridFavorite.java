/*
 * Lists favorites saved locally in the infos table of userfav.db, filtered by the current type,
 * goods or trucks. getData reads each row's details JSON, newest _id first, into jsonsaver;
 * buildList formats each object into a row map in mylist; ListAdapter draws mylist. The two lists
 * stay parallel, so a row position also indexes jsonsaver, which is what the item click sends to
 * InfoDetails. Switching type or deleting a row clears both lists and reloads from the database.
 */
package com.dalberen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalberen.utils.InfoParser;
import com.dalberen.utils.SQLiteHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridFavorite extends Activity {
	/**
	 * Passed to SQLiteHelper each time a connection is opened, both to load and to delete.
	 */
	private static String DB_NAME="userfav.db" ;
	private static int   DB_VERSION =1;
	/**
	 * getData and buildList only append, so every reload clears mylist and replaces jsonsaver
	 * first.
	 */
	private ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
    private ListView myList = null;
    private ListAdapter listAdapter = null;
    private SQLiteHelper dbHelper = null;
	private 	SQLiteDatabase db = null;
	private Activity mActivity;
	/**
	 * Picks both the type filter of the query and which InfoParser method formats a row.
	 */
	private String infotype = "goods";
	private JSONArray jsonsaver = new JSONArray();
	private Cursor cursor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.mActivity = this;
		initUI();
	}
	
	private void initUI(){
		setContentView(R.layout.grid_favorite);		
		myList = (ListView) findViewById(R.id.datalist);
		listAdapter = new ListAdapter();
		myList.setAdapter(listAdapter);
		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	        {
	        	Intent intent=new Intent(GridFavorite.this,InfoDetails.class);
				try {
					intent.putExtra("infotype", infotype);
					// An out-of-range position makes getJSONObject throw, and the catch just logs
					// it.
					intent.putExtra("details", jsonsaver.getJSONObject(position).toString());
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}			
	        }
        });	

	    getData();

		
		Button categories = (Button) findViewById(R.id.categories);
        categories.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(mActivity)
                   .setTitle("选择信息类别")
                   .setIcon(android.R.drawable.ic_dialog_info)
                   .setItems(new String[]{"货源信息","车源信息"},new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                   	 String title="";
                   	 // which is the index in the dialog's item array: 0 for goods, 1 for trucks.
                   	 if(which==0){
                   		 infotype="goods";  
                   		 title = "货源信息";
                   	 }
                   	 else if(which==1){
                   		 infotype="trucks";
                   		 title = "车源信息";
                   	 }
                   	
                   	mylist.clear();
            		jsonsaver = new JSONArray();
                   	getData();
                   	
                   	TextView maintitle = (TextView) findViewById(R.id.maintitle);
                   	maintitle.setText(title);  
                     dialog.dismiss();
                   }}).
                   setNegativeButton("取消",null).show();
			}
		});
        
        Button backtoprev = (Button) findViewById(R.id.back);
		backtoprev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GridFavorite.this.finish();
			}
		});
	}
	
	private void getData() {
		try{
		  dbHelper  = new SQLiteHelper(this, DB_NAME, null, DB_VERSION);
		  db = dbHelper.getWritableDatabase();
		  // Only the details column is read, for rows whose type equals infotype, highest _id
		  // first.
		  cursor = db.query("infos",  //数据表
				                    new String[] { "details"},
				                    "type=?",  //条件字段
				                    new String[] {infotype},  //条件值
				                    null,  null,  //聚合和条件
				                    "_id DESC");   //排序
		  while(cursor.moveToNext()){
			  // A details string that is not valid JSON throws and ends the loop; objects read
			  // before it stay in jsonsaver.
			  jsonsaver.put(new JSONObject(cursor.getString(0)));
		    }
		  
		  Log.e(">>>>>>>ANYUNDEBUG",jsonsaver.toString());
		  
		if ( cursor != null) { cursor.close();  cursor = null;}
		  db.close();
		}catch(SQLException exp){  exp.printStackTrace(); }
		  catch (JSONException e) {
			  e.printStackTrace();
		}finally{
			// finally runs on success and after a caught exception alike, so the list is rebuilt
			// from whatever jsonsaver holds and the adapter is notified either way.
			buildList();
			listAdapter.notifyDataSetChanged();
		}
	  
	}
	
	private void buildList() {
		try {
	    	// A record missing aid or pubdate throws and stops the loop there; rows already added
	    	// stay and the error is only logged.
	    	for (int i = 0; i < jsonsaver.length(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				JSONObject json_data = jsonsaver.getJSONObject(i);
				
				// aid is kept as text here and parsed to int in getView for the delete button.
				map.put("id", json_data.getString("aid"));
				if(infotype.equals("goods")){
					map.put("desc", InfoParser.parseGood(json_data));
				}else if(infotype.equals("trucks")) {
					map.put("desc", InfoParser.parseTruck(json_data));
				}
				map.put("pubdate", json_data.getString("pubdate"));
				mylist.add(map);
	    	}
	    	
		} catch (JSONException e) {
			Log.e(">>>>>>>ANYUNDEBUG", "列表构建失败：" + e.toString());
		}	
	}
	
	private class ListAdapter extends BaseAdapter{
		public int getCount() { return mylist.size();}
		/**
		 * Returns the position, not the row map.
		 */
		public Object getItem(int position) { return position; }
		public long getItemId(int position) {return position; }
		public View getView(final int position, View view, ViewGroup parent) { 
        	   View row = getLayoutInflater().inflate(R.layout.listitem_fav, null);
        	   TextView item_desc = (TextView) row.findViewById(R.id.item_desc);
        	   item_desc.setText(mylist.get(position).get("desc"));
        	   TextView item_pubdate = (TextView) row.findViewById(R.id.item_pubdate);
        	   item_pubdate.setText(mylist.get(position).get("pubdate"));
        	   
        	   // 以信息的aid作为删除按钮的id，删除时据此定位记录
        	   Button item_delete = (Button) row.findViewById(R.id.item_delete);
        	   // aid must be an integer string, or parseInt throws from getView.
        	   item_delete.setId(Integer.parseInt(mylist.get(position).get("id")));
        	   item_delete.setOnClickListener(new OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					try {
  					      dbHelper  = new SQLiteHelper(GridFavorite.this, DB_NAME, null, DB_VERSION);
  					      db = dbHelper.getWritableDatabase();
  					      
  					      // The id turns back into text for the where clause, e.g. aid "42" gives
  					      // id 42 and deletes every row whose aid is 42.
  					      db.delete("infos", "aid = ?", new String[]{v.getId()+""});
  						  
  						  db.close();
  						  
  						  // Both lists are reloaded, as the type switch does, so a row position
  						  // still indexes jsonsaver.
  						  mylist.clear();
  						  jsonsaver = new JSONArray();
  						  getData();
  			
    					} catch (Exception e) {
    						e.printStackTrace();
    					}
    				}    				
    			 });      	   
        	   return row;  
        	}

	}
}
