/*
 * Creates or edits one car-owner record, stored as a JSON file named by its id in a folder on
 * external storage, and keeps the id of the default record in a shared preference. onCreate reads
 * the intent extras, sets up the fields and builds the storage permission request. onResume starts
 * that request, and its callback fills the fields from the file (or makes a time-based id for a
 * new record) only until `loaded` is set. saveCustomer validates, writes the file, may make the
 * record the default, then reopens this screen read-only. onBackPressed compares the fields with
 * the loaded values to decide whether to offer a save.
 */
package com.cytarel.BasicSetting;

import app.permission.UIComponentPermissionRequest;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.main.R;
import com.cytarel.utils.DateActivity;
import com.cytarel.utils.InputValidator;
import com.cytarel.utils.AppFileStore;
import com.cytarel.utils.StorageUtils;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

//this activity is to save
public class Basic_InfoTwoActivity extends BaseDetailActivity {
	private UIComponentPermissionRequest permissionHelper;
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Id stored under "defaultID", read in onCreate; when empty, saveCustomer writes the record
	 * and makes it the default without asking.
	 */
	private String savedDefaultId = "";
	private String currentId = "";
	/**
	 * Set after the first successful load so later onResume permission passes, such as after
	 * returning from DateActivity, do not overwrite edited fields.
	 */
	private boolean loaded = false;
	/**
	 * From the "isAddable" extra; true means a new record, so no file is read and a new id is
	 * generated.
	 */
	private Boolean addable = false;
	
	/**
	 * Parts of the date shown in birthField; updateBirthdayText formats them and parseBirthday or
	 * dateListener replace them.
	 */
	private int birthYear, birthMonth, birthDay;
	EditText birthField;
	
	/**
	 * Checkbox state right after loading; onBackPressed treats any difference as an unsaved
	 * change.
	 */
	private boolean wasDefault;
	private CheckBox defaultCheckBox;
	
	EditText nameField;
	EditText phoneField;
	
	/**
	 * Baseline for change detection; these stay empty for a new record, so any typed name counts
	 * as a change.
	 */
	private String originalName = "";
	private String originalBirth = "";
	private String originalPhone = "";

	private String filePath; 
	File customerFile;
	private HashMap<String,String> customerData;
	String customerId = "";
	/**
	 * Record id from the "CusID" extra, or generated in the permission callback; saveCustomer
	 * copies it into customerId to name the file.
	 */
	private String cusId = "";
	/**
	 * "first" sends back-navigation to BasicSettingActivity, any other value to
	 * Basic_InfoOneActivity; it is also passed on to the reopened screen.
	 */
	private String sourcePage = "";
	
