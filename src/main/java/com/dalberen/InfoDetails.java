/*
 * Shows one listing, passed in as a JSON string extra, as a title/content list whose rows depend
 * on the "infotype" extra, and offers actions on it. When the listing's userid equals the stored
 * username, the contact button is hidden and the republish button is shown. Contact lookup and
 * republish each run one task on a background pool. The task stores the parsed reply in a field
 * (contactinfo or repubinfo) and then posts an empty message to its handler, which dismisses the
 * shared progress dialog and branches on the reply's "code". Other buttons open a route map or
 * save the listing into a local SQLite table keyed by aid.
 */
package com.dalberen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dalberen.utils.MyHttpClient;
import com.dalberen.utils.SQLiteHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoDetails extends Activity
{
	private static final String TAG = "InfoDetails";
	/**
	 * Each click builds a pool of this size but submits only one task to it.
	 */
	private static final int THREADPOOL_SIZE = 4;
	private SQLiteDatabase db;
	private static String DB_NAME = "userfav.db";
	private static int DB_VERSION = 1;
	private SQLiteHelper dbHelper;
	/**
	 * Selects the row builder in buildDetails: "goods", "trucks" or "lines". Any other value gives
	 * an empty list.
	 */
	private String infotype = "";
	private Activity mActivity;
	private Handler handler;
	private Handler repubhandler;
	/**
	 * Written on the worker thread by ContactThread and read by ContactHandler only after the
	 * worker has posted its message.
	 */
	private JSONObject contactinfo;
	private JSONObject repubinfo;
	private SharedPreferences preferences;
	private ExecutorService executorService = null;
	private String phonenum = "";
	private JSONObject details;
	private String userid = "";
	/**
	 * Shared by both background actions. Each handler dismisses whichever dialog was assigned
	 * last.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.info_details);
		mActivity = this;
		handler = new ContactHandler();
		repubhandler = new RepublishHandler();
		// The "account" preferences supply the username used for the ownership check and the
		// authkey that both worker threads send.
		preferences = getSharedPreferences("account", MODE_PRIVATE);
		userid = preferences.getString("username", "");
		try
		{
			Intent intent = getIntent();
			infotype = intent.getStringExtra("infotype");
			// If the "details" extra is not valid JSON, the exception is printed and buildDetails
			// is skipped.
			details = new JSONObject(intent.getStringExtra("details"));
			// buildDetails branches on infotype, so it must run after infotype and details are set.
			buildDetails();
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		// 获取UI元素
		Button backtoprev = (Button) findViewById(R.id.back);
		Button republish = (Button) findViewById(R.id.republish);
		Button getContact = (Button) findViewById(R.id.contacts);
		Button mapline = (Button) findViewById(R.id.mapline);
		Button addfav = (Button) findViewById(R.id.addfav);
		try
		{
			// If the listing has no "userid" key, the JSONException is printed and both buttons
			// keep their layout visibility.
			if (details.getString("userid").equals(userid))
			{
				getContact.setVisibility(View.INVISIBLE);
				republish.setVisibility(View.VISIBLE);
			}
		}
		catch (JSONException e2)
		{
			e2.printStackTrace();
		}
		backtoprev.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				InfoDetails.this.finish();
			}
		});
		republish.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				progressDialog = new ProgressDialog(mActivity);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setTitle("请稍等");
				progressDialog.setMessage("正在重发信息!");
				progressDialog.show();
				// Each click creates a new pool, submits one task to it and shuts it down, so its
				// thread ends once the task is done. The result comes back through repubhandler.
				executorService = Executors.newFixedThreadPool(THREADPOOL_SIZE);
				executorService.submit(new RepublishThread());
				executorService.shutdown();
			}
		});
		getContact.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				progressDialog = new ProgressDialog(mActivity);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setTitle("请稍等");
				progressDialog.setMessage("正在读取数据中!");
				progressDialog.show();
				executorService = Executors.newFixedThreadPool(THREADPOOL_SIZE);
				executorService.submit(new ContactThread());
				executorService.shutdown();
			}
		});
		// 查看地图
		mapline.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(InfoDetails.this, MapLine.class);
				try
				{
					String departure, arrival;
					// A province stands in only when the city is empty and the province is not.
					// For example, fromcity "" and fromprovince "A" give "A". Otherwise fromcity
					// is used, even when it is empty.
					departure = details.getString("fromcity").equals("")
							&& !details.getString("fromprovince").equals("") ? details
							.getString("fromprovince") : details.getString("fromcity");
					arrival = details.getString("tocity").equals("")
							&& !details.getString("toprovince").equals("") ? details
							.getString("toprovince") : details.getString("tocity");
					// Both names have the substring 辖区 replaced by 市 before they are handed to
					// MapLine.
					departure = departure.replace("辖区", "市");
					arrival = arrival.replace("辖区", "市");
					intent.putExtra("departure", departure);
					intent.putExtra("arrival", arrival);
					startActivity(intent);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		// 添加到收藏夹
		addfav.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				// The helper and database are opened on every click and closed again at the end of
				// this listener.
				dbHelper = new SQLiteHelper(InfoDetails.this, DB_NAME, null, DB_VERSION);
				db = dbHelper.getWritableDatabase();
				Cursor cursor = null;
				try
				{
					// Looks the listing up by aid, passed as a string, to see whether it is
					// already saved.
					cursor = db.query(
							"infos",
							new String[] { "_id" },
							"aid=?",
							new String[] { details.getString("aid") },
							null,
							null,
							null);
					// An aid that is already present is not inserted again, so a second click only
					// shows the already-saved toast.
					if (cursor.getCount() == 0)
					{
						try
						{
							// If getInt throws before setTransactionSuccessful, endTransaction in
							// the finally block rolls the insert back.
							db.beginTransaction();
							// Stores aid as an int together with the type and the full listing
							// JSON text.
							db.execSQL("insert into infos(aid, type, details) values(?,?,?)",
									new Object[]
									{
											details.getInt("aid"),
											infotype,
											details.toString()
									});
							db.setTransactionSuccessful();
							Toast.makeText(
									InfoDetails.this,
									"已添加到您的收藏夹",
									Toast.LENGTH_SHORT).show();
						}
						finally
						{
							db.endTransaction();
						}
					}
					else
					{
						Toast.makeText(
								InfoDetails.this,
								"该信息已收藏",
								Toast.LENGTH_SHORT).show();
					}
					if (cursor != null)
						cursor.close();
				}
				catch (JSONException e1)
				{
					e1.printStackTrace();
				}
				db.close();
			}
		});
	}
	/**
	 * Fills the details ListView. Each row map's "title" and "content" values are bound to
	 * R.id.title and R.id.content of the detailitem layout.
	 */
	private void buildDetails()
	{
		List<Map<String, String>> mydata = new ArrayList<Map<String, String>>();
		if (infotype.equals("goods"))
		{
			mydata = infoGood();
		}
		else if (infotype.equals("trucks"))
		{
			mydata = infoTruck();
		}
		else if (infotype.equals("lines"))
		{
			mydata = infoLine();
		}
		ListView myList = (ListView) findViewById(R.id.details);
		SimpleAdapter adapter = new SimpleAdapter(
				this,
				mydata,
				R.layout.detailitem,
				new String[] { "title", "content" },
				new int[] { R.id.title, R.id.content });
		myList.setAdapter(adapter);
	}
	/**
	 * 构建货源信息详细列表
	 * 
	 */
	private List<Map<String, String>> infoGood()
	{
		// Each place row joins province, city and county with no separator. If a key is missing,
		// getString throws, the exception is swallowed, and only the rows built so far are
		// returned.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> map;
		try
		{
			map = new HashMap<String, String>();
			map.put("title", "出发地：");
			map.put("content", details.getString("fromprovince")
					+ details.getString("fromcity")
					+ details.getString("fromcounty"));
			list.add(map);
			map = new HashMap<String, String>();
			map.put("title", "到达地：");
			map.put("content", details.getString("toprovince")
					+ details.getString("tocity")
					+ details.getString("tocounty"));
			list.add(map);
			map = new HashMap<String, String>();
			map.put("title", "货源情况：");
			map.put("content", details.getString("goodamount")
					+ details.getString("goodtype"));
			list.add(map);
			map = new HashMap<String, String>();
			map.put("title", "车辆要求：");
			// The truck row goes through convertTruckInfo, so a cartype of 不限 is replaced by 车.
			map.put("content", convertTruckInfo(details.getString("carlong"), details.getString("cartype")));
			list.add(map);
			map = new HashMap<String, String>();
			map.put("title", "运费：");
			String fee = details.getString("fee");
			// An empty fee is shown as 面议 instead of a blank cell.
			fee = (fee.equals("")) ? "面议" : fee;
			map.put("content", fee);
			list.add(map);
		}
		catch (Exception e)
		{
		}
		return list;
	}
	/**
	 * 构建车源详细信息的列表
	 * 
	 */
	private List<Map<String, String>> infoTruck()
	{
		Map<String, String> map;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try
		{
			map = new HashMap<String, String>();
			map.put("title", "车牌号：");
			map.put("content", details.getString("carnumber"));
			list.add(map);
			map = new HashMap<String, String>();
			map.put("title", "当前位置：");
			map.put("content", details.getString("fromprovince")
					+ details.getString("fromcity")
					+ details.getString("fromcounty"));
			list.add(map);
			map = new HashMap<String, String>();
			map.put("title", "期望流向：");
			map.put("content", details.getString("toprovince")
					+ details.getString("tocity")
					+ details.getString("tocounty"));
			list.add(map);
			map = new HashMap<String, String>();
			map.put("title", "车辆情况：");
			map.put("content", convertTruckInfo(details.getString("carlong"), details.getString("cartype")));
			list.add(map);
		}
		catch (Exception e)
		{
			// On a missing key, the error is logged and the partial list built so far is returned.
			Log.e(TAG, e.toString());
		}
		return list;
	}

	/**
	 * Joins length and type. For example, "9.6" with "不限" gives "9.6车", while "9.6" with "厢式"
	 * gives "9.6厢式".
	 */
	private String convertTruckInfo(String carlong, String cartype)
	{
		String returnstr;
		if (cartype.equals("不限"))
			returnstr = carlong + "车";
		else 
			returnstr = carlong + cartype;
		return returnstr;
	}

	/**
	 * 构建专线信息详细列表
	 * 
	 */
	private List<Map<String, String>> infoLine()
	{
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> map;
		try
		{
			map = new HashMap<String, String>();
			map.put("title", "标题：");
			map.put("content", details.getString("title"));
			list.add(map);
			map = new HashMap<String, String>();
			map.put("title", "始发地：");
			map.put("content", details.getString("fromprovince")
					+ details.getString("fromcity")
					+ details.getString("fromcounty"));
			list.add(map);
			map = new HashMap<String, String>();
			map.put("title", "目的地：");
			map.put("content", details.getString("toprovince")
					+ details.getString("tocity")
					+ details.getString("tocounty"));
			list.add(map);
			map = new HashMap<String, String>();
			map.put("title", "车辆要求：");
			// Unlike the goods and truck lists, this row joins carlong and cartype directly, so a
			// cartype of 不限 is shown as is.
			map.put("content", details.getString("carlong")
					+ details.getString("cartype"));
			list.add(map);
			map = new HashMap<String, String>();
			map.put("title", "发车时间：");
			map.put("content", details.getString("startime"));
			list.add(map);
			map = new HashMap<String, String>();
			map.put("title", "途径城市：");
			map.put("content", details.getString("course"));
			list.add(map);
			map = new HashMap<String, String>();
			map.put("title", "补充说明：");
			map.put("content", details.getString("mark"));
			list.add(map);
		}
		catch (Exception e)
		{
		}
		return list;
	}
	/**
	 * Created in onCreate, so it runs on the main thread. That is why it can dismiss the dialog
	 * and show UI for the worker.
	 */
	class ContactHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			progressDialog.dismiss();
			// If "code" cannot be read, code stays 0 and the success branch below runs. Codes not
			// listed in the switch only dismiss the dialog.
			int code = 0;
			try
			{
				code = contactinfo.getInt("code");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			switch (code)
			{
				// Free user out of views: the positive button starts an ACTION_CALL intent to the
				// number shown in the message.
				case -20:
					// 提示免费用户
					new AlertDialog.Builder(mActivity)
							.setTitle("系统提示")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage(
									"尊敬的用户您今天的3条查看权限已经用完，成为VIP可以让您享受全部功能，咨询电话：010-55501234")
							.setPositiveButton("拨打电话", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									// 点击确定按钮之后，拨打电话
									Intent intent = new Intent(Intent.ACTION_CALL, Uri
											.parse("tel:" + "010-55501234"));
									startActivity(intent);
								}
							})
							.setNegativeButton("取消", null)
							.show();

					break;
				case -11:
					// 提示不是VIP用户
					Toast.makeText(
							mActivity,
							"您必须升级后才能使用此功能！",
							Toast.LENGTH_SHORT).show();
					break;
				case -10:
					// 提示登录
					Intent intent = new Intent(InfoDetails.this, Login.class);
					startActivity(intent);
					break;
				case 0:
					String contact_name = "";
					String contact_phone = "";
					try
					{
						// Only the first element of "infos" is used. Its "linkman" and "phone"
						// fill the dialog.
						JSONArray infos = contactinfo.getJSONArray("infos");
						JSONObject info = infos.getJSONObject(0);
						Log.e(TAG, info.toString());
						contact_name = info.getString("linkman");
						contact_phone = info.getString("phone");
						// phonenum is kept as a field, so if a later read fails it still holds the
						// previous value, or "" at first.
						phonenum = contact_phone;
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					// The phone field may hold several numbers separated by commas, and at most
					// the first two are listed. For example, "111,222,333" gives the items [name,
					// "111 (点击拨打)", "222 (点击拨打)"]. An empty phonenum splits into one empty
					// element, so two items are still shown.
					final String phone_numbers[] = phonenum.split(",");
					String[] contact_info = null;
					if (phone_numbers.length > 1)
					{
						contact_info = new String[] { contact_name,
								phone_numbers[0] + " (点击拨打)",
								phone_numbers[1] + " (点击拨打)" };
					}
					else
					{
						contact_info = new String[] { contact_name, phone_numbers[0] + " (点击拨打)" };
					}
					new AlertDialog.Builder(mActivity)
							.setTitle("联系方式")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setItems(contact_info, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// Item 0 is the contact name, so item which maps to
									// phone_numbers[which - 1]. For example, tapping item 2 dials
									// phone_numbers[1], and tapping the name does nothing.
									if (which > 0)
									{
										// 点击号码之后，拨打电话
										Intent intent = new Intent(Intent.ACTION_CALL, Uri
												.parse("tel:" + phone_numbers[which - 1]));
										startActivity(intent);
									}
								}
							})
							.setNegativeButton("取消", null)
							.show();
					break;
			}
		}
	}
	class ContactThread implements Runnable
	{
		public void run()
		{
			try
			{
				// The authkey is URL-encoded as UTF-8 before it goes into the query string. The
				// aid is appended as read from the listing.
				String authkey = URLEncoder.encode(preferences.getString("authkey", ""), "utf-8");
				String requrl = getResources().getString(R.string.app_baseurl)
						+ "info_details.php?action=getcontact" + "&authkey=" + authkey + "&aid="
						+ details.getString("aid");
				MyHttpClient mhc = new MyHttpClient();
				mhc.CheckNetwork(mActivity);
				String result = mhc.getData(requrl, mActivity);
				// 截取返回内容中的JSON部分
				result = result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1);
				Log.e(TAG, result);
				contactinfo = new JSONObject(result);
			}
			catch (Exception e)
			{
				Log.e(TAG, e.toString());
				// A failed request is handled as an error reply, never as an earlier one.
				contactinfo = MyHttpClient.failure("数据加载失败");
			}
			// The message carries no data. The handler reads contactinfo, which is assigned before
			// sendMessage.
			Message msg = handler.obtainMessage();
			handler.sendMessage(msg);
		}
	}
	/**
	 * Runs on the main thread like ContactHandler and reads repubinfo, which RepublishThread fills
	 * in before posting.
	 */
	class RepublishHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			progressDialog.dismiss();
			int code = 0;
			// Stays "" if the reply has no "msg". In that case codes -11 and -1 show an empty
			// toast.
			String callback = "";
			try
			{
				// As with contacts, an unreadable code stays 0 and reports success.
				code = repubinfo.getInt("code");
				callback = repubinfo.getString("msg");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			switch (code)
			{
				case -11:
					Toast.makeText(
							mActivity,
							callback,
							Toast.LENGTH_SHORT).show();
					break;
				// Unlike the contact flow, a toast is shown before the login screen opens.
				case -10:
					// 提示登录
					Toast.makeText(
							mActivity,
							"登录后才可进行此操作！",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(InfoDetails.this, Login.class);
					startActivity(intent);
					break;
				case -1:
					Toast.makeText(
							mActivity,
							callback,
							Toast.LENGTH_SHORT).show();
					break;
				case 0:
					Toast.makeText(
							mActivity,
							"信息重发成功！",
							Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}
	class RepublishThread implements Runnable
	{
		public void run()
		{
			try
			{
				String authkey = URLEncoder.encode(preferences.getString("authkey", ""), "utf-8");
				// The server is asked to republish the listing whose aid is sent as oldid, with
				// the encoded authkey.
				String requrl = getResources().getString(R.string.app_baseurl)
						+ "republish.php?authkey=" + authkey + "&oldid="
						+ details.getString("aid");
				MyHttpClient mhc = new MyHttpClient();
				mhc.CheckNetwork(mActivity);
				String result = mhc.getData(requrl, mActivity);
				// 截取返回内容中的JSON部分
				result = result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1);
				repubinfo = new JSONObject(result);
			}
			catch (Exception e)
			{
				Log.e(TAG, e.toString());
				// A failed request is handled as an error reply, never as an earlier one.
				repubinfo = MyHttpClient.failure("信息重发失败，请检查网络");
			}
			// The empty message only signals completion. The handler takes the result from
			// repubinfo.
			Message msg = repubhandler.obtainMessage();
			repubhandler.sendMessage(msg);
		}
	}
}
