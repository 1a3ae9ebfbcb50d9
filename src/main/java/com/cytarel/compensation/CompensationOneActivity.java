/*
 * Collects a national ID, birthday, licence plate and claim number, checks them, posts them as
 * JSON to the car claim query service and, when the reply names a claim, opens
 * CompensationTwoActivity with the reply's fields. The inputs can be filled from the launching
 * intent's extras, from picker screens that report back through onActivityResult, or from a stored
 * default-car file once storage permissions are granted. Progress and error feedback runs through
 * messageHandler, whose codes 1, 2 and 3 show the dialog, dismiss it, or dismiss it and toast a
 * string. Result values live in fields between parsing the reply and building the next screen's
 * bundle.
 */
package com.cytarel.compensation;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import app.permission.FeaturePermissionRequest;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import com.cytarel.BasicSetting.Basic_InfoQueryActivity;
import com.cytarel.BasicSetting.Car_InfoQueryActivity;
import com.cytarel.common.BaseDetailActivity;
import com.cytarel.common.activity.FunctionList;
import com.cytarel.main.R;
import com.cytarel.utils.AppFileStore;
import com.cytarel.utils.DateActivity;
import com.cytarel.utils.InputValidator;
import com.cytarel.utils.JsonMapper;
import com.cytarel.utils.PhoneUtil;
import com.cytarel.utils.ServiceUrls;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CompensationOneActivity extends BaseDetailActivity{
	EditText idInput, birthInput, carTablet1Input, carTablet2Input, claimNoInput;
	/**
	 * The status ints and the date, department and contact strings on the next lines are
	 * overwritten by each successful reply and copied into the bundle for CompensationTwoActivity.
	 */
	int insHolder, checkStatus, surveyStatus, conciliateStatus, closeStatus;
	String pendingId = "", cusBirth = "", insName = "", errMsg = "", claimNo = "", lossDate = "", acceptDate = "", acceptDep = "";
	String claimName = "", claimPhone = "", claimEmail = "", checkDate = "", surveyDate = "", conciliateDate = "", closeDate = "";
	/**
	 * Birthday parts shared by the date picker dialog, the date screen's starting values and
	 * updateBirthText; they are set from intent extras, picker results or parsed date strings.
	 */
	private int year,month,day;
	String userId = "", defaultCarNum = "";
	private LinearLayout resultLayout;
	private RadioGroup statusRadioGroup;
	private RadioButton rbQuery1, rbQuery2;
	/**
	 * True while the claim query button is checked; updateResultVisibility shows the result layout
	 * only in that state.
	 */
	private boolean isClaimQuery = true;
	private SharedPreferences prefs;
	private Context context;
	private ProgressDialog progressDialog;
	private FeaturePermissionRequest permissionRequest;
	private static final String TAG = CompensationOneActivity.class.getName();
	
	private OnClickListener confirmListener  = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog opens before validation, so a failed check must dismiss it; validateInput
			// does that by posting code 3.
			showProgressDialog();
			queryClaim(); //理賠查詢動作
		}
	};
	private OnClickListener clearListener  = new OnClickListener() {		
		@Override
		public void onClick(View v) {
			idInput.setText("");
			carTablet1Input.setText("");
			carTablet2Input.setText("");
			birthInput.setText("");
			claimNoInput.setText("");
		}		
	};
	//處理進度視窗與提示訊息
	private android.os.Handler messageHandler = new android.os.Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
			case 1:
				showProgressDialog();
				break;
			case 2:
				dismissProgressDialog();
				break;
			case 3:
				String message = (String) msg.obj;
				dismissProgressDialog();
				showToast(message);
				break;
			default:
				break;
			}	         
		}
	};
	private OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			CompensationOneActivity.this.year = year;
			CompensationOneActivity.this.month = monthOfYear;
			CompensationOneActivity.this.day = dayOfMonth;
			// The picker's values are stored as given and then written back into the birthday
			// field.
			updateBirthText();
		}
	};
	/**
	 * Checks run in a fixed order and stop at the first failure, which posts one code 3 message
	 * and returns false: network, then ID present and well formed, birthday present, both plate
	 * parts present and alphanumeric, and claim number present and alphanumeric.
	 */
	private boolean validateInput(String customerId , String birthday ,String carNo1 ,String carNo2 ,String claimNo) {
		if(!PhoneUtil.isNetworkAvailable(this)){
			messageHandler.sendMessage(messageHandler.obtainMessage(3, "目前無網路連線，請開啟wifi或3G網路!!!"));
			return false;
		}
		else {
			if(customerId.equals("")){
				messageHandler.sendMessage(messageHandler.obtainMessage(3, "請填寫身分證字號!!!"));
				return false;
			}
			else if(!InputValidator.isNationalIdFormat(customerId)){
				messageHandler.sendMessage(messageHandler.obtainMessage(3, "請輸入正確身分證!!!"));
				return false;
			}
			else if(birthday.equals("")){
				messageHandler.sendMessage(messageHandler.obtainMessage(3, "請填寫生日!!!"));
				return false;
			}
			else if(carNo1.equals("") || carNo2.equals("")){
				messageHandler.sendMessage(messageHandler.obtainMessage(3, "請填寫車牌!!!"));
				return false;
			}
			else if(!InputValidator.isAlphanumeric(carNo1) || !InputValidator.isAlphanumeric(carNo2)){
				messageHandler.sendMessage(messageHandler.obtainMessage(3, "請輸入正確車牌!!!"));
				return false;
			}
			else if(claimNo.equals("")){
				messageHandler.sendMessage(messageHandler.obtainMessage(3, "請填寫賠案號碼!!!"));
				return false;
			}
			else if(!InputValidator.isAlphanumeric(claimNo)){
				messageHandler.sendMessage(messageHandler.obtainMessage(3, "請輸入正確賠案號碼!!!"));
				return false;
			}
		}
		return true;
	}
	/**
	 * Must run before setStatusListener and any visibility update, since both use these views.
	 */
	private void bindViews() {
		statusRadioGroup = (RadioGroup) findViewById(R.id.rgroup);
		rbQuery1 = (RadioButton) findViewById(R.id.rbQuery1);
		rbQuery2 = (RadioButton) findViewById(R.id.rbQuery2);
		resultLayout = (LinearLayout) findViewById(R.id.linearLayout2);
	}

	private void setStatusListener() {
		statusRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rbQuery1: isClaimQuery = true; break;
				case R.id.rbQuery2: isClaimQuery = false; break;
				}
				// Runs on every change so the result layout follows the selected button at once.
				updateResultVisibility();
			}
		});
	}

	private void updateResultVisibility() {
		resultLayout.setVisibility(isClaimQuery ? View.VISIBLE : View.GONE);   
	}

	/*******************查詢賠案進度*****************/
	private void queryClaim(){
	try{
		sendTrackingEvent("理賠查詢", "理賠查詢_確認查詢", "ClaimsQuery_Send");
		// The ID and both plate parts are trimmed and upper-cased before checking; the claim
		// number is upper-cased but not trimmed, and the birthday is sent as typed apart from the
		// year conversion.
		String customerId = idInput.getText().toString().trim().toUpperCase();
		String birthday = birthInput.getText().toString();
		String carNo1 = carTablet1Input.getText().toString().trim().toUpperCase(), carNo2 = carTablet2Input.getText().toString().trim().toUpperCase();
		// For example, plate parts "ABC" and "1234" become "ABC-1234", the form sent as CAR_NO.
		String carNo = carNo1+"-"+carNo2;
		String inputClaimNo = claimNoInput.getText().toString().toUpperCase();
		
		if(validateInput(customerId, birthday, carNo1, carNo2, inputClaimNo)){
			try{
			//透過webservice，取得理賠資料
			com.loopj.android.http.AsyncHttpClient httpClient = new com.loopj.android.http.AsyncHttpClient();
			httpClient.setBasicAuth("YOUR_API_USER", "YOUR_API_PASSWORD");
			
			JSONObject param = new JSONObject();
			param.put("CUSTOMER_ID", customerId);
			// The field may hold a year of the Republic of China calendar, so it is converted to a
			// Western year before sending.
			param.put("BIRTHDAY", toWesternDate(birthday));
			param.put("CAR_NO", carNo);
			param.put("CLAIM_NO", inputClaimNo);
			param.put("FROM", "3");
			// The JSON text is encoded as UTF-8 bytes so the Chinese content reaches the service
			// intact.
			ByteArrayEntity requestBody = new ByteArrayEntity(
					param.toString().getBytes("UTF-8"));
			requestBody.setContentType(new BasicHeader("Content-Type",
					"application/json"));
			
			httpClient.post(getApplicationContext(), ServiceUrls.getCarClaimQueryUrl(),requestBody, "application/json",new com.loopj.android.http.AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
				}
				@Override
				public void onRetry(int retryCount) {
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
					Log.d(CompensationOneActivity.this.className, String.valueOf(statusCode));
					// A network or HTTP failure hides the dialog and shows the status code
					// directly, without going through messageHandler.
					dismissProgressDialog();
					showToast("連接主機失敗:"+ statusCode);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					Log.d(CompensationOneActivity.this.className, String.valueOf(statusCode));
					try {
						String response = new String(responseBody);
						JSONObject resultJson = new JSONObject(response);
						// The reply is parsed here once to make sure it is valid JSON; a parse
						// failure falls to the outer catch and shows the host-error message.
						String returnCode = resultJson.optString("returnCode").trim();
						// The dialog is dismissed before the reply is read, so every later
						// outcome, including a reply with an empty claim number, leaves no dialog
						// open.
						dismissProgressDialog();
						if (response != null) {
							try {
								Map<String, Object> resultMap = JsonMapper
										.parseJsonToMap(response);
								// rInsHolder must be present and numeric; if not, the resulting
								// exception is caught by the outer handler, which shows the
								// host-error message.
								insHolder = Integer.parseInt(resultMap.get("rInsHolder").toString());
								insName = (String) resultMap.get("rInsName"); //保險公司
								claimNo = (String) resultMap.get("rClaimNo"); //賠案號碼
								errMsg = (String) resultMap.get("rErrMsg"); //errMsg
								// A non-empty rErrMsg from the service ends the flow with that
								// text as a toast; it is checked before the claim number.
								if(!errMsg.equals("")){
									messageHandler.sendMessage(messageHandler.obtainMessage(3, errMsg));  //errMsg不等於空字串，顯示錯誤訊息
									return;
								}
								// The detail fields are read only when the reply names a claim;
								// otherwise they keep whatever the previous query left in them.
								if(!claimNo.equals("")){
									lossDate = (String) resultMap.get("rLossDte");
									acceptDate = (String) resultMap.get("rAcceptDte");
									// Each status value must be present and parse as an int, or
									// the outer catch reports a host error.
									checkStatus = Integer.parseInt(resultMap.get("rCheckStatus").toString());
									surveyStatus = Integer.parseInt(resultMap.get("rSurvryStatus").toString());
									conciliateStatus = Integer.parseInt(resultMap.get("rConciliateStatus").toString());
									closeStatus = Integer.parseInt(resultMap.get("rCloseStatus").toString());
									acceptDep = (String) resultMap.get("rAcceptDep");
									claimName = (String) resultMap.get("rClaimName");
									claimPhone = (String) resultMap.get("rClaimPhone");
									claimEmail = (String) resultMap.get("rClaimEmail");
									checkDate = (String) resultMap.get("rCheckDte");
									surveyDate = (String) resultMap.get("rSurvryDte");
									conciliateDate = (String) resultMap.get("rConciliateDte");
									closeDate = (String) resultMap.get("rCloseDte");
								}
							} catch (JSONException je) {
								messageHandler.sendMessage(messageHandler.obtainMessage(3, "連線主機異常!!!"));
								je.printStackTrace();
								return;
							}
						}
						// If the claim number is empty and there is no error message, nothing
						// further is shown and the user stays on this screen.
						if(!claimNo.equals("")){
							// The plate is rebuilt from the input fields at reply time, so edits
							// made while the request was running are what the next screen shows.
							String rCarNum = carTablet1Input.getText().toString().trim().toUpperCase()+"-"+carTablet2Input.getText().toString().trim().toUpperCase();
							
							Intent intent = new Intent();								
							Bundle bundle = new Bundle();
							bundle.putString("rInsName", insName);
							bundle.putString("rCarNum", rCarNum);
							bundle.putString("rClaimNo", claimNo);
							bundle.putString("rLossDte", lossDate);
							bundle.putString("rAcceptDte", acceptDate);
							bundle.putInt("rCheckStatus", checkStatus);
							bundle.putInt("rSurvryStatus", surveyStatus);
							bundle.putInt("rConciliateStatus", conciliateStatus);
							bundle.putInt("rCloseStatus", closeStatus);
							bundle.putString("rAcceptDep", acceptDep);								
							bundle.putString("rClaimName", claimName);
							bundle.putString("rClaimPhone", claimPhone);
							bundle.putString("rClaimEmail", claimEmail);
							bundle.putString("rCheckDte", checkDate);
							bundle.putString("rSurvryDte", surveyDate);
							bundle.putString("rConciliateDte", conciliateDate);
							bundle.putString("rCloseDte", closeDate);
							
							messageHandler.sendEmptyMessage(2);
							intent.putExtras(bundle);
							// Bundle keys match the service's field names, including their
							// spelling, and CompensationTwoActivity reads them under these keys.
							intent.setClass(CompensationOneActivity.this, CompensationTwoActivity.class);
							startActivity(intent);
							return;

						}
					} catch (Exception e) {
						e.printStackTrace();
						messageHandler.sendMessage(messageHandler.obtainMessage(3, "連線主機異常!!!"));
					}
				}					
			});
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}			
	}catch (Exception e) {
	}
	}
	//進度視窗
	private void showProgressDialog(){
		try{
			// A new dialog is created on every call; dismissProgressDialog only acts on the one
			// referenced last.
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("資料查詢中");
			progressDialog.setMessage("資料查詢中,請稍後!!!");
			progressDialog.setCancelable(false);
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	//取消進度視窗
	private void dismissProgressDialog(){
		if (null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	//更新日期文字欄位
	private void updateBirthText(){
		// Year, month and day are joined with dashes and month and day padded to two digits, for
		// example 1990, 3 and 7 become "1990-03-07".
		birthInput.setText(new StringBuilder()
		.append(year).append("-")
		.append(String.format("%02d", month))
		.append("-")
		.append(String.format("%02d",day))
		.append(""));
	}
	
	/**
	 * The request object and its callback are built only on the first call; later calls reuse them
	 * and just start request code 0 again, which onRequestPermissionsResult routes back into it.
	 */
	private void requestStoragePermission() {
		if (permissionRequest == null) {
			ArrayList<String> permissions = new ArrayList<String> ();
			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	        permissionRequest = new FeaturePermissionRequest(this, false, new FeaturePermissionRequest.FeatureCallback() {
				@Override
				public void onRationaleNeeded(FeaturePermissionRequest instance, int requestCode,	String[] permissions) {

				}

				@Override
				public void onCanceled(FeaturePermissionRequest instance, int requestCode) {
		            // Refusing the request closes this screen, since the feature cannot run
		            // without storage access.
		            Log.w(TAG, "Get External Storage Directory Request feature permissions request is canceled by user!");
		            Toast.makeText(CompensationOneActivity.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                    finish();
                    return;
				}

				@Override
				public void onResult(FeaturePermissionRequest instance, int requestCode,
						ArrayList<String> grantedPermissions, ArrayList<String> deniedPermissions) {
					// 所需權限全部取得時才讀取預設車牌
					if (new android.support.v4.util.ArraySet<>(permissions).equals(
							new android.support.v4.util.ArraySet<>(grantedPermissions))) {
						// Create Application Directories
						AppFileStore.createAppDirectories();
						if (!defaultCarNum.equals("")) {
							// The default car's JSON file is named after the plate and lives in a
							// folder of the same name under the external storage path built from
							// the system_car string.
							File carFile = new File(Environment.getExternalStorageDirectory()
									+ getString(R.string.system_car) + "/" + defaultCarNum, defaultCarNum);
							Map<String, Object> carJson = null;
							try {
								carJson = AppFileStore.readJsonFile(carFile);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
							if (carJson != null) {
								// CarNum is split on dashes, and only when it yields at least two
								// parts are the first two placed into the plate fields, for
								// example "ABC-1234" gives "ABC" and "1234".
								String[] defaultCarNumber = carJson.get("CarNum").toString().split("-");
								if (defaultCarNumber.length >= 2){
									carTablet1Input.setText(defaultCarNumber[0]);
									carTablet2Input.setText(defaultCarNumber[1]);
								}
							}
						}
					}
					else {
						Toast.makeText(CompensationOneActivity.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                        finish();
                        return;
					}
				}
			});
	        for (String permission : permissions) {
	        	permissionRequest.addPermission(permission);
	        }
		}
		permissionRequest.startRequest(0);
	}
	
	//設定上方文字
	@Override
	public String getScreenName() {
		return null;
	}
	
	//民國年轉西元年
	public String toWesternDate(String twDate){
		// The input must be dash-separated with at least three parts and a numeric first part, or
		// this throws.
		String[] datetime = twDate.split("-");
		 
		// A year below 1911 is read as a Republic of China year and 1911 is added, so "80-05-12"
		// becomes "1991-05-12"; "1985-05-12" is returned unchanged.
		if(Integer.parseInt(datetime[0])<1911){
		return (Integer.parseInt(datetime[0])+1911)+"-"+datetime[1]+"-"+datetime[2];
		}
		else{
		return twDate;
		}
	}
	// Track Event
	public void sendTrackingEvent(String category, String action, String label) {
		// Get tracker.
		Tracker tracker = EasyTracker.getInstance(context);
		// Build event.
		if (tracker != null) {
			tracker.send(MapBuilder.createEvent(category, action, label, null).build());
		}
	}
	
	//將日期解析儲存，並顯示
	protected void parseDateAndShow(String date) 
	{
		// Only a string with exactly three parts changes the stored date and the field; anything
		// else is ignored without a message.
		String[] dateParts = date.split("-");
		if(dateParts.length==3)
		{
			year=Integer.valueOf(dateParts[0]);
			month =Integer.valueOf(dateParts[1]);
			day = Integer.valueOf(dateParts[2]);
			updateBirthText();
		}
	}
	//提示訊息視窗
	public void showToast(String message){
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.show();
	}
	//啟動另一個activity後再回來後執行的動作
		@Override
		protected void onActivityResult(int requestCode,int resultCode,Intent data){
			Bundle carExtras;
			// Branches on the result code the returning screen sets rather than on the request
			// code; the values 27, 65 and 66 match the request codes used for the date, ID and
			// plate screens.
			switch(resultCode){
				//生日選取
				case 27:
					parseDateAndShow(data.getExtras().getString("datestr"));
					break;
				
				//身分證選取
				case 65:
					cusBirth = data.getExtras().getString("CusBir");
					// An empty birthday from the ID screen leaves the current date untouched.
					if (!cusBirth .equals("")) {
						parseDateAndShow(cusBirth);
					}
					break;
					
				//車牌選取
				case 66:
					carExtras = data.getExtras();
					carTablet1Input.setText(carExtras.getString("CarTablet1"));
					carTablet2Input.setText(carExtras.getString("CarTablet2"));
					break;
				default:
					break;
			}
		}
		
	@Override
	public void onBackPressed() {
		
		// Without a network connection, back opens FunctionList and closes this screen instead of
		// returning to the previous one.
		if(!PhoneUtil.isNetworkAvailable(this)){
			Intent functionListIntent = new Intent();
			functionListIntent.setClass(this, FunctionList.class);
			startActivity(functionListIntent);
			finish();
		}else{
			super.onBackPressed();//放在最後
		}				
	}	

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.compensation1);
		setTitle("理賠查詢");
		
		// The default ID and car number come from this preferences file; defaultCarNum is used
		// later when storage permissions are granted.
		prefs = getSharedPreferences("cathayins_b2c_Preference", MODE_PRIVATE);
		userId = prefs.getString("defaultID", "");
		defaultCarNum =prefs.getString("defaultCar", "");
		bindViews();
		// Listener setup depends on bindViews having filled statusRadioGroup just above.
		setStatusListener(); //查詢狀態監聽
		setButtonAction(getString(R.string.go_back), new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendTrackingEvent("理賠查詢", "理賠查詢_回主頁", "ClaimsQuery_Back");
				onBackPressed();
			}
		});
		// Only the back button is used on this screen; the base class's second button is hidden.
		setSecondButtonHidden(true);		

		 Button confirmButton = (Button) findViewById(R.id.but_confirm); //確認查詢
		 confirmButton.setOnClickListener(confirmListener);
		 Button clearButton = (Button) findViewById(R.id.but_clear); //清除
		 clearButton.setOnClickListener(clearListener);
		 
		/** 點選身分證查詢 */
		ImageView arrowID = (ImageView) findViewById(R.id.arrow_ID);
		arrowID.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("SHOW_FLAG", "compensation");
				Intent basicInfoIntent = new Intent(context,Basic_InfoQueryActivity.class);
				basicInfoIntent.putExtra("PARAMS", bundle);
				// The ID screen is expected to return result code 65 with a "CusBir" birthday,
				// which onActivityResult parses into the date.
				startActivityForResult(basicInfoIntent, 65);
			}
		});
		
		/** 點選車牌查詢 */
		ImageView arrowID2 = (ImageView) findViewById(R.id.arrow_ID2);
		arrowID2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("SHOW_FLAG", "compensation");
				Intent carInfoIntent = new Intent(context,Car_InfoQueryActivity.class);
				carInfoIntent.putExtra("PARAMS", bundle);
				// The plate screen is expected to return result code 66 with the two plate parts
				// under "CarTablet1" and "CarTablet2".
				startActivityForResult(carInfoIntent, 66);
			}
		});

		idInput = (EditText) findViewById(R.id.text_id);
	    carTablet1Input = (EditText) findViewById(R.id.CarTablet1);
	    carTablet2Input = (EditText) findViewById(R.id.CarTablet2);
	    claimNoInput = (EditText) findViewById(R.id.text_compensationnum);       
	     
	    birthInput  = (EditText) findViewById(R.id.text_birth);
		birthInput.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("SHOW_FLAG", "compensation_query");
				// The current year, month and day are passed so the date screen can open on the
				// date already chosen.
				bundle.putInt("mYear", year);
				bundle.putInt("mMonth", month);
				bundle.putInt("mDay", day);

				Intent dateIntent = new Intent(context,DateActivity.class);
				dateIntent.putExtra("PARAMS", bundle);
				startActivityForResult(dateIntent, 27);
			}
		});
	     
	     //取得前次功能傳遞資料
	     Bundle extras = getIntent().getExtras();
	     
	     // The launching intent must carry an extras bundle; a non-empty user_id fills the ID
	     // field and locks it against editing.
	     if(extras.getString("user_id") != null && !extras.getString("user_id").equals("")){					
	    	 userId = extras.getString("user_id");
	    	 idInput.setText(userId);
	    	 idInput.setEnabled(false);
	     }
	     if (extras.getString("birthday") != null && !extras.getString("birthday").equals("")) {
	    	 birthInput.setText(extras.getString("birthday"));
	    	 // The birthday extra must have three dash-separated numeric parts; they seed year,
	    	 // month and day so the date screens open on it.
	    	 String[] birthdayParts = extras.getString("birthday").split("-");
			 year = Integer.parseInt(birthdayParts[0]);
			 month =Integer.parseInt(birthdayParts[1]);
			 day = Integer.parseInt(birthdayParts[2]);
	     }
	     //驗證有沒有取得寫外部記憶體權限
	     requestStoragePermission();
	}
	
	@Override
	protected Dialog onCreateDialog(int id){
		switch(id){
		case 0:
			// Dialog id 0 is a date picker seeded with the stored date whose choice goes through
			// dateSetListener; any other id yields no dialog.
			return new DatePickerDialog(this,dateSetListener,year,month,day);
		}		  
		return null;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		switch (requestCode) {
		case 0:
    		// Request code 0 is the one requestStoragePermission starts with, so only its answers
    		// are forwarded to the permission request object.
    		permissionRequest.handleResult(requestCode, permissions, grantResults);
    		break;
		default:
			break;
		}
	}
}
