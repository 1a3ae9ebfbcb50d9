/*
 * Collects a policy lookup, either by national ID plus birthday or by VAT number, with a two-part
 * car plate required in both modes. It checks the inputs and posts a JSON request to the car
 * policy query service. Birthdays are held in the year, month and day fields as ROC years and
 * become Gregorian only when posted. Picker screens, the date dialog and saved preferences feed
 * those fields and the inputs, and a response that lists policy types is handed to
 * PolicyQueryTwoActivity. A message handler carries progress-dialog and toast updates, and startup
 * ends with a storage-permission request whose success prefills the saved default car.
 */
package com.cytarel.PolicyQuery;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import app.permission.FeaturePermissionRequest;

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
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PolicyQueryOneActivity extends BaseDetailActivity {
	
	private static final String TAG = PolicyQueryOneActivity.class.getName();
	
	private Context context;
	private ProgressDialog progressDialog;
	private SharedPreferences prefs;
	private FeaturePermissionRequest permissionHelper;
	
	private RadioGroup queryGroup;
    private RadioButton idQueryButton;
    private RadioButton carQueryButton;
    private LinearLayout idLayout;
    private LinearLayout birthLayout;
    private LinearLayout carLayout;
    /**
     * Selects which inputs validateInput requires and which value goes onward as rInsID; it starts
     * true, so person mode applies until the radio group reports a change.
     */
    private boolean isPersonQuery = true;
    
    /**
     * Birthday parts: an ROC year, a month and a day. submitQuery adds 1911 to year when posting,
     * and both the date screen and the date dialog are seeded from these values.
     */
    private int year;
    private int month;
    private int day;
    
    EditText idInput;
    EditText birthInput;
    EditText carPart1Input;
    EditText carPart2Input;
    EditText vatInput;
    
    /**
     * Holds the last datestr returned by the date screen under result code 26.
     */
    String pendingDate = "";
	String birthDate = "";
	
	/**
	 * Response values from the last query; they live on the activity and persist between queries.
	 */
	int insHolder;
	String insName = "";
	String reportDate = "";
	ArrayList policyTypes;
	String errorMessage = "";
	
	String userId = "";
	String defaultCar = "";
	
	/**
	 * UI Handler.
	 */
	private final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		    String errStr = "";
		    // The Handler is built with no Looper argument, so it binds to the thread constructing
		    // the activity. what 1 shows the progress dialog, 2 hides it, 3 hides it and toasts
		    // msg.obj, and 4 empties every input; other codes are ignored.
		    switch(msg.what)
		    {
		        case 1:
		            showProgressDialog();
		            break;
		        case 2:
		            dismissProgressDialog();
		            break;
		        case 3:
		            // obj must be a String; validateInput and onSuccess pass the message text
		            // here.
		            errStr = (String)msg.obj;
		            dismissProgressDialog();
	                showToast(errStr);
		            break;
		        case 4:
		            idInput.setText("");
		            carPart1Input.setText("");
		            carPart2Input.setText("");
		            birthInput.setText("");
		            vatInput.setText("");
		            break;
		    }
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set first, because trackEvent and the picker intents below use it.
		context = PolicyQueryOneActivity.this;
		setContentView(R.layout.policyquery1);
        setTitle("保單查詢");
        prefs = getPreferences(Context.MODE_PRIVATE);
		// This assignment replaces the one above, so defaultID and defaultCar are read from the
		// named preferences file and fall back to empty strings.
		prefs = getSharedPreferences("cathayins_b2c_Preference", Context.MODE_PRIVATE);
		userId = prefs.getString("defaultID", "");
		defaultCar = prefs.getString("defaultCar", "");
        // The header button logs an analytics event, then runs the same back logic as the system
        // key, so loss of network also routes to FunctionList.
        setButtonAction(getString(R.string.go_back), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	trackEvent("保單查詢","保單查詢_回主頁","PolicyQuery_Back");
            	onBackPressed();
            }
        });
        setSecondButtonHidden(true);
		
		// bindViews must run before bindListeners, which attaches to queryGroup, and before any
		// visibility update.
		bindViews();
        bindListeners();
        
        // Confirm button.
        Button confirmButton = (Button) findViewById(R.id.but_confirm);
        confirmButton.setOnClickListener(confirmListener);
        
        // Clear button.
        Button clearButton = (Button) findViewById(R.id.but_clear);
        clearButton.setOnClickListener(clearListener);
        
        // ID.
        ImageView ownerPickerArrow = (ImageView) findViewById(R.id.arrow_ID);
        // Picking a stored person returns result code 55; onActivityResult copies only the CusBir
        // birthday from it.
        ownerPickerArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Bundle bundle = new Bundle();
                bundle.putString("SHOW_FLAG", "policy");
                Intent intent = new Intent(context, Basic_InfoQueryActivity.class).putExtra("PARAMS", bundle);
                startActivityForResult(intent,55);
            }
        });
       
        // 車牌.
        ImageView carPickerArrow = (ImageView) findViewById(R.id.arrow_ID2);
        // Picking a stored vehicle returns result code 56 with the two plate parts.
        carPickerArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Bundle bundle = new Bundle();
               	bundle.putString("SHOW_FLAG", "policy");
                Intent intent = new Intent(context, Car_InfoQueryActivity.class).putExtra("PARAMS", bundle);
                startActivityForResult(intent,56);
            }
        });
        
        idInput = (EditText) findViewById(R.id.text_id);
        carPart1Input = (EditText) findViewById(R.id.CarTablet1);
        carPart2Input = (EditText) findViewById(R.id.CarTablet2);
        birthInput = (EditText) findViewById(R.id.text_birth);
        // Tapping the birthday opens DateActivity seeded with the year, month and day fields; it
        // answers with result code 26 and a datestr.
        birthInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Bundle bundle = new Bundle();
            	bundle.putString("SHOW_FLAG", "policy_query");
            	bundle.putInt("mYear", year);
            	bundle.putInt("mMonth", month);
            	bundle.putInt("mDay", day);
                Intent intent = new Intent(context, DateActivity.class).putExtra("PARAMS", bundle);
            	startActivityForResult(intent, 26);
            }
        });

        // The launching intent must carry extras, because getString is called on this bundle
        // directly. A non-empty user_id fills the ID field and disables it, so the queried person
        // cannot be edited.
        Bundle bundle = this.getIntent().getExtras();
        boolean haveID = (bundle.getString("user_id")!=null) && !bundle.getString("user_id").equals("");
        if (haveID) {
        	userId = bundle.getString("user_id");
        	idInput.setText(userId);
        	idInput.setEnabled(false);
        }
        
        // A birthday extra must be three numeric parts joined by '-'. The year is stored as given
        // and submitQuery adds 1911, so '80-05-09' posts 1991-05-09.
        if ((bundle.getString("birthday")!=null) && !bundle.getString("birthday").equals("")){
        	birthInput.setText(bundle.getString("birthday"));
        	String bDate = bundle.getString("birthday");
        	String[] birthYMD = bDate.split("-");
        	year = Integer.parseInt(birthYMD[0]);
        	month = Integer.parseInt(birthYMD[1]);
        	day = Integer.parseInt(birthYMD[2]);	
        }

        // Default to today's date 20 years earlier (ROC year).
        final Calendar c = Calendar.getInstance();
    	if (birthInput.getText().toString().isEmpty()) {
    		// Runs only when no birthday extra filled the text. For example, a current Gregorian
    		// year of 2020 gives 2020 - 1911 - 20 = 89, and adding 1 to Calendar.MONTH makes the
    		// month 1-based.
    		year = c.get(Calendar.YEAR)-1911-20;
    		month = c.get(Calendar.MONTH)+1;
    	    day = c.get(Calendar.DAY_OF_MONTH);
    	    
    		// The text shows the year, month and day fields, which are what submitQuery posts.
    		String myYear = String.valueOf(year);
    		// Month and day are zero-padded to two digits and the year is not, so 89, 3, 5 reads
    		// '89-03-05'.
    		String myMonth = String.valueOf(month).length()==1? "0"+month : String.valueOf(month);
    		String myDay = String.valueOf(day).length()==1? "0"+day : String.valueOf(day);
    		birthInput.setText(myYear + "-" + myMonth + "-" + myDay);
    	}

        // Called last, so the prefill done in the permission callback writes to car inputs that
        // are already bound.
        requestStoragePermission();
	}
	
	private void bindViews() {
        queryGroup = (RadioGroup) findViewById(R.id.rgroup);
        idQueryButton = (RadioButton) findViewById(R.id.rbQuery1);
        carQueryButton = (RadioButton) findViewById(R.id.rbQuery2);
        idLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        birthLayout = (LinearLayout) findViewById(R.id.linearLayout2);
        carLayout = (LinearLayout) findViewById(R.id.linearLayout7);
        vatInput = (EditText) findViewById(R.id.text_vat_number);
    }

    private void bindListeners() {
        queryGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
                    case R.id.rbQuery1:
                        isPersonQuery = true;
                        // Query by person.
                        break;
                    case R.id.rbQuery2:
                        isPersonQuery = false;
                        // Query by company.
                        break;
                }
            	// Update UI.
            	updateViewVisibility();
            }
        });
    }

    /**
     * Called only from the radio listener, so the initial visibility comes from the layout. Person
     * mode shows the ID and birthday rows and hides carLayout, and company mode does the reverse.
     * Cursors are turned on for the active mode but never turned off.
     */
    private void updateViewVisibility() {
        if (isPersonQuery) {
            idInput.setCursorVisible(true);
            idLayout.setVisibility(View.VISIBLE);
            birthLayout.setVisibility(View.VISIBLE);
            carLayout.setVisibility(View.GONE);
        } else {
            idLayout.setVisibility(View.GONE);
            birthLayout.setVisibility(View.GONE);
            vatInput.setCursorVisible(true);
            carLayout.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Copies the picker's year, monthOfYear and dayOfMonth into the fields as delivered, then
     * rewrites the text; the dialog comes from onCreateDialog with id 0.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int selectedYear,  int monthOfYear, int dayOfMonth) {
			year = selectedYear;
			month = monthOfYear;
			day = dayOfMonth;
			updateBirthText();
		}
    };
    
    private View.OnClickListener confirmListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	// The dialog opens before validation; every validation failure sends what 3, which
        	// closes it again.
        	showProgressDialog();
            submitQuery();
        }
    };

    private View.OnClickListener clearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the text is cleared; the year, month and day fields keep their values, and the
            // date picker opens on them.
            idInput.setText("");
            carPart1Input.setText("");
            carPart2Input.setText("");
            birthInput.setText("");
            vatInput.setText("");
        }
    };
    /**
     * Update birth text.
     */
    private void updateBirthText() {
    	// The year is left unpadded while month and day take two digits, so year 89, month 3, day
    	// 5 becomes '89-03-05'.
    	birthInput.setText(new StringBuilder().append(year)
                .append("-")
                .append(String.format("%02d", month))
                .append("-")
                .append(String.format("%02d", day)).append(""));
    }
    
    /**
     * Submit query, if input validate pass, then go to query second step.
     */
    private void submitQuery() {
    	// add google analytics event
    	trackEvent("保單查詢","保單查詢_確認查詢","PolicyQuery_Send");
    	// ID, plate parts and VAT number are trimmed and upper-cased, so ' a123456789 ' is checked
    	// and sent as 'A123456789'.
    	String id = idInput.getText().toString().trim().toUpperCase();
        // The posted birthday is built from the fields, not from the text: ROC year 89, month 3,
        // day 5 gives '2000-03-05'.
        String birth = (year + 1911) + "-" + String.format("%02d", month) + "-" + String.format("%02d", day);
        String carPart1 = carPart1Input.getText().toString().trim().toUpperCase();
        String carPart2 = carPart2Input.getText().toString().trim().toUpperCase();
        // With both parts empty this is just '-', which validateInput treats as no plate.
        String car = carPart1 + "-" + carPart2;
        String vatNumber = vatInput.getText().toString().trim().toUpperCase();
        
        // Parameters validate.
        if (!validateInput(id, birth, car, carPart1, carPart2, vatNumber))
        {
            return;
        }
        
        // post json 方式
       try
       {
  		   AsyncHttpClient client = new AsyncHttpClient();
  		   client.setBasicAuth("<username>", "<password>");
  		   // The request carries the ID, the Gregorian birthday and the plate, with CUSTOMER_TYPE
  		   // and FROM as fixed strings. The VAT number takes part in validation and in the rInsID
  		   // passed onward, not in this body.
  		   JSONObject queryRequest = new JSONObject();
  		   queryRequest.put("CUSTOMER_TYPE", "1");
  		   queryRequest.put("CUSTOMER_ID", id);
  		   queryRequest.put("BIRTHDAY", birth);
  		   queryRequest.put("CAR_NO", car);
  		   queryRequest.put("FROM", "2");
  		   
  		   // The body is the JSON text encoded as UTF-8 and labelled application/json. An
  		   // exception from put or getBytes goes to the outer catch at the end of this method.
  		   ByteArrayEntity entity = new ByteArrayEntity(queryRequest.toString().getBytes("UTF-8"));
  		   entity.setContentType(new BasicHeader("Content-Type", "application/json"));
  		   
  		   String url = ServiceUrls.getCarPolicyQueryUrl();
  		   client.post(this.getApplicationContext(), url, entity, "application/json", new AsyncHttpResponseHandler() {
 	
 			@Override
 			public void onStart() {
 			}
 		
 			@Override
 			public void onRetry(int returnCode) {
 			}
 		
 			@Override
 			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
 				Log.d(className, String.valueOf(statusCode));
 				try
 				{
 					// Setup final result.
 					String finalResult = new String(response);
 					
 					// Parsing return code.
 					new JSONObject(finalResult).optString("returnCode").trim();
				    
				    // Reached only if the body parsed as a JSON object; otherwise the catch below
				    // closes the dialog and toasts the connection failure with the status code.
				    dismissProgressDialog();
				    if(finalResult != null)
		            {
				    	try
				    	{
				            // rInsHolder must be present and numeric, and rErrMsg must be present,
				            // because both are dereferenced. Any failure here other than
				            // JSONException goes to the outer catch and its toast.
				            Map root = JsonMapper.parseJsonToMap(finalResult);
				            insHolder = Integer.parseInt(root.get("rInsHolder").toString());	
				            insName = (String) root.get("rInsName");
				            reportDate = (String) root.get("rReportDte");
				            policyTypes = (ArrayList) root.get("rPolicyType");
				            errorMessage = (String) root.get("rErrMsg");
				            // A non-empty rErrMsg is toasted through what 3, and the method
				            // returns before navigation.
				            if(!errorMessage.equals(""))
				            {
				            	messageHandler.sendMessage(messageHandler.obtainMessage(3, errorMessage));
				            	return;
				            }
				    	}
				        catch (JSONException e) {
				            e.printStackTrace();
				        }
				    }
				    
				    // Setup car tablet for passing to next activity.
				    String formattedCarTablet = carPart1Input.getText().toString().trim().toUpperCase() + "-" + carPart2Input.getText().toString().trim().toUpperCase();
				    
				    // The plate is re-read from the inputs when the response arrives, not taken
				    // from the request. Navigation needs a non-empty rPolicyType list; otherwise
				    // the dialog closes and no message is shown.
				    if ((policyTypes != null) && (policyTypes.size() > 0))
				    {
				    	messageHandler.sendEmptyMessage(2);
		                Intent intent = new Intent();
	
		                Bundle bundle = new Bundle();
		                bundle.putString("rInsName", insName);
		                bundle.putString("rCarTablet", formattedCarTablet);
		                bundle.putString("final_result", finalResult);
		                // The next screen receives the raw response as final_result plus the mode
		                // flag. rInsID is the ID in person mode and the VAT number in company
		                // mode, both read from the inputs at this moment.
		                bundle.putBoolean("IsQueryPerson", isPersonQuery);
		                if (isPersonQuery)
		                {
		                	bundle.putString("rInsID", idInput.getText().toString().trim().toUpperCase());
		                } else {
		                	bundle.putString("rInsID", vatInput.getText().toString().trim().toUpperCase());
		                }
		
		                intent.putExtras(bundle);
		                intent.setClass(PolicyQueryOneActivity.this, PolicyQueryTwoActivity.class);
		
		                PolicyQueryOneActivity.this.startActivity(intent);
				    }
				    else
				    {
				    	messageHandler.sendEmptyMessage(2);
				    }
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					dismissProgressDialog();
					showToast("連接主機失敗:"+statusCode);
				}
 			}
 		
 			@Override
 			public void onFailure(int statusCode, Header[] headers,
 					byte[] errorResponse, Throwable e) {
 				// Transport and HTTP errors close the dialog and toast the status code.
 				Log.d(className, String.valueOf(statusCode));
 				dismissProgressDialog();
				showToast("連接主機失敗:"+statusCode);
 			}
  		   });
       }
       catch(Exception ex){
    	   // Errors while building the request are only printed and no handler message is sent, so
    	   // the dialog opened by confirmListener stays up.
    	   ex.printStackTrace();
       }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which toasts its message through
     * what 3 and returns false. The network check comes first. Person mode then needs an ID, a
     * valid national ID format and non-empty birthday text, and company mode needs a VAT number.
     * Both modes then need a valid plate.
     */
    private boolean validateInput(String id, String birth, String car, String carPart1, String carPart2, String vat) {
    	// Has network?
        if(!PhoneUtil.isNetworkAvailable(this))
        {
            messageHandler.sendMessage(messageHandler.obtainMessage(3, "目前無網路連線，請開啟wifi或3G網路!"));
            return false;
        }
        else
        {
            if(isPersonQuery)
            {
                // 身分證欄位沒填
                if(id.equals(""))
                {
                    messageHandler.sendMessage(messageHandler.obtainMessage(3, "請填寫身分證字號!!!"));
                    return false;
                }
                
                // 身分證格式
                if(!InputValidator.isNationalIdFormat(id))
                {
                    messageHandler.sendMessage(messageHandler.obtainMessage(3, "請輸入正確身分證!!!"));
                    return false;
                }

                // 生日沒填
                if(birthInput.getText().toString().equals(""))
                {
                    messageHandler.sendMessage(messageHandler.obtainMessage(3, "請填寫生日!!!"));
                    return false;
                }
            }
            else
            {
                // 統一編號沒填
                if(vat.equals(""))
                {
                    messageHandler.sendMessage(messageHandler.obtainMessage(3, "請填寫統一編號!!!"));
                    return false;
                }
            }

            //車牌驗證
            if (car.equals("-")) {
            	// '-' means both parts are empty. A single empty part passes this check and is
            	// left to the isAlphanumeric test below.
            	messageHandler.sendMessage(messageHandler.obtainMessage(3, "請填寫車牌!!!"));
            	return false;
            }
            
            // 車牌格式驗證
            if (!InputValidator.isAlphanumeric(carPart1) || !InputValidator.isAlphanumeric(carPart2)) {
            	messageHandler.sendMessage(messageHandler.obtainMessage(3, "請輸入正確車牌!!!"));
            	return false;
            }
        }
        
        return true;
    }
    
    /**
     * Each call builds and shows a new non-cancelable dialog and replaces the reference, so
     * dismissProgressDialog reaches only the most recent one.
     */
    private void showProgressDialog() {
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("資料查詢中");
            progressDialog.setMessage("資料查詢中,請稍後!!!");
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private void dismissProgressDialog() {
        // Does nothing when no dialog has been shown or it is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    
    /**
     * Request storage permission, then fill in the default car number.
     */
    private void requestStoragePermission() {
        // The helper and its callback are built once per activity instance; later calls reuse it
        // and only start a new request.
        if (permissionHelper == null) {
        	final ArrayList permissionList = new ArrayList();
        	permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        	permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionHelper = new FeaturePermissionRequest(this, false, new FeaturePermissionRequest.FeatureCallback() {
                @Override
                public void onCanceled(FeaturePermissionRequest request, int requestCode) {
                    // User canceled the request. Go back and finish.
                    Log.w(TAG, "Get External Storage Directory Request feature permissions request is canceled by user!");
                    Toast.makeText(PolicyQueryOneActivity.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                    finish();
                }
                @Override
                public void onResult(FeaturePermissionRequest featurePermission, int requestCode, ArrayList<String> allowed, ArrayList<String> denied) {
                    // Compare allowed and target permissions.
                    Set<String> allowedPermissionSet = new ArraySet<String>(allowed);
                    Set<String> targetPermissionSet = new ArraySet<String>(permissionList);

                    if (allowedPermissionSet.equals(targetPermissionSet)) {
                        // All target permissions are allowed.
                        // Continue processing...
                        AppFileStore.createAppDirectories();
                       if (!defaultCar.equals("")) {
                    	   	// The file lies in a folder named defaultCar, under the external
                    	   	// storage root plus the system_car string, and the file itself is also
                    	   	// named defaultCar.
                    	   	String appCarSavePath = Environment.getExternalStorageDirectory() + getString(R.string.system_car) + "/" + defaultCar;
     						File carFile = new File(appCarSavePath, defaultCar);
     						 
     						Map<String, Object> carInfo = null;
     						try {
     							// A missing file is printed and leaves carInfo null, so no prefill
     							// happens.
     							carInfo = AppFileStore.readJsonFile(carFile);
     						} catch (FileNotFoundException e) {
									e.printStackTrace();
							}
     						 
     						if (carInfo != null) {
     							// CarNum is split on '-', so 'AB-1234' fills 'AB' and '1234'.
     							// Parts past the second are dropped, and fewer than two parts
     							// leave the inputs unchanged.
     							String[] carNumParts = carInfo.get("CarNum").toString().split("-");
     							
     							if (carNumParts.length >= 2) {
   								 carPart1Input.setText(carNumParts[0]);
   								 carPart2Input.setText(carNumParts[1]);
   							 }
     						}
                       }
                    }
                    else {
                        // Not all permissions are granted. Cannot handle this situation. Go back and finish.
                    	Toast.makeText(PolicyQueryOneActivity.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                    	finish();
                    }
                }
                @Override
                public void onRationaleNeeded(FeaturePermissionRequest request, int requestCode, String[] permissions) {
                    // Not needed.
                    // Leave blank.
                }
            });

            // Setup target permissions.
            for(Object permission : permissionList) {
                permissionHelper.addPermission((String)permission);
            }
        }
        // Code 0 ties this request to the branch in onRequestPermissionsResult that forwards
        // results back to the helper.
        permissionHelper.startRequest(REQUEST_SPECIAL);

	}
    
    private static final int REQUEST_SPECIAL = 0;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_SPECIAL:
            	// handleResult fires the onCanceled or onResult callback built in
            	// requestStoragePermission.
            	permissionHelper.handleResult(requestCode, permissions, grantResults);
            	break;
        }
    }

	@Override
	public String getScreenName() {
		return null;
	}
	
	/**
	 * Acts only on exactly three '-'-separated parts, and a non-numeric part throws
	 * NumberFormatException. '89-3-5' is stored as 89, 3, 5 and rewritten as '89-03-05'.
	 */
	protected void parseBirthday(String birth) {
		String[] birthYMD = birth.split("-");
		if (birthYMD.length == 3) {
			year = Integer.valueOf(birthYMD[0]);
			month = Integer.valueOf(birthYMD[1]);
			day = Integer.valueOf(birthYMD[2]);
			updateBirthText();
		}
	}
	public void trackEvent (String category, String action, String label){
		// Sends the event with no value and does nothing if no tracker is returned.
		Tracker tracker = EasyTracker.getInstance(context);
		if (null != tracker) {
			tracker.send(MapBuilder.createEvent(category,action,label,null).build());
		}
	}
	
	public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
	@Override
	public void onBackPressed(){
		// Without a network the activity opens FunctionList and finishes, instead of returning to
		// the previous screen.
		if (!PhoneUtil.isNetworkAvailable(this)) {
			Intent intent = new Intent();
			intent.setClass(PolicyQueryOneActivity.this,FunctionList.class);
			startActivity(intent);
			finish();
		}
		else	{
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Dispatch is on resultCode, not requestCode, so the picker screens must return 55, 56 or
		// 26 as their result codes. Any other result, including a cancel, is ignored.
		switch (resultCode) {
        case 55:
        	//取CusBir
            Bundle bundle = intent.getExtras();
            // Only the birthday is taken from a picked person, and an empty one leaves the fields
            // unchanged.
            birthDate = bundle.getString("CusBir");
            if (!birthDate.equals(""))	{
            	parseBirthday(birthDate);
            }
            
            break;
        case 56:
        	//取CarTablet1,2
            Bundle carbundle = intent.getExtras();
            carPart1Input.setText(carbundle.getString("CarTablet1"));
	        carPart2Input.setText(carbundle.getString("CarTablet2"));
            break;
        case 26:
        	 // This reassigns the bundle declared under case 55, which stays in scope across the
        	 // whole switch; datestr then goes through parseBirthday like CusBir.
        	 bundle = intent.getExtras();
   	    	 pendingDate = bundle.getString("datestr");
             parseBirthday(pendingDate);
             break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Id 0 builds a picker seeded with the fields that reports through dateSetListener; any
		// other id returns null.
		case 0:
			return new DatePickerDialog(this,
		    dateSetListener,
		    year, month, day);
		}	
		return null;
	}
}
