/*
 * Runs the third and final step of a claim application: it shows a description stamped with the
 * current time, lets the user sign, and then sends the data on. onCreate wires the two toolbar
 * buttons, and then bindViews loads the intent extras into the static applicationData before
 * populateViews reads its folder name. Three storage-permission requests use codes 0, 1 and 2 for
 * displaying the signature, sending, and refreshing after signing. onRequestPermissionsResult
 * routes each result to the matching request object. Both the back and send paths pass every field
 * on in a bundle, to CompensationNewApplyTwo or to CompensationApplyState.
 */
package com.cytarel.compensation.application;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.permission.FeaturePermissionRequest;
import com.cytarel.common.BaseDetailActivity;
import com.cytarel.main.R;
import com.cytarel.utils.ImageFileNames;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 第3步 送出
 * 
 *
 */
public class CompensationNewApplyThree extends BaseDetailActivity implements View.OnClickListener {

	private static final String TAG = CompensationNewApplyThree.class.getName();
	private Context context;

	/**
	 * Static, so its values outlive this activity and are shared by every instance.
	 * readIntentExtras overwrites it field by field only when extras are present.
	 */
	public static CompensationApplyData applicationData = new CompensationApplyData();

	private ProgressDialog uploadDialog;

	/**
	 *  Request code for requesting signature.
	 */
	private final int signRequestCode = 0xC9;

	// Feature permission requests and callbacks.
	private FeaturePermissionRequest permissionRequest;
	/**
	 * Rebuilt on every press of the send button and started with code 1.
	 */
	private FeaturePermissionRequest sendPermissionRequest;
	/**
	 * Rebuilt after each signature result and started with code 2.
	 */
	private FeaturePermissionRequest signPermissionRequest;

	/**
	 * Default decode options, shared by both places that load the signature image.
	 */
	private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	private TextView descriptionView;
	private TextView resignNoteView;
	private Button signButton;
	private ImageButton signImageButton;
	/**
	 * Set only after the storage permissions are fully granted in requestStoragePermission; until
	 * then it stays empty.
	 */
	public String filePath = "";
	/**
	 * Copied from applicationData in populateViews before requestStoragePermission runs, because
	 * the filePath built in the permission callback depends on it.
	 */
	private String folderName = "";

	private void showToast(String message){
		Toast.makeText(CompensationNewApplyThree.this, message, Toast.LENGTH_SHORT).show();	
	}

