/*
 * Lists the cars stored on external storage, one directory per car holding a JSON record named
 * like its directory, and marks the default car. onCreate reads isDelable from the intent and
 * defaultCar from shared preferences, sets up the two buttons, then calls loadCarList. loadCarList
 * asks for the storage permissions and reads the records only after both are granted, then hands
 * them to buildCarList. In delete mode, tapping a row offers to remove that car's directory;
 * otherwise it opens Car_InfoTwoActivity for that car. Switching modes, deleting and cancelling
 * all restart this activity with an isDelable extra and finish the current one, so the list is
 * always rebuilt from disk.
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
import android.support.v4.util.ArraySet;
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
import java.util.List;
import java.util.Map;

public class Car_InfoOneActivity extends BaseDetailActivity {
	private static final String TAG = Car_InfoOneActivity.class.getName();
	private Context context;
	/**
	 * The initializer is overwritten in onCreate by the intent extra, which defaults to false. It
	 * chooses both the row layout and what a tap on a row does.
	 */
	private Boolean isDelable = true;
	private LinearLayout listLayout;
	private List<Map<String, String>> carList;
	private StripedAdapter adapter;
	private SharedPreferences prefs;
	private FeaturePermissionRequest permissionRequester;
	/**
	 * keys and viewIds are parallel: the value under keys[i] in each record is shown in the view
	 * viewIds[i].
	 */
	private String[] keys = { "CarNum", "CarDef" };
	private int[] viewIds = { R.id.text_CarNum, R.id.text_CarDef };

	final int MODE_VIEW = 0;
	final int MODE_EDIT = 1;

	/**
	 * CarNum of the default car, read from preferences in onCreate before loadCarList uses it. It
	 * is empty when none is stored.
	 */
	String defaultCar = "";

	/**
	 * Wraps cars in a list view and appends it to listLayout. Every map must hold CarNum and
	 * CarDef, because the click handler calls toString on both.
	 */
	private void buildCarList(final List<? extends Map<String, ?>> cars) {
		adapter = isDelable ? new StripedAdapter(context, cars,
				R.layout.car_info1_item_del, keys, viewIds)
				: new StripedAdapter(context, cars, R.layout.car_info1_item_edit,
						keys, viewIds);

		RadiusCornerListView listview = new RadiusCornerListView(Car_InfoOneActivity.this);

		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// position indexes cars directly because the adapter was built from this same
				// list.
				final String carNum = cars.get(position).get("CarNum").toString();
				// loadCarList always sets CarDef, so carDef is either "(預設)" or empty.
				final String carDef = cars.get(position).get("CarDef").toString();
				if(isDelable) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("貼心提醒")
						   .setMessage("您確定要將:" + carNum + "該筆資料刪除嗎?")
						   .setPositiveButton("確定刪除", new DialogInterface.OnClickListener()
	                    {
							public void onClick(DialogInterface dialog, int which)
			                {
								trackEvent("資料設定", "車籍資料設定_儲存\t", "Settings_Vehicel_List_More_Save");
								// The path is the external storage root, then the system_car
								// string, then "/" and carNum, the same layout loadCarList reads.
								// Only plain files directly inside are removed before the
								// directory itself, because File.delete does not remove a
								// directory that still has entries.
								File carDelDir = new File(Environment.getExternalStorageDirectory() + getString(R.string.system_car) + "/" + carNum);
								if(carDelDir.isDirectory()) {
									File list[] = carDelDir.listFiles();
									for(File fic : list) {
										if(fic.isFile())
											fic.delete();
									}
									carDelDir.delete();
								}

								// 刪除的是預設車輛時，改以最近修改的車籍資料為預設
								if(!carDef.equals("")) {
									// If no other car directory remains, newDefaultCar stays empty and
									// the stored default is cleared.
									String newDefaultCar = "";
									// Starting at 0 lets any directory with a positive
									// lastModified win. Because the test uses strict >, the first
									// directory listed keeps a tie. For example, directories
									// modified at 100 and 250 make the one at 250 the new default.
									long newestTime = 0;
									File carRoot = new File(Environment.getExternalStorageDirectory() + getString(R.string.system_car));
									File carDirs[] = carRoot.listFiles();
									if(carDirs.length != 0) {
										for(File fic : carDirs) {
											// "temp" is skipped here just as loadCarList skips it,
											// so it can never become the default.
											if(fic.isDirectory() && !fic.getName().equals("temp")) {
												if(fic.lastModified() > newestTime) {
													newDefaultCar = fic.getName();
													newestTime = fic.lastModified();
												}
											}
										}
										// commit writes synchronously, so the restarted activity's
										// onCreate reads the new default.
										prefs.edit().putString("defaultCar", newDefaultCar).commit();
									} else {
										prefs.edit().putString("defaultCar", newDefaultCar).commit();
									}
								}

								// Restarting in the same mode rebuilds the list from disk instead
								// of editing the adapter in place.
								Intent it = new Intent();
								it.putExtra("isDelable", isDelable);
								it.setClass(context, Car_InfoOneActivity.class);
								startActivity(it);
								finish();

								Toast.makeText(context, "刪除成功", Toast.LENGTH_SHORT).show();
			                }
			            })
	                    .setNegativeButton("取消刪除", new DialogInterface.OnClickListener()
	                    {
	                        public void onClick(DialogInterface dialog, int which)
	                        {
	                        	// Cancelling also restarts the activity in the same mode, the same
	                        	// way a delete does.
	                        	dialog.cancel();
	                        	Intent it = new Intent();
								it.putExtra("isDelable", isDelable);
								it.setClass(context, Car_InfoOneActivity.class);
								startActivity(it);
								finish();
	                        }
	                    });
						AlertDialog alertDlg = builder.create();
						alertDlg.show();
				} else {
					trackEvent("資料設定", "車籍資料列表_(>)按鈕看明細", "Settings_Vehicel_List_More");
					// Only CarNum is passed on. isAddable false and sourcePage "second" go with it
					// to Car_InfoTwoActivity.
					Map<String, ?> tmpCar = cars.get(position);
					Intent it = new Intent();
					Bundle bd = new Bundle();
					bd.putString("CarNum", tmpCar.get("CarNum").toString());
					bd.putBoolean("isAddable", false);
					bd.putString("sourcePage", "second");
					it.putExtras(bd);
					it.setClass(Car_InfoOneActivity.this, Car_InfoTwoActivity.class);
					startActivity(it);
					finish();
				}
			}
		});

		listLayout.addView(listview);
	}

	/**
	 * Creates the requester and its callback once, then starts a request with code 0 on every
	 * call. The records are read only inside onResult, after the user has answered.
	 */
	private void loadCarList() {
		if (null == permissionRequester) {
			final ArrayList<String> requestPermissions = new ArrayList<String>();
			requestPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			requestPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

			permissionRequester = new FeaturePermissionRequest(this, false,
					new FeaturePermissionRequest.FeatureCallback() {
				@Override
				public void onCanceled(FeaturePermissionRequest ptr,
						int featureId) {
					// 使用者取消權限要求
					Log.w(TAG,"Get External Storage Directory Request feature permissions request is canceled by user!");
					Toast.makeText(Car_InfoOneActivity.this,"因您拒絕授予必需取得之權限，故無法使用本功能。",Toast.LENGTH_LONG).show();
					finish();
				}

				/**
				 * 權限要求的結果
				 * @param ptr FeaturePermissionRequest 的 instance
				 * @param featureId
				 * @param granted
				 *            使用者同意授予的名單
				 * @param denied
				 *            使用者拒絕授予的名單
				 */
				@Override
				public void onResult(FeaturePermissionRequest ptr,
						int featureId, ArrayList<String> granted,
						ArrayList<String> denied) {
					// Comparing as sets ignores order, so both permissions must be in granted.
					// Anything less shows the refusal toast and closes the screen.
					if (new ArraySet<String>(requestPermissions).equals(new ArraySet<String>(granted))) {
						AppFileStore.createAppDirectories();
						File appRoot = new File(Environment.getExternalStorageDirectory() + getString(R.string.system_car));
						File list[] = appRoot.listFiles();
						List<String> fileList = new ArrayList<String>();
						// list is null when the car root cannot be listed. In that case fileList
						// stays empty and the "no records created" toast is shown.
						if(list != null && list.length != 0) {
							for (File f : list) {
								if(f.isDirectory() && !f.getName().equals("temp"))
									fileList.add(f.getName());
							}
						}
						carList = new ArrayList<Map<String, String>>();
						if (fileList.size() > 0) {
							for (int i = 0; i < fileList.size(); i++) {
								// Each record lives at <root>/<name>/<name>. For example,
								// directory ABC-1234 holds the file ABC-1234.
								File recordFile = new File(Environment.getExternalStorageDirectory() + getString(R.string.system_car) + "/" + fileList.get(i),  fileList.get(i));
								try {
									Map<String, String> carRecord = AppFileStore.readJsonFile(recordFile);
									// Marks the record "(預設)" when its CarNum equals defaultCar.
									// Every record gets a CarDef value, which buildCarList's click
									// handler relies on.
									carRecord.put("CarDef", carRecord.get("CarNum").toString().equals(defaultCar) ? "(預設)" : "");
									carList.add(carRecord);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
							}
							if (!carList.isEmpty()) {
								buildCarList(carList);
							} else {
								Toast.makeText(Car_InfoOneActivity.this, "目前無車籍資料紀錄！", Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(Car_InfoOneActivity.this, "尚未建立任何車籍資料紀錄！", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(Car_InfoOneActivity.this,"因您拒絕授予必需取得之權限，故無法使用本功能。",Toast.LENGTH_LONG).show();
						finish();
					}
				}

				@Override
				public void onRationaleNeeded(FeaturePermissionRequest ptr,
						int featureId, String[] requestPermissions) {
					// No rationale is shown; the callback returns without doing anything.
					return;
				}
			});

			for (String requestPermission : requestPermissions) {
				permissionRequester.addPermission(requestPermission);
			}
		}
		permissionRequester.startRequest(0);
	}

	@Override
	public String getScreenName() {
		return null;
	}
	
	/**
	 * 透過 Google Analytics 回報事件
	 * 
	 * @param category 事件類別
	 * @param action 事件動作
	 * @param label 事件標籤
	 */
	public void trackEvent(String category, String action, String label) {
		// Sends nothing when no tracker is available.
		Tracker tracker = EasyTracker.getInstance(context);
		if (null != tracker) {
			tracker.send(MapBuilder.createEvent(category, action, label, null).build());
		}
	}

	@Override
	public void onBackPressed() {
        // Back always goes to BasicSettingActivity instead of the previous screen, and finish
        // drops this one from the stack.
        Intent it = new Intent();
		it.setClass(this, BasicSettingActivity.class);
		startActivity(it);
		finish();
   }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.listlayout);
		setTitle("車籍資料列表");
		// With no extra the screen opens in view mode.
		isDelable = getIntent().getBooleanExtra("isDelable", false);

		listLayout = (LinearLayout) this.findViewById(R.id.main_layout);
		/** 設定外距10 */
		listLayout.setPadding(10, 10, 10, 10);

		/** 設定背景 */
		listLayout.setBackgroundResource(R.drawable.l2_10_bg);

		prefs = getPreferences(MODE_PRIVATE);
		// This named file replaces the assignment above. The delete handler writes defaultCar
		// through this same object.
		prefs = getSharedPreferences("cathayins_b2c_Preference", MODE_PRIVATE);
		defaultCar = prefs.getString("defaultCar", "");

		trackEvent("資料設定", "車籍資料列表_檢視頁面", "Settings_Vehicel_List");

		// 點按 '返回' 按鈕，回基本設定畫面
		setButtonAction(getString(R.string.go_back), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.setClass(Car_InfoOneActivity.this, BasicSettingActivity.class);
				startActivity(it);
				finish();
			}
		});

		// 依刪除模式設定第二個按鈕 ('完成' 或 '編輯')
		if(isDelable) {
			setSecondButtonAction(getString(R.string.go_complete), new View.OnClickListener() { // 點按 '完成' 鈕
				@Override
				public void onClick(View v) {
					Intent it = new Intent();
					it.putExtra("isDelable", false);
					it.setClass(context, Car_InfoOneActivity.class);
					startActivity(it);
					finish();
			   }});
		} else {
			setSecondButtonAction(getString(R.string.go_edit), new View.OnClickListener() { // 點按 '編輯' 鈕
				@Override
				public void onClick(View v) {
					trackEvent("資料設定", "車籍資料設定_檢視頁面", "Settings_Vehicel_List_More_View");
					Intent it = new Intent();
					it.putExtra("isDelable", true);
					it.setClass(context, Car_InfoOneActivity.class);
					startActivity(it);
					finish();
			   }});
		}

		// Loading finishes later, in the permission callback, not before onCreate returns.
		loadCarList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/** 新增menu item 並設定顯示文字 */
		menu.add(Menu.NONE, 0, Menu.NONE, "刪除").setIcon(
				R.drawable.close);
		// Item ids 0 and 1 are the cases handled in onOptionsItemSelected.
		menu.add(Menu.NONE, 1, Menu.NONE, "新增").setIcon(
				R.drawable.l2_10_1_btn_01_normal);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent it = new Intent();
		Bundle bd = new Bundle();
		// Id 0 restarts this screen in delete mode. Id 1 opens Car_InfoTwoActivity to add a car,
		// with isAddable true.
		switch (item.getItemId()) {
		case 0:
			it.putExtra("isDelable", true);
			it.setClass(context, Car_InfoOneActivity.class);
			startActivity(it);
			finish();
			break;
		case 1:
			bd.putBoolean("isAddable", true);
			bd.putString("sourcePage", "second");
			it.putExtras(bd);
			it.setClass(Car_InfoOneActivity.this, Car_InfoTwoActivity.class);
			startActivity(it);
			finish();
			break;
		default:
			break;
		}

		// The super result is returned even for handled items.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 敏感權限要求的結果回應
	 * 
	 * @param requestCode
	 *            要求代碼
	 * @param permissions
	 *            要求的授權清單
	 * @param grantResults
	 *            使用者的授權結果
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only code 0, the one passed to startRequest, is forwarded. permissionRequester is
		// non-null by then because onCreate calls loadCarList.
		switch (requestCode) {
		case 0:
			permissionRequester.handleResult(requestCode, permissions, grantResults);
			break;
		default:
			break;
		}
	}
}