	// date picker
	private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			birthYear = year;
			birthMonth = monthOfYear;
			birthDay = dayOfMonth;
			updateBirthdayText();
		}
	};

	/**
	 * Splits a "y-m-d" string returned by DateActivity; any shape without exactly three parts
	 * leaves the date unchanged. For example, "79-3-7" sets 79, 3, 7 and shows "79-03-07".
	 */
	private void parseBirthday(String datestr) {
		String[] parts = datestr.split("-");
		if (parts.length == 3) {
			birthYear = Integer.valueOf(parts[0]);
			birthMonth = Integer.valueOf(parts[1]);
			birthDay = Integer.valueOf(parts[2]);
			updateBirthdayText();
		}
	}
	
	/**
	 * Checks name, then birthday, then phone, and toasts only the first failure. Phone passes when
	 * empty or when it is exactly 10 characters that pass InputValidator.isAlphanumeric, so a
	 * 9-character phone fails.
	 */
	private boolean validateInput(String birth,String name,String phone){
		String toastMessage=null;
	boolean isPass = false;
	
	if (name.equals("")) {
		toastMessage = "請填寫姓名!!!";
	} else if (birth.equals("")) {
		toastMessage = "請填寫生日!!!";
	} else if (phone.equals("") || (phone.length() == 10 && InputValidator.isAlphanumeric(phone))) {
		isPass = true;
	} else {
		toastMessage = "請輸入正確手機!!!";
	}
	if(!isPass){
		Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
	}
		return isPass;
	}

	private void updateBirthdayText() {

		// The output is the ROC year, then zero-padded month and day. For example, 79, 3, 7 gives
		// "79-03-07", which is the shape parseBirthday and the click handler split on "-".
		birthField.setText(new StringBuilder()
			.append(birthYear).append("-")
			.append(String.format("%02d", birthMonth)).append("-")
			.append(String.format("%02d", birthDay)).append(""));
	}

	/**
	 * Only builds the helper and adds read and write storage permissions; onResume starts it with
	 * request code 0, and onRequestPermissionsResult passes results back to it, which then calls
	 * this callback.
	 */
	private void requestStoragePermission() {
		final ArrayList<String> permissionList = new ArrayList<String>();
		permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		UIComponentPermissionRequest.UIComponentCallback callback = new UIComponentPermissionRequest.UIComponentCallback() {
			@Override
			public void onResult(UIComponentPermissionRequest source, ArrayList<String> permittedList,
					ArrayList<String> deniedList) {
				ArraySet<String> permittedSet = new ArraySet<String>(permittedList);
				ArraySet<String> applyPermissionSet = new ArraySet<String>(permissionList);
				// Comparing sets ignores order; only a grant of both permissions loads data, and
				// anything less toasts and finishes through onPermissionDenied.
				if (applyPermissionSet.equals(permittedSet)) {
					if (loaded)
						return;
					//載入使用者資料
					Calendar c = Calendar.getInstance();
					//如果是新增則不開檔以免出錯
					if(!addable){
						// If the folder is not accessible, the fields keep their onCreate defaults
						// and the baselines stay empty, yet `loaded` is still set.
						if (StorageUtils.isPathAccessible(context, Environment.getExternalStorageDirectory() + getString(R.string.system_basic))) {
							File carOwnerFile = new File(Environment.getExternalStorageDirectory() + getString(R.string.system_basic), cusId);			
							Map result = null;
							try {
								result = AppFileStore.readJsonFile(carOwnerFile);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
							nameField.setText(result.get("CusName").toString());
							phoneField.setText(result.get("CusPhone").toString());
							// A stored birthday of any other shape falls back to today's parts
							// without calling updateBirthdayText, so birthField keeps its onCreate
							// default.
							String[] birthParts = result.get("CusBir").toString().split("-");
							if (birthParts.length == 3) {
								birthYear = Integer.valueOf(birthParts[0]);
								birthMonth = Integer.valueOf(birthParts[1]);
								birthDay = Integer.valueOf(birthParts[2]);
								updateBirthdayText();
							}else{
								birthYear = c.get(Calendar.YEAR);
								birthMonth = c.get(Calendar.MONTH)+1;
								birthDay = c.get(Calendar.DATE);
							}
							//是否為預設車主
							if (savedDefaultId.equals(cusId)){
								defaultCheckBox.setChecked(true);
								defaultCheckBox.setVisibility(View.INVISIBLE);
							}
							// These values become the baseline that onBackPressed compares
							// against.
							originalName = result.get("CusName").toString();
							originalBirth = result.get("CusBir").toString();
							originalPhone = result.get("CusPhone").toString();
							wasDefault = defaultCheckBox.isChecked();
						}
					}else{//新增使用時間標記cusId
						birthYear = c.get(Calendar.YEAR);
						birthMonth = c.get(Calendar.MONTH)+1;
						birthDay = c.get(Calendar.DATE);
						//時間id
						Calendar myCalendar = Calendar.getInstance();
								// 設定Date格式
						SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMddhhmmss");
						// The pattern gives a 14-digit id from the current time, with hh read on
						// the 12-hour clock.
						cusId = sdf.format(myCalendar.getTime());
					}

					
					loaded = true;
				} else {
					onPermissionDenied();
				}
			}

			@Override
			public void onCanceled(UIComponentPermissionRequest source) {
				onPermissionDenied();
			}

			@Override
			public void onRationaleNeeded(UIComponentPermissionRequest source, String[] rationaleList) {
			}
		};

		permissionHelper = new UIComponentPermissionRequest(this, false, callback);
		for (String permission : permissionList) {
			permissionHelper.addPermission(permission);
		}
	}

	private void onPermissionDenied() {

		Toast.makeText(this, "因您拒絕授予本功能必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
		finish();

	}

	@Override
	public String getScreenName() {
		return null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 0:
				permissionHelper.handleResult(permissions, grantResults);
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		permissionHelper.startRequest(0);
	}
	
	/**
	 * Sends a Google Analytics event with no value through EasyTracker, and does nothing if no
	 * tracker is returned.
	 */
	public void trackEvent(String category, String action, String label){
		Tracker tracker = EasyTracker.getInstance(context);
		if(tracker!=null){
		tracker.send(MapBuilder.createEvent(category, action, label, null).build());
		}
	}
	
	/**
	 * After validation there are three paths: with no saved default, it writes and makes this
	 * record the default; with the box checked on a record that is not the default, it asks first
	 * and writes only on confirm; otherwise it writes and leaves the default alone. Each write
	 * reopens this screen with isEditable false.
	 */
	public void saveCustomer(){
		defaultCheckBox = (CheckBox) findViewById(R.id.def);
		customerData = new HashMap<String, String>();
		customerId = cusId;
		
		// If the folder reports zero length or lists no files, the stored default id is dropped,
		// so this save makes the record the default.
		if (new File(Environment.getExternalStorageDirectory() + getString(R.string.system_basic)).length() == 0 ||
				new File(Environment.getExternalStorageDirectory() + getString(R.string.system_basic)).listFiles().length == 0){
			savedDefaultId = "";
		}
		
		customerFile = new File(Environment.getExternalStorageDirectory() + getString(R.string.system_basic), customerId);
		filePath = Environment.getExternalStorageDirectory() + getString(R.string.system_basic) + "/" + customerId;
		currentId = customerId;
		
		String birthday =  birthField.getText().toString();
		String name =  nameField.getText().toString();
		// Only the phone is trimmed; name and birthday are checked as typed.
		String phone =  phoneField.getText().toString().trim();
		
		if (validateInput(birthday, name, phone)) {
			
			// Creates the folder on the first save.
			if (!customerFile.getParentFile().isDirectory())
				customerFile.getParentFile().mkdirs();
			customerData.put("CusName",name);
			customerData.put("CusID",customerId);
			customerData.put("CusBir",birthday);
			
			customerData.put("CusPhone",phone);
			try {
				if (savedDefaultId.equals("") ) {
					AppFileStore.writeJsonFile(customerData, customerFile);
					prefs.edit().putString("defaultID", currentId).commit();
					Toast.makeText(context, "儲存成功", Toast.LENGTH_SHORT).show();
					Intent info2IntentNextPage = new Intent();
					info2IntentNextPage.putExtra("isEditable", false);
					info2IntentNextPage.putExtra("CusID", customerId);
					info2IntentNextPage.putExtra("sourcePage", sourcePage);
					info2IntentNextPage.setClass(Basic_InfoTwoActivity.this, Basic_InfoTwoActivity.class);
					startActivity(info2IntentNextPage);
					
				} else {
					if (defaultCheckBox.isChecked() && !savedDefaultId.equals(currentId)) {
						new AlertDialog.Builder(context).setTitle("提示").setMessage("確定設定[" + nameField.getText().toString() + "]此筆為預設!").setCancelable(true).setPositiveButton("確定", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,int which) {
				
										try {
											AppFileStore.writeJsonFile(customerData, customerFile);
											prefs.edit().putString("defaultID", currentId).commit();
											Toast.makeText(context, "儲存成功", Toast.LENGTH_SHORT).show();
											Intent info2IntentNextPage = new Intent();
											info2IntentNextPage.putExtra("isEditable", false);
											info2IntentNextPage.putExtra("CusID", customerId);
											info2IntentNextPage.putExtra("sourcePage", sourcePage);
											info2IntentNextPage.setClass(Basic_InfoTwoActivity.this, Basic_InfoTwoActivity.class);
											startActivity(info2IntentNextPage);
											finish();
										} catch (NumberFormatException e) {
											e.printStackTrace();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
									}
								}).show();
						// Returning skips the finish() below, so the screen stays open while the
						// dialog shows; the confirm handler finishes on its own, and cancel writes
						// nothing.
						return;
					} else {
						AppFileStore.writeJsonFile(customerData, customerFile);
						Toast.makeText(context, "儲存成功", Toast.LENGTH_SHORT).show();
						Intent info2IntentNextPage = new Intent();
						info2IntentNextPage.putExtra("isEditable", false);
						info2IntentNextPage.putExtra("CusID", customerId);
						info2IntentNextPage.putExtra("sourcePage", sourcePage);
						info2IntentNextPage.setClass(Basic_InfoTwoActivity.this, Basic_InfoTwoActivity.class);
						startActivity(info2IntentNextPage);
						
					}
					
	

				}
				// Closes this instance after the paths that need no dialog; a validation failure
				// never reaches this point, so the screen stays.
				finish();

			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on resultCode rather than requestCode; code 25 must come with a "datestr" extra
		// in the data.
		switch (resultCode) {
		case 25: // returned from DateActivity
			 Bundle b = data.getExtras();
			   parseBirthday(b.getString("datestr"));
			break;
		}
	}

	@Override
	public void onBackPressed() {

		defaultCheckBox = (CheckBox) findViewById(R.id.def);
		
		boolean isDataChanged = false;
		if (!originalName.equals(nameField.getText().toString())) {
			isDataChanged = true;
		} else if (!originalBirth.equals(birthField.getText().toString())) {
			isDataChanged = true;
		} else if (!originalPhone.equals(phoneField.getText().toString().trim())) {
			isDataChanged = true;
		}else if (wasDefault != defaultCheckBox.isChecked()) {
			isDataChanged = true;
		}
			
		if (isDataChanged) {
			new AlertDialog.Builder(context).setTitle("提示").setMessage("即將離開基本資料，是否要儲存").setCancelable(true).setPositiveButton("是", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							saveCustomer();
						}
					}).setNegativeButton("否", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent basicIntent = new Intent();
							if (sourcePage.equals("first")) {
								basicIntent.setClass(Basic_InfoTwoActivity.this, BasicSettingActivity.class);
							} else {
								basicIntent.setClass(Basic_InfoTwoActivity.this, Basic_InfoOneActivity.class);
							}
							startActivity(basicIntent);
							finish();
						}
					}).show();
			
			
		}else{
			Intent basicIntent = new Intent();
			if (sourcePage.equals("first")) {
				basicIntent.setClass(Basic_InfoTwoActivity.this, BasicSettingActivity.class);
			} else {
				basicIntent.setClass(Basic_InfoTwoActivity.this, Basic_InfoOneActivity.class);
			}
			
			startActivity(basicIntent);
			finish();
		}
	}

	/**
	 * The extras are read before requestStoragePermission because its callback uses addable and
	 * cusId. permissionHelper must exist before onResume calls startRequest.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;

		//取得前一頁的isAddable值
		addable = getIntent().getBooleanExtra("isAddable", false);
		cusId =  getIntent().getStringExtra("CusID");
		sourcePage = getIntent().getStringExtra("sourcePage");
		
		setContentView(R.layout.basic_info2);

		setTitle("車主資料設定");

		requestStoragePermission();

		Log.d("Basic_Info", "Two/取得isAddable值:"+addable);
		Log.d("Basic_Info", "Two/取得g_CusID值:"+cusId);
		
		prefs = this.getPreferences(MODE_PRIVATE);
		// This assignment replaces the one above, so "defaultID" comes from this named preference
		// file.
		prefs = this.getSharedPreferences("cathayins_b2c_Preference", Activity.MODE_PRIVATE);
		savedDefaultId = prefs.getString("defaultID", "");
		
		trackEvent("資料設定", "車主資料列表_加號新增_車主資料設定頁", "Settings_Owner_List_Add_View");
		
		this.setButtonAction(getString(R.string.go_back), new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
			
		});
		
		nameField = (EditText) findViewById(R.id.text_name);
		phoneField = (EditText) findViewById(R.id.text_phone);
		defaultCheckBox = (CheckBox) findViewById(R.id.def);
		
		
		// date picker
		Calendar calendar = Calendar.getInstance();
		// The default birthday is 20 years back, with 1911 subtracted so the year matches the
		// format; a year of 1990 becomes 79.
		calendar.add(Calendar.YEAR, -20);
		birthYear = calendar.get(Calendar.YEAR) - 1911;
		birthMonth = calendar.get(Calendar.MONTH)+1;
		birthDay = calendar.get(Calendar.DATE);
		
		birthField = (EditText) findViewById(R.id.text_bir);
		updateBirthdayText();
		
		
		birthField.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Bundle para = new Bundle();
				para.putString("SHOW_FLAG", "basic_info");
				
				// An empty field passes a year a further 20 back, while filled text passes its own
				// parts. Request code 25 goes with DateActivity, which returns through
				// onActivityResult.
				if (birthField.getText().toString().trim().isEmpty()) {
					para.putInt("mYear", (birthYear - 20));
					para.putInt("mMonth", birthMonth);
					para.putInt("mDay", birthDay);
				} else {
					String[] dateStr = birthField.getText().toString().trim().split("-");
					para.putInt("mYear", Integer.valueOf(dateStr[0]));
					para.putInt("mMonth", Integer.valueOf(dateStr[1]));
					para.putInt("mDay", Integer.valueOf(dateStr[2]));
				}

				startActivityForResult(new Intent(context, DateActivity.class).putExtra("PARAMS", para), 25);
			}

		});
		
		this.setSecondButtonAction(getString(R.string.go_save), new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				trackEvent("資料設定", "車主資料列表_加號新增_車主資料設定頁_儲存", "Settings_Owner_List_Add_Save");
				
				saveCustomer();
			}
			
		});
		

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 1 gives a picker, seeded with the current date fields; any other id returns
		// null.
		switch (id) {
			case 1:
				return new DatePickerDialog(this, dateListener, birthYear, birthMonth, birthDay);
		}
		return null;
	}
}
