/*
 * Lists the customer records kept as files in the basic-info directory on external storage, and
 * lets the user either open a record or delete it. onCreate reads the "isDelable" extra to choose
 * the mode, loads the stored default ID and wires the two top buttons, then calls
 * checkPermissionsAndLoad. Once the storage permissions are reported, its callback parses every
 * file into items and passes them to populateList. Switching mode, deleting or cancelling never
 * edits the list in place: each one restarts this activity with a fresh "isDelable" extra and
 * finishes the current instance, so the list is always rebuilt from disk.
 */
package com.cytarel.BasicSetting;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.permission.FeaturePermissionRequest;
import com.cytarel.common.BaseDetailActivity;
import com.cytarel.common.widget.RadiusCornerListView;
import com.cytarel.common.widget.StripedAdapter;
import com.cytarel.main.R;
import com.cytarel.utils.AppFileStore;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class Basic_InfoOneActivity extends BaseDetailActivity {
	private static final String logTag = "com.cytarel.BasicSetting.Basic_InfoOneActivity";
	private Context context;
	private LinearLayout mainLayout;
	/**
	 * fieldNames and viewIds are parallel arrays: the adapter shows the value under fieldNames[i]
	 * of each row map in the view viewIds[i], so both must keep the same length and order.
	 */
	private String[] fieldNames = new String[] {  "CusName", "CusBir", "CusDef" };
	private int[] viewIds = new int[] {R.id.text_CusName, R.id.text_CusBir, R.id.text_CusDef };
	/**
	 * Set from the intent in onCreate; it chooses both the row layout and what a row tap does.
	 */
	private Boolean deletable = true;
	final int MODE_VIEW = 0;
	final int MODE_EDIT = 1;
	private SharedPreferences preferences;
	private FeaturePermissionRequest permissionHelper;
	private StripedAdapter adapter;
	private List<Map<String, String>> items;
	/**
	 * Loaded from preferences in onCreate before any load, so that the loader can mark the row
	 * whose CusID matches it.
	 */
	String defaultId = "";

	/**
	 * Builds a new list view and appends it to mainLayout. The click listener captures data and
	 * indexes it by position, so data must be the same list the adapter shows.
	 */
	private void populateList(final List<? extends Map<String, ?>> data) {
		adapter = deletable
				? new StripedAdapter(this, data, R.layout.basic_info1_item_del, fieldNames, viewIds)
				: new StripedAdapter(this, data, R.layout.basic_info1_item_edit, fieldNames, viewIds)
				;
		RadiusCornerListView listView = new RadiusCornerListView(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				// CusID comes from the record's JSON content, while CusDef is added by the loader;
				// "CusDef" is non-empty only on the default record.
				final String name = data.get(position).get("CusName").toString();
				final String cusId = data.get(position).get("CusID").toString();
				final String def = data.get(position).get("CusDef").toString();

				if (deletable) {
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle("貼心提醒");
					alert.setMessage("您確定要將:" + name + "該筆資料刪除嗎?")
						.setPositiveButton("確定刪除", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							//GA
					        trackEvent("資料設定","車主資料設定_儲存","Settings_Owner_List_More_Save");
							// The file to delete is located by its CusID, so this only finds the
							// record when the file is named after that CusID; the result of delete
							// is ignored.
							File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.system_basic), cusId);
							file.delete();
							// Only deleting the default record moves the default to another
							// record.
							if(!def.equals("")){
								File[] listOfFiles= new File(Environment.getExternalStorageDirectory() + getString(R.string.system_basic)).listFiles();
								// Picks the most recently modified remaining file as the new
								// default. For example, files modified at 1000 and 2000 give the
								// name of the second. On equal times the first file listed wins
								// because the test is strict; if only directories remain, latestId
								// stays empty.
								if (listOfFiles.length != 0) {
									//有檔案判斷最新的檔案
									String latestId = "";
									long preTime = 0L;
								    for(File rfile:listOfFiles){
								        if (rfile.isFile()) {
								        	if(rfile.lastModified()>preTime){
								        		preTime = rfile.lastModified();
								        		latestId = rfile.getName();
								        	}
								        }
								    }
							        // commit writes synchronously, so the restarted activity
							        // already reads the new default ID.
							        preferences.edit().putString("defaultID", latestId).commit();
								} else {
									//沒有檔案清空預設值
							        preferences.edit().putString("defaultID", "").commit();
								}
							}
							// Restarts in the same delete mode so that the list is re-read without
							// the removed file.
							Intent intent = new Intent();
							intent.putExtra("isDelable",deletable);
							intent.setClass(context, Basic_InfoOneActivity.class);
							startActivity(intent);
							finish();
							Toast.makeText(context, "刪除成功",Toast.LENGTH_SHORT).show();
						}
					}).setNegativeButton("取消刪除", new DialogInterface.OnClickListener() {
						// Cancelling also restarts in the same mode, dropping this instance.
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							Intent intent = new Intent();
							intent.putExtra("isDelable",deletable);
							intent.setClass(context, Basic_InfoOneActivity.class);
							startActivity(intent);
							finish();
						}
					});
					AlertDialog alertDialog = alert.create();
					alertDialog.show();
				} else {
					//GA
			        trackEvent("資料設定","車主資料列表_(>)按鈕看明細","Settings_Owner_List_More");
					@SuppressWarnings("rawtypes")
					Map map = data.get(position);
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("CusID", map.get("CusID").toString());
					// isAddable false, with the CusID, tells the detail screen to open an existing
					// record rather than a new one.
					bundle.putBoolean("isAddable", false);
					bundle.putString("sourcePage", "second");
					intent.putExtras(bundle);
					intent.setClass(Basic_InfoOneActivity.this, Basic_InfoTwoActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
		mainLayout.addView(listView);
	}

	/**
	 * The helper is created only on the first call; later calls reuse it and only start request
	 * code 0 again, which onRequestPermissionsResult routes back to the helper.
	 */
	private void checkPermissionsAndLoad() {
		if (permissionHelper == null) {
			// ready to prepare for the permission request
			final ArrayList<String> permissions = new ArrayList<String>();
			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

			// cerate an sub-object to handle the permission request ready to start.
			permissionHelper = new FeaturePermissionRequest(this, false,
				new FeaturePermissionRequest.FeatureCallback() {
					@Override
					public void onResult(FeaturePermissionRequest request,
										 int requestCode,
										 ArrayList<String> needPermissions,
										 ArrayList<String> neverAskMasks) {
						// Loading proceeds only when needPermissions holds exactly the two
						// requested permissions, in any order; any other set is handled as a
						// refusal and closes the screen.
						if (new HashSet<String>(permissions).equals(new HashSet<String>(needPermissions))) {
							// Creates the app directories first so that the listing below has a
							// directory to read.
							AppFileStore.createAppDirectories();
							File[] listOfFiles= new File(Environment.getExternalStorageDirectory() + getString(R.string.system_basic)).listFiles();
							List<String> fileNames = new ArrayList<String>();
							// listFiles returns null when the directory is missing or unreadable;
							// that case is treated like an empty directory.
							if (listOfFiles != null && listOfFiles.length != 0) {
								for (File file : listOfFiles) {
									if (file.isFile()) {
										fileNames.add(file.getName());
								    }
								}
							}

							// items is replaced on every load, so a repeated load never shows
							// duplicate rows.
							items = new ArrayList<Map<String, String>>();
			                if (fileNames.size() >0) {
			                	for (int i =0; i <fileNames.size(); i++) {
									File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.system_basic), fileNames.get(i));
					                try {
					                	Map<String, String> jsonInfo = AppFileStore.readJsonFile(file);
					                	// Example: with defaultId "A1", the record whose CusID is
					                	// "A1" gets the "(預設)" marker and every other record gets
					                	// an empty string.
					                	jsonInfo.put("CusDef", jsonInfo.get("CusID").toString().equals(defaultId) ? "(預設)" : "");
					                	items.add(jsonInfo);
					                } catch (FileNotFoundException e) {
					                    e.printStackTrace();
					                }
								}

								if (!items.isEmpty()) {
									populateList(items);
								} else {
									Toast.makeText(Basic_InfoOneActivity.this,"目前無基本資料紀錄！",Toast.LENGTH_SHORT).show();
								}

			                } else {
								Toast.makeText(Basic_InfoOneActivity.this,"尚未建立任何基本資料紀錄！",Toast.LENGTH_SHORT).show();
			                }
						} else {
							Toast.makeText(Basic_InfoOneActivity.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
							Basic_InfoOneActivity.this.finish();
						}
					}

					@Override
					public void onCanceled(FeaturePermissionRequest request, int requestCode) {
						// A cancelled request is treated like a refusal: the user is warned and
						// the screen closes.
						Log.w(logTag,"Get External Storage Directory Request feature permissions request is canceled by user!");
						Toast.makeText(Basic_InfoOneActivity.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
						Basic_InfoOneActivity.this.finish();
					}
					@Override
					public void onRationaleNeeded(FeaturePermissionRequest request, int requestCode, String[] permissions) {
					}
				});

			// add the special permission to the prepared object
			for (String permission : permissions) {
				permissionHelper.addPermission(permission);
			}
		}

		// ready to start custom permission request
		permissionHelper.startRequest(0);
	}

	/**
	 * Only request code 0, the one passed to startRequest, is forwarded; other codes are ignored
	 * here.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 0:
				permissionHelper.handleResult(requestCode, permissions, grantResults);
				break;
		}
	}
	@Override
	public String getScreenName() {
		return null;
	}
	/**
	 * Uses the context field, which onCreate sets before the first call; events are sent with a
	 * null value and skipped when no tracker instance is returned.
	 */
	public void trackEvent(String category, String action,String label){
		Tracker t = EasyTracker.getInstance(context);
		if (t != null) {
	        t.send(MapBuilder.createEvent(category, action, /* label= */ label,/* value= */ null).build());
	    }
	}
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(Basic_InfoOneActivity.this, BasicSettingActivity.class);
		startActivity(intent);
		finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.listlayout);

		setTitle("車主資料列表");
		// Defaults to false, so a launch without the extra opens in view mode.
		deletable = getIntent().getBooleanExtra("isDelable", false);
		mainLayout = ((LinearLayout)findViewById(R.id.main_layout));
		mainLayout.setPadding(10, 10, 10, 10);
		mainLayout.setBackgroundResource(R.drawable.l2_10_bg);

		//預設ID
		preferences = getPreferences(MODE_PRIVATE);
		// Must run before checkPermissionsAndLoad, because the loader compares each record against
		// defaultId.
		preferences = getSharedPreferences("cathayins_b2c_Preference", MODE_PRIVATE);
		defaultId = preferences.getString("defaultID", "");

        //GA
        trackEvent("資料設定","車主資料列表_檢視頁面","Settings_Owner_List");

		// top button

		setButtonAction(getString(R.string.go_back), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Basic_InfoOneActivity.this, BasicSettingActivity.class);
				startActivity(intent);
				finish();
			}
		});

		View.OnClickListener action;
		String caption;
		// The second button toggles the mode by restarting with the opposite "isDelable" value:
		// "complete" returns to view mode and "edit" enters delete mode.
		if (deletable) {
			// GO EDIT MODE
			caption = getString(R.string.go_complete);
	        action = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("isDelable",false);
					intent.setClass(context, Basic_InfoOneActivity.class);
					startActivity(intent);
					finish();
				}
			};
		} else {
			// GO DELETE MODE
			caption = getString(R.string.go_edit);
			action = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        //GA
			        trackEvent("資料設定","車主資料設定_檢視頁面","Settings_Owner_List_More_View");
					Intent intent = new Intent();
					intent.putExtra("isDelable",true);
					intent.setClass(context, Basic_InfoOneActivity.class);
					startActivity(intent);
					finish();
				}
			} ;
		}
		setSecondButtonAction(caption, action);

		// Runs last, once the layout, mode and default ID are ready, because the load callback
		// builds the list into mainLayout.
		checkPermissionsAndLoad();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item IDs 0 and 1 are the cases handled in onOptionsItemSelected.
		menu.add(0, 0, 0, "刪除").setIcon(R.drawable.close);
		menu.add(0, 1, 0, "新增").setIcon(R.drawable.l2_10_1_btn_01_normal);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (item.getItemId()) {
		//刪除
		case 0:
			// Menu item 0 enters delete mode through the same restart as the edit button.
			intent.putExtra("isDelable",true);
			intent.setClass(context, Basic_InfoOneActivity.class);
			startActivity(intent);
			finish();
			break;
		//新增
		case 1:
			// Menu item 1 opens the detail screen with isAddable true and no CusID, for a new
			// record.
			bundle.putBoolean("isAddable", true);//是否可以新增
			bundle.putString("sourcePage", "second");
			intent.putExtras(bundle);
			intent.setClass(Basic_InfoOneActivity.this, Basic_InfoTwoActivity.class);
			startActivity(intent);
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}



}
