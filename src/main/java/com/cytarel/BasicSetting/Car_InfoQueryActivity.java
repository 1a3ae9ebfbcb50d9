/*
 * Lets a calling screen pick one of the stored cars. It lists the same records as
 * Car_InfoOneActivity, marks the default car, and on a tap returns the car number split into two
 * parts as the activity result, then closes. onCreate reads SHOW_FLAG from the PARAMS bundle, and
 * that value chooses the result code. loadCarList requests the storage permissions and reads the
 * records, then calls buildCarList, only once both are granted.
 */
package com.cytarel.BasicSetting;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.util.ArraySet;
import android.util.Log;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Car_InfoQueryActivity extends BaseDetailActivity {
	private static final String TAG = Car_InfoQueryActivity.class.getName();
	private Context context;
	private LinearLayout listLayout;
	private List<Map<String, String>> carList;
	private StripedAdapter adapter;
	private Bundle params;
	private SharedPreferences prefs;
	private FeaturePermissionRequest permissionRequester;
	private String[] keys = { "CarNum", "CarDef" };
	private int[] viewIds = { R.id.text_CarNum, R.id.text_CarDef };
	/**
	 * Set in onCreate from the caller's SHOW_FLAG and compared on every tap.
	 */
	private String showFlag = "";

	String defaultCar = "";

	/**
	 * Always uses the edit row layout, since this screen has no delete mode.
	 */
	private void buildCarList(final List<? extends Map<String, ?>> cars) {
		adapter = new StripedAdapter(context, cars, R.layout.car_info1_item_edit, keys, viewIds);

		RadiusCornerListView listview = new RadiusCornerListView(Car_InfoQueryActivity.this);

		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				final String carNum = cars.get(position).get("CarNum").toString();
				// Splits on "-": "ABC-1234" gives CarTablet1 "ABC" and CarTablet2 "1234". A number
				// without a dash leaves both empty, and "A-B-C" keeps only "A" and "B".
				String carNumParts[] = carNum.split("-");
				String carTab1 = "", carTab2 = ""; 
				if(carNumParts.length >= 2) {
					carTab1 = carNumParts[0];
					carTab2 = carNumParts[1];
				}
				Bundle bd = new Bundle();
				bd.putString("CarTablet1", carTab1);
				bd.putString("CarTablet2", carTab2);
				// Maps the flag to a result code: policy 56, compensation 66, compensationApply
				// 76, report_step1 86. Any other flag sets no result before finish.
				if(showFlag.equals("policy")) {
					setResult(56, new Intent().putExtras(bd));
				} else if(showFlag.equals("compensation")) {
					setResult(66, new Intent().putExtras(bd));
				} else if(showFlag.equals("compensationApply")) {
					setResult(76, new Intent().putExtras(bd));
				} else if(showFlag.equals("report_step1")) {
					setResult(86, new Intent().putExtras(bd));
				}
				finish();
			}
		});

		listLayout.addView(listview);
	}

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
					Toast.makeText(Car_InfoQueryActivity.this,"因您拒絕授予必需取得之權限，故無法使用本功能。",Toast.LENGTH_LONG).show();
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
					// Both permissions must be granted, in any order; otherwise a toast is shown
					// and the screen closes.
					if (new ArraySet<String>(requestPermissions).equals(new ArraySet<String>(granted))) {
						AppFileStore.createAppDirectories();
						File appRoot = new File(Environment.getExternalStorageDirectory() + getString(R.string.system_car));
						File list[] = appRoot.listFiles();
						List<String> fileList = new ArrayList<String>();
						// A null or empty listing leads to the "no records created" toast.
						if(list != null && list.length != 0) {
							for (File f : list) {
								if(f.isDirectory() && !f.getName().equals("temp"))
									fileList.add(f.getName());
							}
						}
						carList = new ArrayList<Map<String, String>>();
						if (fileList.size() > 0) {
							for (int i = 0; i < fileList.size(); i++) {
								// Each record file sits at <root>/<name>/<name>, one directory per
								// car.
								File recordFile = new File(Environment.getExternalStorageDirectory() + getString(R.string.system_car) + "/" + fileList.get(i),  fileList.get(i));
								try {
									Map<String, String> carRecord = AppFileStore.readJsonFile(recordFile);
									// Compares against defaultCar, which onCreate reads before
									// calling loadCarList.
									carRecord.put("CarDef", carRecord.get("CarNum").toString().equals(defaultCar) ? "(預設)" : "");
									carList.add(carRecord);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
							}
							if (!carList.isEmpty()) {
								buildCarList(carList);
							} else {
								Toast.makeText(Car_InfoQueryActivity.this, "目前無車籍資料紀錄！", Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(Car_InfoQueryActivity.this, "尚未建立任何車籍資料紀錄！", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(Car_InfoQueryActivity.this,"因您拒絕授予必需取得之權限，故無法使用本功能。",Toast.LENGTH_LONG).show();
						finish();
					}
				}

				@Override
				public void onRationaleNeeded(FeaturePermissionRequest ptr,
						int featureId, String[] requestPermissions) {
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.listlayout);
		setTitle("車籍資料選單");

		listLayout = (LinearLayout) this.findViewById(R.id.main_layout);
		/** 設定外距10 */
		listLayout.setPadding(10, 10, 10, 10);

		prefs = getPreferences(MODE_PRIVATE);
		prefs = getSharedPreferences("cathayins_b2c_Preference", MODE_PRIVATE);
		defaultCar = prefs.getString("defaultCar", "");

		// The caller must supply a PARAMS bundle extra with SHOW_FLAG, because showFlag is
		// dereferenced on every tap.
		params = getIntent().getBundleExtra("PARAMS");
		showFlag = params.getString("SHOW_FLAG");
		
		setButtonAction(getString(R.string.go_back), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back closes the screen without setting a result.
				finish();
			}
		});

		// Only the back button is shown, since a selection is made by tapping a row.
		setSecondButtonHidden(true);

		loadCarList();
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
		// Only code 0, used by startRequest in loadCarList, is handed to the requester.
		switch (requestCode) {
		case 0:
			permissionRequester.handleResult(requestCode, permissions, grantResults);
			break;
		default:
			break;
		}
	}
}
