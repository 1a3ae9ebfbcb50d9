/*
 * Shows the stored customer records as a pick list and returns the chosen one to the activity that
 * started it. The caller must pass a "PARAMS" bundle with a "SHOW_FLAG" string; onCreate reads
 * that flag and the default ID, creates items, then calls checkPermissionsAndLoad. Once
 * permissions are reported, the callback parses each file in the basic-info directory into items
 * and populateList shows them. A tap sends the record's CusID, CusBir, CusName and CusPhone back
 * through setResult, with a result code chosen by the flag, and finishes.
 */
package com.cytarel.BasicSetting;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class Basic_InfoQueryActivity extends BaseDetailActivity {
	private static final String logTag = "com.cytarel.BasicSetting.Basic_InfoQueryActivity";
	private Context context;
	private LinearLayout mainLayout;
	/**
	 * Birth date comes first here; the order must match viewIds entry by entry.
	 */
	private String[] fieldNames = new String[] {  "CusBir", "CusName", "CusDef" };
	private int[] viewIds = new int[] {R.id.text_CusBir, R.id.text_CusName, R.id.text_CusDef };
	private SharedPreferences preferences;
	private FeaturePermissionRequest permissionHelper;
	private Bundle params;
	private StripedAdapter adapter;
	private List<Map<String, String>> items;
	/**
	 * Filled from the caller's "SHOW_FLAG"; it only selects the result code sent back.
	 */
	private String showFlag = "";
	String defaultId = "";

	/**
	 * Unlike the edit list, rows always use the edit layout and a tap never deletes or opens a
	 * detail screen.
	 */
	private void populateList(final List<? extends Map<String, ?>> data) {
		adapter = new StripedAdapter(this, data, R.layout.basic_info1_item_edit, fieldNames, viewIds);
		RadiusCornerListView listView = new RadiusCornerListView(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				// All four values come from the record's JSON content; CusPhone is read only for
				// the reply.
				String cusName = data.get(position).get("CusName").toString();
				String cusID = data.get(position).get("CusID").toString();
				String cusBir = data.get(position).get("CusBir").toString();
				String cusPhone = data.get(position).get("CusPhone").toString();

				Bundle bundle = new Bundle();
				bundle.putString("CusID", cusID);
				bundle.putString("CusBir", cusBir);
				bundle.putString("CusName", cusName);
				bundle.putString("CusPhone", cusPhone);
				// Each known flag maps to its own result code, from 55 to 85. With an unknown flag
				// no result is set, so the caller receives the default cancelled result with no
				// data.
				if (showFlag.equals("policy")) {
					setResult(55,new Intent().putExtras(bundle));
				} else if (showFlag.equals("compensation")) {
					setResult(65,new Intent().putExtras(bundle));
				} else if (showFlag.equals("compensationApply")) {
					setResult(75,new Intent().putExtras(bundle));
				} else if (showFlag.equals("report_step1")) {
					setResult(85,new Intent().putExtras(bundle));
				}
				finish();
			}
		});
		mainLayout.addView(listView);
	}

	/**
	 * Created lazily and reused; each call starts request code 0, which onRequestPermissionsResult
	 * passes back to the helper.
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
						// Loading proceeds only when needPermissions equals the requested set, in
						// any order; anything else closes the screen with a warning.
						if (new HashSet<String>(permissions).equals(new HashSet<String>(needPermissions))) {
							AppFileStore.createAppDirectories();
							File[] listOfFiles= new File(Environment.getExternalStorageDirectory() + getString(R.string.system_basic)).listFiles();
							List<String> fileNames = new ArrayList<String>();
							// A null listing, such as a missing directory, is handled like an
							// empty one.
							if (listOfFiles != null && listOfFiles.length != 0) {
								for (File file : listOfFiles) {
									if (file.isFile()) {
										fileNames.add(file.getName());
								    }
								}
							}

			                if (fileNames.size() >0) {
								for (int i =0; i <fileNames.size(); i++) {
									File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.system_basic), fileNames.get(i));
					                try {
					                	Map<String, String> jsonInfo = AppFileStore.readJsonFile(file);
					                	// Marks the record whose CusID equals the saved default
					                	// ID; every other record gets an empty marker.
					                	jsonInfo.put("CusDef", jsonInfo.get("CusID").toString().equals(defaultId) ? "(預設)" : "");
					                	// items is created once in onCreate and not cleared here,
					                	// so it must exist before the load runs.
					                	items.add(jsonInfo);
					                } catch (FileNotFoundException e) {
					                    // A file that cannot be read is skipped; if none can be
					                    // read, the "no records" toast appears instead of a list.
					                    e.printStackTrace();
					                }
								}

								if (!items.isEmpty()) {
									populateList(items);
								} else {
									Toast.makeText(Basic_InfoQueryActivity.this,"目前無基本資料紀錄！",Toast.LENGTH_SHORT).show();
								}

			                } else {
								Toast.makeText(Basic_InfoQueryActivity.this,"尚未建立任何基本資料紀錄！",Toast.LENGTH_SHORT).show();
			                }
						} else {
							Toast.makeText(Basic_InfoQueryActivity.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
							Basic_InfoQueryActivity.this.finish();
						}
					}

					@Override
					public void onCanceled(FeaturePermissionRequest request, int requestCode) {
						Log.w(logTag,"Get External Storage Directory Request feature permissions request is canceled by user!");
						Toast.makeText(Basic_InfoQueryActivity.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
						Basic_InfoQueryActivity.this.finish();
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

	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 0:
				// Only request code 0 is forwarded to the helper.
				permissionHelper.handleResult(requestCode, permissions, grantResults);
				break;
		}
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

		setTitle("車主資料選單");
		mainLayout = ((LinearLayout)findViewById(R.id.main_layout));
		mainLayout.setPadding(10, 10, 10, 10);

		//預設ID
		preferences = getPreferences(MODE_PRIVATE);
		preferences = getSharedPreferences("cathayins_b2c_Preference", MODE_PRIVATE);
		defaultId = preferences.getString("defaultID", "");

		//取得頁面參數
		params = getIntent().getBundleExtra("PARAMS");
		// The caller must supply the "PARAMS" bundle, because its flag decides the result code.
		showFlag = params.getString("SHOW_FLAG");

		// top button
		setButtonAction(getString(R.string.go_back), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Only the back button is shown; leaving through it just finishes with no result set.
		setSecondButtonHidden(true);

		// Created before checkPermissionsAndLoad, because the load callback adds records to this
		// list.
		items = new ArrayList<Map<String, String>>();
		checkPermissionsAndLoad();
	}
}