	/**
	 * The dialog cannot be cancelled by the user, so it stays on screen until dismissUploadDialog
	 * is called.
	 */
	private void showUploadDialog(){
		try{
			uploadDialog=new ProgressDialog(CompensationNewApplyThree.this);
			uploadDialog.setTitle("資料上傳");
			uploadDialog.setMessage("資料上傳中,請稍後!!!");
			uploadDialog.setCancelable(false);
			uploadDialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void dismissUploadDialog(){
		if (uploadDialog!=null && uploadDialog.isShowing())
			uploadDialog.dismiss();
	}

	/**
	 * Created on the thread that builds the activity, so handleMessage runs there. Code 1 shows
	 * the upload dialog, code 2 hides it, and code 3 hides it and toasts msg.obj, which must be a
	 * String. Other codes are ignored.
	 */
	private Handler uiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:{
				showUploadDialog();
			}break;
			case 2:{
				dismissUploadDialog();
			}break;
			case 3:{
				String message = (String)msg.obj; 
				dismissUploadDialog();
				showToast(message);
			}break;
			default:{
			}break;
			}//switch
		}
	};


	/**
	 * Requests the storage permissions and shows the saved signature if there is one.
	 */
	private void requestStoragePermission() {

		// The request object is built only once and reused; later calls just start it again.
		if (permissionRequest == null) {
			final ArrayList<String> permissions = new ArrayList<String>();

			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

			permissionRequest = new FeaturePermissionRequest(CompensationNewApplyThree.this, false,
					new FeaturePermissionRequest.FeatureCallback() {
				@Override
				public void onCanceled(final FeaturePermissionRequest featurePermissionRequest, final int requestCode) {
					Log.w(TAG, "Get External Storage Directory Request feature permissions request is canceled by user!");

					Toast.makeText(CompensationNewApplyThree.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
					finish();
				}

				@Override
				public void onResult(final FeaturePermissionRequest featurePermissionRequest, final int requestCode,
						final ArrayList<String> granted, final ArrayList<String> denied) {
					// Comparing sets requires the granted list to match exactly the two requested
					// permissions, whatever their order. A partial grant falls to the else branch
					// and closes the page.
					final ArraySet<String> requestedSet = new ArraySet<String>(permissions);

					if (requestedSet.equals(new ArraySet<String>(granted))) {
						filePath = Environment.getExternalStorageDirectory() + getString(R.string.apply_folder) + "/" + folderName;
						// Same signature path as hasSignature and onActivityResult: storage root +
						// apply_folder + "/" + folderName + "/" + image name 5 for the car number. All
						// three must stay in step.
						String pathString = Environment.getExternalStorageDirectory() + getString(R.string.apply_folder) + "/"
								+ applicationData.getFolderName() + "/"
								+ ImageFileNames.buildImageFileName(5, applicationData.getCarNo());
						try{
							File signatureFile = new File(pathString);
							// With a saved signature, the image replaces the sign button and the
							// re-sign note appears. Without one, the sign button is shown and the
							// other two views are hidden.
							if(signatureFile.exists()){
								signImageButton.setImageBitmap(BitmapFactory.decodeFile(pathString, decodeOptions));
								signButton.setVisibility(android.view.View.GONE);
								signImageButton.setVisibility(android.view.View.VISIBLE);
								resignNoteView.setVisibility(android.view.View.VISIBLE);
							}
							else{
								signButton.setVisibility(android.view.View.VISIBLE);
								signImageButton.setVisibility(android.view.View.GONE);
								resignNoteView.setVisibility(android.view.View.GONE);
							}
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
					else {
						Toast.makeText(CompensationNewApplyThree.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
						finish();
					}
				}

				@Override
				public void onRationaleNeeded(final FeaturePermissionRequest featurePermissionRequest, final int requestCode, final String[] permissionsNeedRationales) {
				}
			});

			for (final String permission: permissions) {
				permissionRequest.addPermission(permission);
			}
		}

		// Code 0 is the value onRequestPermissionsResult maps back to permissionRequest.
		permissionRequest.startRequest(0);
	}

	@Override
	public String getScreenName() {
		return null;
	}

	public void trackEvent(String category, String action, String label){
		// Relies on context having been set in onCreate. When no tracker is returned, nothing is
		// sent.
		final Tracker tracker =  EasyTracker.getInstance(context);
		if(tracker!=null)
		tracker.send(MapBuilder.createEvent(category, action, label, null).build());
		}

	/**
	 * Returns false, after a toast asking the user to sign first, only when the signature file is
	 * missing. If checking the file throws, the exception is printed and the method still returns
	 * true.
	 */
	public boolean hasSignature()
	{
		String pathString = Environment.getExternalStorageDirectory() + getString(R.string.apply_folder) + "/"
				+ applicationData.getFolderName() + "/"
				+ ImageFileNames.buildImageFileName(5, applicationData.getCarNo());
		try{
			File signatureFile = new File(pathString);
			if(!signatureFile.exists()){
				Toast.makeText(this, "請先簽署後才可送出!!!", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Also reads the intent extras, so applicationData is filled before populateViews reads the
	 * folder name.
	 */
	public void bindViews() {
		resignNoteView = (TextView)findViewById(R.id.textview_resign_note);
		signButton = (Button)findViewById(R.id.button_sign);
		signImageButton = (ImageButton)findViewById(R.id.imageView_sign);
		descriptionView = (TextView)findViewById(R.id.textview_desciption);
		readIntentExtras();

	}

	/**
	 * Must run after bindViews, because it reads the folder name that readIntentExtras stored and
	 * uses the views that bindViews looked up.
	 */
	public void populateViews(){

		folderName = applicationData.getFolderName();

		// The folder name needs at least six "_"-separated parts, otherwise this throws; a null
		// name throws too. Example: "2017_05_01_10_30_00" becomes "2017-05-01 10:30:00".
		String[] folderNameParts = applicationData.getFolderName().split("_");
		String folderDateTime = folderNameParts[0] + "-" + folderNameParts[1] + "-" + folderNameParts[2] + " " + folderNameParts[3] + ":" + folderNameParts[4] + ":" + folderNameParts[5];

		// The description shows the current time, not a time taken from the folder name.
		Date curDate = new Date();
		SimpleDateFormat fm = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String pubDate = fm.format(curDate).toString();

		// Replaces the "{0}" placeholder in the apply_description string with the formatted time,
		// for example "2017/05/01 10:30:00".
		descriptionView.setText(getString(R.string.apply_description).replace("{0}", pubDate));

		// The signature preview is only set up inside this permission callback, so a denial
		// finishes the page before anything is shown.
		requestStoragePermission();

		signButton.setOnClickListener(this);
		signImageButton.setOnClickListener(this);

	}

	public void readIntentExtras(){

		// With no extras, applicationData keeps whatever a previous screen left in it. When extras
		// are present, any key that is missing sets its field to null, since getString returns
		// null for an absent key.
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if(bundle != null)
		{
			applicationData.setFolderName(bundle.getString("folderName"));
			applicationData.setIdentificationType(bundle.getString("IDNTFCTN_TYPE"));
			applicationData.setInsuredId(bundle.getString("INSURED_ID"));
			applicationData.setInsuredBirthday(bundle.getString("INSURED_BIRTHDAY"));
			applicationData.setInsuredDateTime(bundle.getString("INSURED_DATE_TIME"));
			applicationData.setCarNo(bundle.getString("CAR_NO"));
			applicationData.setApplyDivNo(bundle.getString("APPLLTE_DIV_NO"));
			applicationData.setAccidentProcess(bundle.getString("ACCIDENT_PROCESS"));
			applicationData.setProductCode(bundle.getString("PRODUCT_CODE"));
			applicationData.setReportFrom(bundle.getString("REPORT_FROM"));
			applicationData.setDriverName(bundle.getString("DRIVER_NAME"));
			applicationData.setDriverPhone(bundle.getString("DRIVER_PHONE"));
			applicationData.setDriverEmail(bundle.getString("DRIVER_EMAIL"));
			applicationData.setDriverMarriage(bundle.getString("DRIVER_MARRIAGE"));
			applicationData.setDriverRelativeInsured(bundle.getString("DRIVER_RELATIVE_INSURED"));
			applicationData.setConditionList((ArrayList)bundle.getSerializable("arrayConditionList"));
			applicationData.setInsuredPlace(bundle.getString("INSURED_PLACE"));
			applicationData.setInsuredContext(bundle.getString("INSURED_CONTEXT"));
			applicationData.setDriverId(bundle.getString("DRIVER_ID"));
			applicationData.setDriverBirthday(bundle.getString("DRIVER_BIRTHDAY"));

		}
	}


	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		// Only a result code equal to signRequestCode is acted on. The storage permissions are
		// then requested again with code 2, and the callback reloads the signature image or resets
		// the buttons.
		switch (resultCode) {
		case signRequestCode:

			final ArrayList<String> permissions = new ArrayList<String>();

			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

			signPermissionRequest = new FeaturePermissionRequest(CompensationNewApplyThree.this, false,
					new FeaturePermissionRequest.FeatureCallback() {
				@Override
				public void onCanceled(final FeaturePermissionRequest featurePermissionRequest, final int requestCode) {
					Log.w(TAG, "Get External Storage Directory Request feature permissions request is canceled by user!");

					Toast.makeText(CompensationNewApplyThree.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
					finish();
				}

				@Override
				public void onResult(final FeaturePermissionRequest featurePermissionRequest, final int requestCode,
						final ArrayList<String> granted, final ArrayList<String> denied) {
					final ArraySet<String> requestedSet = new ArraySet<String>(permissions);

					if (requestedSet.equals(new ArraySet<String>(granted))) {
						String pathString = Environment.getExternalStorageDirectory() + getString(R.string.apply_folder) + "/"
								+ applicationData.getFolderName() + "/"
								+ ImageFileNames.buildImageFileName(5, applicationData.getCarNo());
						try{
							File signatureFile = new File(pathString);
							if(signatureFile.exists()){
								signImageButton.setImageBitmap(BitmapFactory.decodeFile(pathString, decodeOptions));  //show on imageview
								signButton.setVisibility(android.view.View.GONE);
								signImageButton.setVisibility(android.view.View.VISIBLE);
								resignNoteView.setVisibility(android.view.View.VISIBLE);
							}
							else{
								signButton.setVisibility(android.view.View.VISIBLE);
								signImageButton.setVisibility(android.view.View.GONE);
								resignNoteView.setVisibility(android.view.View.GONE);
							}
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
					else {
						Toast.makeText(CompensationNewApplyThree.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
						finish();
					}
				}

				@Override
				public void onRationaleNeeded(final FeaturePermissionRequest featurePermissionRequest, final int requestCode, final String[] permissionsNeedRationales) {
				}
			});

			for (final String permission: permissions) {
				signPermissionRequest.addPermission(permission);
			}

			// Code 2 is the value onRequestPermissionsResult maps back to signPermissionRequest.
			signPermissionRequest.startRequest(2);

			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Returns to step two with every field put back under the keys readIntentExtras reads.
		// Each field except the condition list goes through toString(), so a null field throws here.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();

		// Sets isAddable to false for the step-two screen; this page does not read the key back.
		bundle.putBoolean("isAddable", false);
		bundle.putString("folderName", applicationData.getFolderName());
		bundle.putString("IDNTFCTN_TYPE", applicationData.getIdentificationType().toString());
		bundle.putString("INSURED_ID", applicationData.getInsuredId().toString());
		bundle.putString("INSURED_BIRTHDAY", applicationData.getInsuredBirthday().toString());
		bundle.putString("INSURED_DATE_TIME", applicationData.getInsuredDateTime().toString());
		bundle.putString("CAR_NO", applicationData.getCarNo().toString());
		bundle.putString("APPLLTE_DIV_NO", applicationData.getApplyDivNo().toString());
		bundle.putString("ACCIDENT_PROCESS", applicationData.getAccidentProcess().toString());
		bundle.putString("PRODUCT_CODE", applicationData.getProductCode().toString());
		bundle.putString("REPORT_FROM", applicationData.getReportFrom().toString());
		bundle.putString("DRIVER_NAME", applicationData.getDriverName().toString());
		bundle.putString("DRIVER_PHONE", applicationData.getDriverPhone().toString());
		bundle.putString("DRIVER_EMAIL", applicationData.getDriverEmail().toString());
		bundle.putString("DRIVER_MARRIAGE", applicationData.getDriverMarriage().toString());
		bundle.putString("DRIVER_RELATIVE_INSURED", applicationData.getDriverRelativeInsured().toString());
		bundle.putSerializable("arrayConditionList", applicationData.getConditionList());
		bundle.putString("INSURED_PLACE", applicationData.getInsuredPlace().toString());
		bundle.putString("INSURED_CONTEXT", applicationData.getInsuredContext().toString());
		bundle.putString("DRIVER_ID", applicationData.getDriverId().toString());
		bundle.putString("DRIVER_BIRTHDAY", applicationData.getDriverBirthday().toString());

		intent.putExtras(bundle);
		intent.setClass(this, CompensationNewApplyTwo.class);
		// The step-two screen is started as a new activity and this one is finished, rather than
		// popped back to.
		startActivity(intent);

		//close current page.
		finish();
	}

	@Override
	public void onClick(View view) {
		// Both the sign button and the signature preview open the signature screen, so an existing
		// signature can be redone.
		if(view == signButton || view == signImageButton){
			trackEvent("理賠申請","理賠申請頁面12_理賠申請(3/3)_簽名頁_簽名按鈕","ClaimsInform_ApplyForm_Sign_SignBtn");
			final Intent intent = new Intent(context, CompensationApplySignature.class);
			// The signature screen's result comes back through onActivityResult.
			startActivityForResult(intent, signRequestCode);
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else, because trackEvent and the signature intent both use this
		// field.
		context = this;
		setContentView(R.layout.compensationapply1_3);
		setTitle("APP理賠申請(3/3)");
		setButtonAction(getString(R.string.go_back), new View.OnClickListener() {
			@Override
			public void onClick(View v){
				onBackPressed();
			}
		});

		// Each press builds a new permission request, and the send work runs only in its callback
		// once both permissions are granted.
		setSecondButtonAction("送出", new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final ArrayList<String> permissions = new ArrayList<String>();
				permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

				sendPermissionRequest = new FeaturePermissionRequest(CompensationNewApplyThree.this, false,
						new FeaturePermissionRequest.FeatureCallback() {
					@Override
					public void onCanceled(final FeaturePermissionRequest featurePermissionRequest, final int requestCode) {
						Log.w(TAG, "Get External Storage Directory Request feature permissions request is canceled by user!");

						Toast.makeText(CompensationNewApplyThree.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
						finish();
					}

					@Override
					public void onResult(final FeaturePermissionRequest featurePermissionRequest, final int requestCode,
							final ArrayList<String> granted, final ArrayList<String> denied) {
						final ArraySet<String> requestedSet = new ArraySet<String>(permissions);

						if (requestedSet.equals(new ArraySet<String>(granted))) {
							// Without a signature the page stays open.
							if (!hasSignature()) {
								return;
							}
							// Passes the same keys as onBackPressed; every field except the
							// condition list must be non-null.
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
	
							bundle.putBoolean("isAddable", false);
							bundle.putString("folderName", applicationData.getFolderName());
							bundle.putString("IDNTFCTN_TYPE", applicationData.getIdentificationType().toString());
							bundle.putString("INSURED_ID", applicationData.getInsuredId().toString());
							bundle.putString("INSURED_BIRTHDAY", applicationData.getInsuredBirthday().toString());
							bundle.putString("INSURED_DATE_TIME", applicationData.getInsuredDateTime().toString());
							bundle.putString("CAR_NO", applicationData.getCarNo().toString());
							bundle.putString("APPLLTE_DIV_NO", applicationData.getApplyDivNo().toString());
							bundle.putString("ACCIDENT_PROCESS", applicationData.getAccidentProcess().toString());
							bundle.putString("PRODUCT_CODE", applicationData.getProductCode().toString());
							bundle.putString("REPORT_FROM", applicationData.getReportFrom().toString());
							bundle.putString("DRIVER_NAME", applicationData.getDriverName().toString());
							bundle.putString("DRIVER_PHONE", applicationData.getDriverPhone().toString());
							bundle.putString("DRIVER_EMAIL", applicationData.getDriverEmail().toString());
							bundle.putString("DRIVER_MARRIAGE", applicationData.getDriverMarriage().toString());
							bundle.putString("DRIVER_RELATIVE_INSURED", applicationData.getDriverRelativeInsured().toString());
							bundle.putSerializable("arrayConditionList", applicationData.getConditionList());
							bundle.putString("INSURED_PLACE", applicationData.getInsuredPlace().toString());
							bundle.putString("INSURED_CONTEXT", applicationData.getInsuredContext().toString());
							bundle.putString("DRIVER_ID", applicationData.getDriverId().toString());
							bundle.putString("DRIVER_BIRTHDAY", applicationData.getDriverBirthday().toString());
	
							intent.putExtras(bundle);
							intent.setClass(CompensationNewApplyThree.this, CompensationApplyState.class);
							startActivity(intent);
						}
						else {
							Toast.makeText(CompensationNewApplyThree.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
						}

						// Reached after forwarding to CompensationApplyState and after a denial,
						// so the page closes in both cases.
						finish();
					}

					@Override
					public void onRationaleNeeded(final FeaturePermissionRequest featurePermissionRequest, final int requestCode,
							final String[] permissionsNeedRationales) {
					}
				});

				for (final String permission: permissions) {
					sendPermissionRequest.addPermission(permission);
				}

				// Code 1 is the value onRequestPermissionsResult maps back to
				// sendPermissionRequest.
				sendPermissionRequest.startRequest(1);
			}
		});

		// The order matters: the views and extras must be loaded before populateViews uses them.
		bindViews();
		populateViews();
	}

	/**
	 * For handling each request code.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		FeaturePermissionRequest featurePermissionRequest;

		// Codes 0, 1 and 2 must match the codes passed to startRequest; any other code is
		// ignored.
		switch (requestCode) {
			case 0:
			    featurePermissionRequest = permissionRequest;
				break;
			case 1:
				featurePermissionRequest = sendPermissionRequest;
				break;
			case 2:
				featurePermissionRequest = signPermissionRequest;
				break;
			default:
				return;
		}

		// Passes the result to the chosen request object, which then calls the matching
		// FeatureCallback methods.
		featurePermissionRequest.handleResult(requestCode, permissions, grantResults);
	}

}
