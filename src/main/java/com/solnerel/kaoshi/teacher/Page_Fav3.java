/*
 * Lists the current subject's favorited questions from the exam, zhenti and zhentimoni tables. A
 * background thread fills the favorites list, then a delayed handler message updates the count and
 * binds the list on the UI thread. Tapping a row opens Page_Topic in mode 7 at that row's
 * position. "Delete all" clears the fav flag row by row, and both back paths close the shared
 * database and finish. The class also carries static DES decryption and hex helpers.
 */
package com.solnerel.kaoshi.teacher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.data.Chapter;
import analytics.StatsTracker;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Page_Fav3 extends Activity {
	TextView classNameView;
	/**
	 * Opened in onCreate and shared by the loader thread, updateFav and the delete button.
	 * closeDatabase sets it to null.
	 */
	private SQLiteDatabase database = null;
	ListView listView;
	/**
	 * Filled by the loader thread before MSG_UPDATE is sent, then read on the UI thread by the
	 * handler and the delete button.
	 */
	List<Chapter> favorites;
	FavAdapter adapter = null;
	boolean loading = false;
	int classId;

	int count = 0;
	String title;
	String subtitle;
	
	/**
	 * Fixed initialization vector used by decryptDes.
	 */
	private static byte[] ivBytes = {1, 2, 3,4, 5, 6, 7, 8}; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_fav);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Bundle bundle = this.getIntent().getExtras();
		classId = bundle.getInt("id", 0);

		classNameView = (TextView) findViewById(R.id.class_name);
		Button btnDel = (Button) findViewById(R.id.delall);

		// Without a database the screen shows a toast and finishes before any list or button is
		// set up.
		database = AppConfig.openDatabase(this);
		if (database == null) {
			Toast.makeText(
					Page_Fav3.this,
					"数据出现故障，请尝试进入左侧菜单，点击“初始设置”进行数据恢复！",
					Toast.LENGTH_LONG).show();
			this.finish();
			return;
		}
		
		favorites = new ArrayList<Chapter>();
		new Thread(new Runnable() {
			public void run() {
				String[] tables = { "exam", "zhenti", "zhentimoni" };
				Cursor cursor = null;
				for (int j = 0; j < tables.length; j++) {
					try {
						// The subject id is bound as a string argument, and rows come in table
						// order, then by ascending id. That order is the position sent to
						// Page_Topic.
						cursor = database.rawQuery(
								"select * from " + tables[j]
										+ " where fav=1 and bankid=?" // 与 Page_Topic 模式7 相同：只列当前科目
										+ " order by id asc", new String[] { "" + AppConfig.kemuId });
						if (cursor.moveToFirst()) {
							do {
								Chapter info = new Chapter();

								info.setTitle(cursor.getString(cursor
										.getColumnIndex("question")));
								info.setId(cursor.getInt(cursor
										.getColumnIndex("id")));
								info.setTable(tables[j]);

								favorites.add(info);
							} while (cursor.moveToNext());
						}
					} catch (Exception e) {
					} finally {
						if (cursor != null) {
							try {
								cursor.close();
							} catch (Exception e) {
							}
						}
					}
				}

				// MSG_UPDATE is posted once, after all three tables, even if some queries failed.
				// A failing table is skipped and its rows are missing from the list.
				Message message = new Message();
				message.what = MSG_UPDATE;
				handler.sendMessageDelayed(message, 50);
			}
		}).start();


		// 返回
		ImageButton btnBack = (ImageButton) findViewById(R.id.ImageButton_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDatabase();
			}
		});

		btnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adapter == null) return; // 收藏仍在后台加载中
				// Each row is cleared in its own table by id, then the in-memory list is emptied
				// to match.
				for(int i=0;i<favorites.size();i++){
					updateFav(favorites.get(i).getTable(), 0, favorites.get(i).getId());
				}
				favorites.clear();
				adapter.notifyDataSetChanged();
				classNameView.setText("所有内容已经清空！");
			}
		});
	}
	
	/**
	 * Writes the fav column for a single id. Returns true when at least one row changed.
	 */
	public boolean updateFav(String tableName, int fav, int id) {
		ContentValues values = new ContentValues();
		values.put("fav", fav);
		return database.update(tableName, values, "id = " + id, null) > 0;
	}

	final int MSG_UPDATE = 0x106;
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_UPDATE) {
				classNameView.setText("共收藏" + favorites.size() + "题");
				listView = (ListView) findViewById(R.id.itemlist);
				// The adapter is created only once and wraps the same favorites list, so a later
				// clear shows through notifyDataSetChanged.
				if (adapter == null) {
					try {
						adapter = new FavAdapter(Page_Fav3.this, favorites);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent();
						intent.setClass(Page_Fav3.this, Page_Topic.class);
						Bundle bundle = new Bundle();
						// Mode 7 with "page" set to the tapped position opens the favorites in
						// Page_Topic at that question.
						bundle.putInt("mode", 7);
						bundle.putString("name", "收藏题目");
						bundle.putInt("page", position);
						intent.putExtras(bundle);
						startActivity(intent);
						overridePendingTransition(R.anim.popup_enter_right,
								R.anim.popup_exit_left);
					}
				});
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// Returning false leaves the key unconsumed. closeDatabase finishes the activity only
			// while the database is still open.
			closeDatabase();
		}
		return false;
	}

	/**
	 * Closes and nulls the database, then finishes. A second call does nothing.
	 */
	private void closeDatabase() {
		if (database != null) {
			database.close();
			database = null;
			this.finish();
		}
	}

	/**
	 * 解密（十六进制密文，DES/CBC）
	 * 
	 * @param datasource
	 *            String
	 * @param password
	 *            String
	 * @return String
	 */
	public static String decryptDes(String datasource, String password)
			throws Exception {
		// Takes hex ciphertext, decrypts it with DES/CBC/PKCS5Padding using the password's
		// default-charset bytes as key and ivBytes as IV, and decodes the result with the default
		// charset.
		byte[] bytes = fromHex(datasource);
		IvParameterSpec iv = new IvParameterSpec(ivBytes);
		SecretKeySpec keySpec = new SecretKeySpec(password.getBytes(), "DES");
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
		byte[] decrypted = cipher.doFinal(bytes);
		return new String(decrypted);
	}
	
	
	
    /**
     * Each byte becomes two lowercase hex digits. For example, -1 becomes "ff" and 10 is padded to
     * "0a".
     */
    public static String toHex(byte[] data)  
    {  
        StringBuffer sb = new StringBuffer();  
  
        for (int i = 0; i < data.length; i++)  
        {  
            String hex = Integer.toHexString(data[i] & 0xFF);  
            if (hex.length() == 1)  
            {  
                sb.append("0" + hex);  
            }  
            else  
            {  
                sb.append(hex);  
            }  
        }  
        return sb.toString();  
    }  
    public static byte[] fromHex(String hex)  
    {  
        // Odd-length input cannot form whole bytes, so null is returned.
        if(hex.length()%2 == 1){
        	return null;
        }
        
        byte[] bts = new byte[hex.length() / 2];  
  
        for (int i = 0; i < bts.length; i++)  
        {  
            // Each digit pair is parsed as 0x-prefixed hex and narrowed to a byte: "ff" parses to
            // 255 and becomes -1.
            bts[i] = Integer.decode("0x" + hex.substring(2 * i, 2 * i + 2)).byteValue();  
        }  

        return bts;  
    }  

	@Override
	public void onPause() {
		super.onPause();
		// onPause ends the tracking that onResume starts, under the same "Page_Fav3" page name.
		StatsTracker.onPageEnd("Page_Fav3");
		StatsTracker.onActivityPause(Page_Fav3.this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatsTracker.onPageStart("Page_Fav3");
		StatsTracker.onActivityResume(Page_Fav3.this);
	}

}
