/*
 * Second step of a three-step claim form. It collects the driver's contact details, marital
 * status, relationship to the insured, accident handling, accident conditions, claim site,
 * accident place and description, ID and birthday, plus four required photos, into a
 * CompensationApplyData. Data arrives through the launching intent in loadFromIntent and is shown
 * in the views. Pickers and dialogs edit it, saveFormToData copies the text fields back, and the
 * whole set is packed into extras for CompensationNewApplyOne on back or CompensationNewApplyThree
 * on next. Photos are JPEG files under photoDir, which prepareFolders sets once storage permission
 * is granted; onResume builds each slot's "Resize" thumbnail on a worker thread, and resizeHandler
 * draws it into that slot's button. Next-step validation runs on a worker thread and reports
 * through messageHandler codes.
 */
package com.cytarel.compensation.application;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import app.permission.FeaturePermissionRequest;
import com.cytarel.InsPicsFileMgr.BitmapUtils;
import com.cytarel.common.BaseDetailActivity;
import com.cytarel.compensation.apply.CompensationApplyOneCities;
import com.cytarel.database.OptionRepository;
import com.cytarel.main.R;
import com.cytarel.utils.DateActivity;
import com.cytarel.utils.ImageFileNames;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class CompensationNewApplyTwo extends BaseDetailActivity implements View.OnClickListener {
    /**
     * Log tag, used when a permission request is cancelled.
     */
    private static final String TAG = CompensationNewApplyTwo.class.getName();
    /**
     * Set to this in onCreate before initViews, because the OptionRepository, the analytics
     * tracker and several intents are built from it.
     */
    private Context context;

	/**
	 * Bitmap most recently decoded by resizeHandler; recycleBitmap frees this one in onDestroy.
	 */
	private Bitmap currentBitmap;

	private EditText driverNameEdit, driverMailEdit, claimSiteEdit,  driverPhoneEdit,
			 relationshipEdit, handleEdit, contentEdit, accidentPlaceEdit, accidentProcessEdit, driverIdEdit, driverBirthdayEdit;


	private RadioGroup marriageGroup;
	private RadioButton singleRadio, marriedRadio;

	/**
	 * Form state shared by every method here: filled from the intent, updated directly by the
	 * pickers and dialogs, refreshed from the text fields by saveFormToData, then copied key by
	 * key into the outgoing extras.
	 */
	public CompensationApplyData compensationData = new CompensationApplyData();
	/**
	 * Created in prepareFolders, which runs from the storage permission grant; onResume's worker
	 * thread posts slot numbers 1-4 to it.
	 */
	private Handler resizeHandler;

	 /**
	  * Used both when a picked image is re-encoded and when a thumbnail is saved.
	  */
	 final int jpegQuality = 100;// 壓縮比例

     /**
      * Shared by onResume and resizeHandler; both set inSampleSize 2 and the purgeable flags
      * before decoding.
      */
     private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	 // thumbnailMode is 2 while a chosen photo still needs its thumbnail; photoSlot is the slot (1-4) last clicked
	 private int thumbnailMode = 0, photoSlot = 0;
	 private ImageButton carPic1Button, carPic2Button, carPic3Button, carPic4Button;
	 private Button nextStepButton;
	 /**
	  * Root of this claim's photo folder, built from external storage, the apply_folder string and
	  * the folder name carried in compensationData.
	  */
	 private String folderPath = "";
	 /**
	  * Directory every slot file is written to and read from; it stays empty until prepareFolders
	  * runs.
	  */
	 private String photoDir = "";
	 private String folderName = "";
	 private String defaultFolderName = "";
	 /**
	  * isAddable comes from the intent and defaults to true. When resumeEnabled is false the next
	  * onResume skips all thumbnail work and sets it back to true.
	  */
	 private Boolean isAddable, resumeEnabled = true;

	/**
	 * Option rows from the repository; each Map has FIELD_NAME for display and FIELD_CONTAIN for
	 * the stored value.
	 */
	private  List<Map> relativeOptions, processOptions;
	private final Calendar calendar = Calendar.getInstance();
	/**
	 * Date handed to the date picker when the birthday field is empty, and replaced by setBirthday
	 * when a date comes back.
	 */
	private int birthYear, birthMonth, birthDay;
	private OptionRepository optionRepository;
	/**
	 * The storage helper uses permission request code 0 and the car-photo helper code 1;
	 * onRequestPermissionsResult routes results by these codes.
	 */
	private FeaturePermissionRequest carPicPermissionHelper, storagePermissionHelper;
	private ProgressDialog progressDialog = null;

	/**
	 * Streams the file at oldPath into newPath, creating or overwriting the target. Any
	 * IOException propagates to the caller.
	 */
	public static void copyFile (String oldPath, String newPath) throws IOException {
		int bytesRead;

		FileInputStream inStream = new FileInputStream(oldPath); // 读入原文件
		FileOutputStream outStream = new FileOutputStream(newPath);
		byte[] buffer = new byte[4096];
		// read returns -1 at end of file. Each pass writes only bytesRead bytes, so a final
		// partial chunk of, say, 1000 bytes is written as 1000 bytes, not 4096.
		while ((bytesRead = inStream.read(buffer, 0, buffer.length)) != -1) {
			outStream.write(buffer, 0, bytesRead);
		}

		inStream.close();
		outStream.close();
	}

	/**
	 * Offers capture, pick, view or cancel for one slot's file in photoDir. Callers set photoSlot
	 * and thumbnailMode first, so the onResume after capture or pick rebuilds that slot's
	 * thumbnail.
	 */
	private void showPhotoOptions(final String fileName) {
		final CharSequence[] items = {"拍攝或覆蓋", "挑選照片", "瀏覽此照片", "取消"};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("您想對此張照片如何處理");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// String.valueOf of a String returns that same object, and these literals are
				// interned, so == matches the constant of the chosen item.
				if (String.valueOf(items[item]) == "拍攝或覆蓋") {
					// Capture writes straight to the slot file via EXTRA_OUTPUT. Request 56 has no
					// case in onActivityResult, so the new file is picked up by the following
					// onResume, which runs because resumeEnabled is true.
					resumeEnabled = true;
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					File file = new File(photoDir + "/" + fileName);
					Uri uri = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						uri = FileProvider.getUriForFile(CompensationNewApplyTwo.this, "com.cytarel.main.provider", file);
					} else {
						uri = Uri.fromFile(file);
					}
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
					intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivityForResult(intent, 56);
				}
				// The picked image comes back as request 101 and is re-encoded into the slot file
				// in onActivityResult.
				if (String.valueOf(items[item]) == "挑選照片") {
					resumeEnabled = true;
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");// 图片
					startActivityForResult(intent, 101);
				}
				if (String.valueOf(items[item]) == "瀏覽此照片") {
					// Viewing changes nothing, so resumeEnabled is false and returning from the
					// viewer skips the thumbnail rebuild.
					resumeEnabled = false;
					try{
					File file = new File(photoDir + "/" + fileName);
					if (file.exists()) {
						Intent intent;
						if (file.toString().contains("/mnt/sdcard/")) {
							String path = file.toString().replace("/mnt/sdcard/", "file:///sdcard/");
							intent = new Intent(Intent.ACTION_VIEW);
							Uri uri = null;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								uri = FileProvider.getUriForFile(CompensationNewApplyTwo.this, "com.cytarel.main.provider", file);
							} else {
								uri = Uri.parse(path);
							}
							intent.setDataAndType( uri ,"image/jpg");//設定圖片來源及格式
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivity(intent);
						} else {
							Uri uri = null;
							intent = new Intent(Intent.ACTION_VIEW);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								uri = FileProvider.getUriForFile(CompensationNewApplyTwo.this, "com.cytarel.main.provider", file);
							} else {
								uri = Uri.fromFile(file);
							}
							intent.setDataAndType(uri, "image/jpg");
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivity(intent);
						}
					} else {
						showToast("照片路徑異常!!");
					}
					} catch (Exception e){
					   showToast("照片路徑異常!!" + e.getMessage( ));
					}

				}
				// Choosing cancel does nothing; a list dialog closes itself after any item is
				// chosen.
				if (String.valueOf(items[item]) == "取消") {

				}
			}
		}).show();
	}

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Non-cancelable dialog that only its confirm button closes; messageHandler code 4 shows it
	 * for the length errors from validateInput.
	 */
	private void showAlert(String message) {
		new AlertDialog.Builder(CompensationNewApplyTwo.this)
				.setTitle("貼心提醒")
				.setMessage(message)
				.setCancelable(false)
				.setNegativeButton("確認", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})

				.show();
	}

	/**
	 * Binds every view loadInitialData fills; it also creates the OptionRepository from context,
	 * so it must run after onCreate sets context.
	 */
	private void initViews() {
		driverNameEdit = (EditText) findViewById(R.id.et_driver_name);
		driverMailEdit = (EditText) findViewById(R.id.et_driver_mail);
		claimSiteEdit = (EditText) findViewById(R.id.text_mClaimSite);
		driverPhoneEdit = (EditText) findViewById(R.id.et_driver_phone);
		relationshipEdit = (EditText) findViewById(R.id.et_relationship);
		handleEdit = (EditText) findViewById(R.id.et_handle);
		contentEdit = (EditText) findViewById(R.id.et_content);
		carPic1Button = (ImageButton) findViewById(R.id.CarPic1Btn);
		carPic4Button = (ImageButton) findViewById(R.id.CarPic4Btn);
		carPic2Button = (ImageButton) findViewById(R.id.CarPic2Btn);
		carPic3Button = (ImageButton) findViewById(R.id.CarPic3Btn);
		nextStepButton = (Button) findViewById(R.id.btnNextStep);
		marriageGroup = (RadioGroup) findViewById(R.id.rgroup);
		singleRadio = (RadioButton) findViewById(R.id.rbQuery1);
		marriedRadio = (RadioButton) findViewById(R.id.rbQuery2);
		// Created here so that loadInitialData can list options and look up claim-site names.
		optionRepository = new OptionRepository(context);

		accidentPlaceEdit = (EditText) findViewById(R.id.et_accident_place);
		accidentProcessEdit = (EditText) findViewById(R.id.et_accident_proceduree);
		driverIdEdit = (EditText) findViewById(R.id.et_driver_id);
		driverBirthdayEdit = (EditText) findViewById(R.id.et_driver_bir);
	}

	/**
	 * Loads the option lists, restores compensationData from the intent, asks for storage
	 * permission, then fills the views from the data and registers click listeners. The option
	 * lists must be loaded before the index lookups below.
	 */
	private void loadInitialData() {
		// Defaults to today's date; the empty-birthday branch below replaces the year.
		birthYear = calendar.get(Calendar.YEAR);
		birthMonth = calendar.get(Calendar.MONTH) + 1;
		birthDay = calendar.get(Calendar.DATE);

		isAddable = getIntent().getBooleanExtra("isAddable", true);
		relativeOptions = optionRepository.listOptionsByField("RELATIVE_TO_INSURED");
		processOptions = optionRepository.listOptionsByField("ACCIDENT_PROCESS");
		loadFromIntent();
		requestStoragePermissions();
		// Registered before the radios are set below, so setChecked fires it and writes the same
		// "Y" or "N" back into compensationData.
		marriageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.rbQuery1:
						compensationData.setDriverMarriage("N");

						break;

					case R.id.rbQuery2:
						compensationData.setDriverMarriage("Y");
						break;
				}
			}
		});

		driverMailEdit.setText(compensationData.getDriverEmail());
		driverPhoneEdit.setText(compensationData.getDriverPhone());
		driverNameEdit.setText(compensationData.getDriverName());

		// "Y" checks married and any other non-empty value checks single; when empty, neither
		// radio is set and saveFormToData later stores "N".
		if( !compensationData.getDriverMarriage().isEmpty() ){
			if( compensationData.getDriverMarriage().equals("Y")){
				singleRadio.setChecked(false);
				marriedRadio.setChecked(true);
			}else{
				singleRadio.setChecked(true);
				marriedRadio.setChecked(false);
			}
		}

		if( !compensationData.getApplyDivNo().isEmpty() ){
			// The stored value is a location code; the NAME of the first matching row is shown.
			claimSiteEdit.setText(optionRepository.findNameByLocCode(compensationData.getApplyDivNo()).get(0).get("NAME").toString());
		}

		if( !compensationData.getDriverRelativeInsured().isEmpty() ){
			// The stored relationship is read as a 1-based position in relativeOptions, so "2"
			// shows the FIELD_NAME of relativeOptions.get(1).
			int index = Integer.parseInt(compensationData.getDriverRelativeInsured());
			relationshipEdit.setText(relativeOptions.get(index-1).get("FIELD_NAME").toString());
		}

		if( !compensationData.getAccidentProcess().isEmpty() ){
			int index = Integer.parseInt(compensationData.getAccidentProcess());
			handleEdit.setText(processOptions.get(index-1).get("FIELD_NAME").toString());
		}

		// Joins the FIELD_NAME of each checked condition with commas. With rows A (checked), B
		// (unchecked) and C (checked) the result is "A,C". Only a Checked value whose text is
		// "true", in any case, counts.
		String conditionNames = "";
		for( int i = 0 ; i < compensationData.getConditionList().size(); i++ ){
			Map condition = compensationData.getConditionList().get(i);
			if( Boolean.parseBoolean(condition.get("Checked").toString())){
				if( conditionNames.isEmpty() ){
					conditionNames = condition.get("FIELD_NAME").toString();
				}else{
					conditionNames = conditionNames + "," + condition.get("FIELD_NAME").toString();
				}
			}
		}

		if( !compensationData.getInsuredPlace().isEmpty() ){
			accidentPlaceEdit.setText(compensationData.getInsuredPlace());
		}

		if( !compensationData.getInsuredContext().isEmpty() ){
			accidentProcessEdit.setText(compensationData.getInsuredContext());
		}
		if( !compensationData.getDriverId().isEmpty() ){
			driverIdEdit.setText(compensationData.getDriverId());
		}

		// With no stored birthday the picker year becomes the current calendar year minus 1911
		// minus 20, with today's month and day. A stored birthday is shown as text only; onClick
		// later parses that text for the picker.
		if( compensationData.getDriverBirthday().isEmpty() ){
			birthYear = calendar.get(Calendar.YEAR);
			birthYear = (birthYear - 1911) - 20;
			birthMonth = calendar.get(Calendar.MONTH) + 1;
			birthDay = calendar.get(Calendar.DATE);
		}else{
			driverBirthdayEdit.setText(compensationData.getDriverBirthday());
		}


		// An empty result clears the field, which validateInput then rejects.
		contentEdit.setText(conditionNames);

		// Every clickable view goes through onClick, which tells them apart by identity.
		nextStepButton.setOnClickListener(this);
		claimSiteEdit.setOnClickListener(this);
		carPic1Button.setOnClickListener(this);
		carPic2Button.setOnClickListener(this);
		carPic3Button.setOnClickListener(this);
		carPic4Button.setOnClickListener(this);

		driverBirthdayEdit.setOnClickListener(this);
		relationshipEdit.setOnClickListener(this);
		handleEdit.setOnClickListener(this);
		contentEdit.setOnClickListener(this);
		driverBirthdayEdit.setOnClickListener(this);
	}

	/**
	 * The first switch keys on resultCode, whose values 77, 129 and 29 match the request codes
	 * this activity starts its pickers with; the second switch keys on requestCode for the gallery
	 * pick.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		switch (resultCode) {
			// The claim site returns its name; the first LOC_CODE found for that name becomes the
			// stored division number. An empty name clears the field but keeps the old code.
			case 77:
				Bundle extras = data.getExtras();
				claimSiteEdit.setText(extras.getString("NAME"));
				if( !extras.getString("NAME").isEmpty() ){
					compensationData.setApplyDivNo(optionRepository.findLocCodeByName(extras.getString("NAME")).get(0).get("LOC_CODE").toString());
				}
				break;
			// The condition picker returns the whole list with its Checked flags and a ready-made
			// display string.
			case 129:
				extras = data.getExtras();
				compensationData.setConditionList((ArrayList<Map>) extras.getSerializable("arrayConditionList"));
				contentEdit.setText(extras.getString("display_result"));
				break;
			// The date picker returns "year-month-day", which setBirthday parses.
			case 29:
				Bundle extrasBundle = data.getExtras();
				String date = extrasBundle.getString("datestr");
				setBirthday(date);
				break;
			// Asks for storage permission under code 1. Only once it is fully granted does the
			// code copy slots 1 to 3 and their Resize thumbnails from a car folder named
			// "CarTablet1-CarTablet2" into photoDir; slot 4 is not copied.
			case 76: {
				final ArrayList<String> carPhotoPermissions = new ArrayList<>();
				carPhotoPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				carPhotoPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

				carPicPermissionHelper = new FeaturePermissionRequest(this, false, new FeaturePermissionRequest.FeatureCallback() {

					@Override
					public void onCanceled(FeaturePermissionRequest request, int requestCode) {
						Log.w(TAG, "Get External Storage Directory Request feature permissions request is canceled by user!");
						Toast.makeText(CompensationNewApplyTwo.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onResult(FeaturePermissionRequest request, int requestCode, ArrayList<String> granted, ArrayList<String> denied) {

						// Comparing as sets ignores order, so the copy runs only when exactly both
						// storage permissions are in granted.
						if (new ArraySet<>(carPhotoPermissions).equals(new ArraySet<>(granted))) {
							Bundle carExtras = data.getExtras();
							String sourcePath= "", newPath= "", carFolderName = carExtras.getString("CarTablet1") + "-" + carExtras.getString("CarTablet2");
							String sourceResizePath= "", newResizePath= "";
							for (int i = 1; i <= 3; i++) {
								String fileName = ImageFileNames.buildImageFileName(i, compensationData.getCarNo());
								sourcePath = Environment.getExternalStorageDirectory() + getString(R.string.system_car) + "/" + carFolderName + "/" + fileName;
								sourceResizePath = Environment.getExternalStorageDirectory() + getString(R.string.system_car) + "/" + carFolderName + "/" + "Resize" + fileName;
								newPath = photoDir + "/" + fileName;
								newResizePath = photoDir + "/" + "Resize" + fileName;
								File sourceImageFile = new File(sourcePath);
								File sourceResizeImageFile = new File(sourceResizePath);
								// A missing source file is skipped. A copy failure is ignored, so
								// that slot keeps whatever photoDir already held.
								if (sourceImageFile.isFile()) {
									try {
										copyFile(sourcePath, newPath);
									} catch (Exception e) {
									}
								}

								if (sourceResizeImageFile.isFile()) {
									try {
										copyFile(sourceResizePath, newResizePath);
									} catch (Exception e) {
									}
								}
							}
						} else {
							Toast.makeText(CompensationNewApplyTwo.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onRationaleNeeded(FeaturePermissionRequest request, int requestCode, String[] permissions) {


					}
				});
				for (String permission : carPhotoPermissions) {
					carPicPermissionHelper.addPermission(permission);

				}
				carPicPermissionHelper.startRequest(1);

			}
				break;
		}

		// Only a gallery pick is handled here; capture results are handled by onResume.
		switch (requestCode) {

			// The picked image is re-encoded as JPEG at quality 100 into this slot's file
			// (photoSlot 1-4). The onResume that follows then finds it and builds the thumbnail.
			// Decode or write failures leave the slot unchanged.
			case 101:
				if (resultCode == RESULT_OK) {
					Uri uri = data.getData();
					ContentResolver contentResolver = getContentResolver();
					try {
						Bitmap bitmap = BitmapFactory.decodeStream( contentResolver.openInputStream( uri ));
						String path = photoDir+"/"+ImageFileNames.buildImageFileName(photoSlot, compensationData.getCarNo());
						FileOutputStream out = new FileOutputStream(path);
						bitmap.compress(Bitmap.CompressFormat.JPEG , jpegQuality ,out );
						bitmap.recycle();
						System.gc();

					} catch (Exception e) {

					}
				}
				break;
		}
	}

	/**
	 * Runs on the next-step worker thread. Checks fields in a fixed order and stops at the first
	 * failure, posting code 3 with its message, which hides the progress dialog and shows a toast.
	 * Returns true only when all fields and all four slot photos pass.
	 */
	private boolean validateInput() {


		// Empty or whitespace-only input fails because each field is trimmed before comparison.
		if (driverMailEdit.getText().toString().trim().equals("")) {
			String errMsg = "請填寫駕駛人E-Mail!!!";
			messageHandler.sendMessage(messageHandler.obtainMessage(3, errMsg));
			return false;
		}

		// The trimmed phone must start with "09" and be exactly 10 characters: "0912345678"
		// passes, "091234567" is too short and "912345678" fails the prefix check.
		if (driverPhoneEdit.getText().toString().trim().equals("")) {
			String errMsg = "請填寫駕駛人手機號碼!!!";
			messageHandler.sendMessage(messageHandler.obtainMessage(3, errMsg));
			return false;
		}else if ( !driverPhoneEdit.getText().toString().trim().startsWith("09") ) {
			String errMsg = "駕駛人手機號碼格式錯誤，須為09開頭之手機號碼!!!";
			messageHandler.sendMessage(messageHandler.obtainMessage(3, errMsg));
			return false;
		}else if ( driverPhoneEdit.getText().toString().trim().length() > 10 ) {
			String errMsg = "駕駛人手機號碼長度過長，請確認輸入的駕駛人手機號碼!!!";
			messageHandler.sendMessage(messageHandler.obtainMessage(3, errMsg));
			return false;
		}else if ( driverPhoneEdit.getText().toString().trim().length() < 10 ) {
			String errMsg = "駕駛人手機號碼長度過短，請確認輸入的駕駛人手機號碼!!!";
			messageHandler.sendMessage(messageHandler.obtainMessage(3, errMsg));
			return false;
		}

		if (relationshipEdit.getText().toString().trim().equals("")) {
			String errMsg = "請選擇與被保險人關係!!!";
			messageHandler.sendMessage(messageHandler.obtainMessage(3, errMsg));
			return false;
		}

		if (handleEdit.getText().toString().trim().equals("")) {
			String errMsg = "請選擇事故處理!!!";
			messageHandler.sendMessage(messageHandler.obtainMessage(3, errMsg));
			return false;
		}

		if (contentEdit.getText().toString().trim().equals("")) {
			String errMsg = "請選擇事故樣態!!!";
			messageHandler.sendMessage(messageHandler.obtainMessage(3, errMsg));
			return false;
		}

		if (claimSiteEdit.getText().toString().trim().equals("")) {
			String errMsg = "請選擇理賠據點!!!";
			messageHandler.sendMessage(messageHandler.obtainMessage(3, errMsg));
			return false;
		}

		if (accidentPlaceEdit.getText().toString().trim().equals("")) {
			String errMsg = "請填寫事故地點!!!";
			messageHandler.sendMessage(messageHandler.obtainMessage(3, errMsg));
			return false;
		}

		if (accidentProcessEdit.getText().toString().trim().equals("")) {
			String errMsg = "請填寫事故經過!!!";
			messageHandler.sendMessage(messageHandler.obtainMessage(3, errMsg));
			return false;
		}

		if (driverIdEdit.getText().toString().trim().equals("")) {
			String errMsg = "請填寫駕駛人身分證號!!!";
			messageHandler.sendMessage(messageHandler.obtainMessage(3, errMsg));
			return false;
		}

		if (driverBirthdayEdit.getText().toString().trim().equals("")) {
			String errMsg = "請填寫駕駛人生日!!!";
			messageHandler.sendMessage(messageHandler.obtainMessage(3, errMsg));
			return false;
		}

		String errMsg = "";
		if(accidentPlaceEdit.getText().length() > 30){
			errMsg += "事故地點字數超過30字\n";
		}

		if(accidentProcessEdit.getText().length() > 30){
			errMsg += "事故經過字數超過30字\n";
		}

		// Both length limits are checked before reporting, so an accident place of 31 characters
		// and a description of 40 produce one alert with two lines. These lengths are measured
		// untrimmed.
		if (!( errMsg.isEmpty() && errMsg.equals("") )) {
			messageHandler.sendMessage(messageHandler.obtainMessage(4, errMsg));
			return false;
		}else{
			// Photo files are checked in slot order 1 to 4, and only the first missing one is
			// reported, each with its own message.
			String path = photoDir+"/"+ImageFileNames.buildImageFileName(1, compensationData.getCarNo());
				if (!(new File(path).exists())) {

					errMsg = "請上傳行照!!!";
					messageHandler.sendMessage(messageHandler.obtainMessage(3, errMsg));
					return false;
				}

			path = photoDir+"/"+ImageFileNames.buildImageFileName(2, compensationData.getCarNo());
			if (!(new File(path).exists())) {
				errMsg = "請上傳駕照正面!!!";
				messageHandler.sendMessage(messageHandler.obtainMessage(3, errMsg));
				return false;
			}

			path = photoDir+"/"+ImageFileNames.buildImageFileName(3, compensationData.getCarNo());
			if (!(new File(path).exists())) {
				errMsg = "請上傳駕照反面!!!";
				messageHandler.sendMessage(messageHandler.obtainMessage(3, errMsg));
				return false;
			}

			path = photoDir+"/"+ImageFileNames.buildImageFileName(4, compensationData.getCarNo());
			if (!(new File(path).exists())) {
				errMsg = "請上傳事故登記聯單!!!";
				messageHandler.sendMessage(messageHandler.obtainMessage(3, errMsg));
				return false;
			}
		}

		return true;
	}

	/**
	 * Copies the typed fields into compensationData, trimmed. Relationship, accident process,
	 * claim site and conditions are already stored by their pickers, so they are not read from the
	 * views here.
	 */
	private void saveFormToData() {
		compensationData.setDriverName(driverNameEdit.getText().toString().trim());
		compensationData.setDriverPhone(driverPhoneEdit.getText().toString().trim());
		compensationData.setDriverEmail(driverMailEdit.getText().toString().trim());

		// Marital status defaults to "N" when the radio group was never touched.
		if(compensationData.getDriverMarriage() == null || compensationData.getDriverMarriage().isEmpty()){
			compensationData.setDriverMarriage("N");
		}

		compensationData.setInsuredPlace(accidentPlaceEdit.getText().toString().trim());
		compensationData.setInsuredContext(accidentProcessEdit.getText().toString().trim());
		compensationData.setDriverId(driverIdEdit.getText().toString().trim());
		compensationData.setDriverBirthday( driverBirthdayEdit.getText().toString().trim() );
	}

	/**
	 * Writes year-MM-DD with month and day padded to two digits and the year unpadded: year 93,
	 * month 5, day 7 gives "93-05-07".
	 */
	private void updateBirthdayText(){
		driverBirthdayEdit.setText(new StringBuilder().append(birthYear).append("-").append(String.format("%02d", birthMonth)).append("-").append(String.format("%02d", birthDay)).append(""));
	}
	@Override
	public String getScreenName() {
		return null;
	}


	/**
	 * Accepts only text with exactly three dash-separated parts; any other input leaves the birth
	 * fields and the text unchanged.
	 */
	protected void setBirthday(String datestr){
		String[] dateParts = datestr.split("-");
		// Non-numeric parts make Integer.valueOf throw NumberFormatException.
		if (dateParts.length == 3) {
			birthYear = Integer.valueOf(dateParts[0]);
			birthMonth = Integer.valueOf(dateParts[1]);
			birthDay = Integer.valueOf(dateParts[2]);
			updateBirthdayText();
		}
	}

	/**
	 * Sends an analytics event with no value; nothing is sent when no tracker instance is
	 * available.
	 */
	public void trackEvent(String category, String action, String label){
		Tracker tracker = EasyTracker.getInstance(context);
		if (tracker != null) {
			tracker.send(MapBuilder.createEvent(category, action, label, null).build());
		}
	}

	/**
	 * Called from the storage permission grant. It fixes photoDir, creating the folder only when
	 * isAddable is true, then builds resizeHandler. Both branches produce the same path string.
	 */
	public void prepareFolders (){
		// Folders are chosen only while no photo slot has been clicked yet (photoSlot 0).
		if( photoSlot == 0){
			folderPath = Environment.getExternalStorageDirectory()+getString(R.string.apply_folder)+"/"+compensationData.getFolderName();

			if(isAddable){
				File photoFolder = new File(folderPath);
				if(!photoFolder.isDirectory()){
					photoFolder.mkdirs();
				}
				photoDir = folderPath;
			}else{

				defaultFolderName = compensationData.getFolderName();
				photoDir = Environment.getExternalStorageDirectory()+getString(R.string.apply_folder)+"/"+defaultFolderName;
				folderName = defaultFolderName;
			}
		}

		// A Handler built with no arguments binds to the Looper of the thread that calls
		// prepareFolders, so handleMessage runs on that thread.
		resizeHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// msg.what is the slot number: its Resize file is decoded at half width and height
				// into currentBitmap.
				String fileName = ImageFileNames.buildImageFileName(msg.what, compensationData.getCarNo());
				decodeOptions.inSampleSize = 2;
				decodeOptions.inPurgeable = true;
				decodeOptions.inInputShareable = true;
				try {
					// inNativeAlloc is set through reflection; where the field does not exist
					// getField throws, and the exception is only printed.
					Field isNativeAllocField = BitmapFactory.Options.class.getField("inNativeAlloc");
					isNativeAllocField.setBoolean(decodeOptions, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				currentBitmap = BitmapFactory.decodeFile(photoDir + "/Resize" +fileName,decodeOptions);

				// Slot numbers outside 1 to 4 are decoded but shown on no button.
				switch (msg.what)
				{
					case 1:
						carPic1Button.setImageBitmap(currentBitmap);

						break;
					case 2:
						carPic2Button.setImageBitmap(currentBitmap);
						break;
					case 3:
						carPic3Button.setImageBitmap(currentBitmap);
						break;
					case 4:
						carPic4Button.setImageBitmap(currentBitmap);
						break;
				}


				super.handleMessage(msg);
			}
		};


	}



	/**
	 * Copies each known extra into compensationData under the same keys that onBackPressed and the
	 * next-step bundle write, so the steps can hand data back and forth.
	 */
	public void loadFromIntent() {
		Bundle extras = getIntent().getExtras();
		// Without extras compensationData keeps the values CompensationApplyData starts with.
		if (extras != null) {
			compensationData.setFolderName(extras.getString("folderName"));
			compensationData.setIdentificationType(extras.getString("IDNTFCTN_TYPE"));

			compensationData.setInsuredId(extras.getString("INSURED_ID"));
			compensationData.setInsuredBirthday(extras.getString("INSURED_BIRTHDAY"));
			compensationData.setInsuredDateTime(extras.getString("INSURED_DATE_TIME"));
			compensationData.setCarNo(extras.getString("CAR_NO"));

			compensationData.setApplyDivNo(extras.getString("APPLLTE_DIV_NO"));
			compensationData.setAccidentProcess(extras.getString("ACCIDENT_PROCESS"));
			compensationData.setProductCode(extras.getString("PRODUCT_CODE"));
			compensationData.setReportFrom(extras.getString("REPORT_FROM"));

			compensationData.setDriverName(extras.getString("DRIVER_NAME"));
			compensationData.setDriverPhone(extras.getString("DRIVER_PHONE"));
			compensationData.setDriverEmail(extras.getString("DRIVER_EMAIL"));
			compensationData.setDriverMarriage(extras.getString("DRIVER_MARRIAGE"));
			compensationData.setDriverRelativeInsured(extras.getString("DRIVER_RELATIVE_INSURED"));

			compensationData.setConditionList((ArrayList<Map>) extras.getSerializable("arrayConditionList"));

			compensationData.setInsuredPlace(extras.getString("INSURED_PLACE"));
			compensationData.setInsuredContext(extras.getString("INSURED_CONTEXT"));

			compensationData.setDriverId( extras.getString("DRIVER_ID"));
			compensationData.setDriverBirthday( extras.getString("DRIVER_BIRTHDAY"));

		}
	}

	/**
	 * Saves the typed fields, then returns to step one with every field and isAddable false, and
	 * finishes this activity so it is not left on the back stack.
	 */
	@Override
	public void onBackPressed() {

		saveFormToData();

		Intent intent = new Intent(); 
		Bundle myBundle = new Bundle();
		myBundle.putBoolean("isAddable", false);
		myBundle.putString("folderName", this.compensationData.getFolderName());
		// toString is called on each getter, so every one of these fields must be non-null at this
		// point.
		myBundle.putString("IDNTFCTN_TYPE", this.compensationData.getIdentificationType().toString());
		myBundle.putString("INSURED_ID", this.compensationData.getInsuredId().toString());
		myBundle.putString("INSURED_BIRTHDAY", this.compensationData.getInsuredBirthday().toString());
		myBundle.putString("INSURED_DATE_TIME", this.compensationData.getInsuredDateTime().toString());
		myBundle.putString("CAR_NO", this.compensationData.getCarNo().toString());

		myBundle.putString("APPLLTE_DIV_NO", this.compensationData.getApplyDivNo().toString());
		myBundle.putString("ACCIDENT_PROCESS", this.compensationData.getAccidentProcess().toString());
		myBundle.putString("PRODUCT_CODE", this.compensationData.getProductCode().toString());
		myBundle.putString("REPORT_FROM", this.compensationData.getReportFrom().toString());

		myBundle.putString("DRIVER_NAME", this.compensationData.getDriverName().toString());
		myBundle.putString("DRIVER_PHONE", this.compensationData.getDriverPhone().toString());
		myBundle.putString("DRIVER_EMAIL", this.compensationData.getDriverEmail().toString());
		myBundle.putString("DRIVER_MARRIAGE", this.compensationData.getDriverMarriage().toString());
		myBundle.putString("DRIVER_RELATIVE_INSURED", this.compensationData.getDriverRelativeInsured().toString());

		myBundle.putSerializable("arrayConditionList", compensationData.getConditionList());

		myBundle.putString("INSURED_PLACE", this.compensationData.getInsuredPlace().toString());
		myBundle.putString("INSURED_CONTEXT", this.compensationData.getInsuredContext().toString());
		myBundle.putString("DRIVER_ID", this.compensationData.getDriverId().toString());
		myBundle.putString("DRIVER_BIRTHDAY", this.compensationData.getDriverBirthday().toString());

		intent.putExtras(myBundle);
		// The back button from setButtonAction also routes here.
		intent.setClass(this, CompensationNewApplyOne.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Dispatches by view identity: next step, the pickers, the four photo slots and the birthday
	 * field.
	 */
	@Override
	public void onClick(View v) {
		// Cleared first so that returning from a picker or dialog skips the thumbnail rebuild;
		// capture and pick in showPhotoOptions set it back to true.
		resumeEnabled = false;
		Intent intent;
		int requestCode;

		// Validation and navigation run off the UI thread.
		if( v == nextStepButton ){
			new Thread(){
				@Override
				public void run() {
					// Looper.prepare gives this worker thread a message queue, which is quit at
					// once, so Looper.loop returns at the end of either branch and the thread ends.
					// UI work is posted through messageHandler, whose handler runs on the thread
					// that created the activity.
					Looper.prepare();
					Looper.myLooper().quit();

					// Code 1 shows the progress dialog; the thread then waits one second before
					// validating.
					messageHandler.sendEmptyMessage(1);

					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// validateInput reports its own failure; this branch only handles success.
					if(validateInput()){

						trackEvent("理賠申請", "理賠申請頁面12_理賠申請(2/3)_其他資料_下一步", "ClaimsInform_ApplyForm_Other_Nextbtn");

						// Hides the progress dialog before leaving this screen.
						messageHandler.sendEmptyMessage(2);
						saveFormToData();
						// Same keys as onBackPressed but without isAddable.
						Intent intent = new Intent();
						Bundle myBundle = new Bundle();
						myBundle.putString("DRIVER_NAME", CompensationNewApplyTwo.this.compensationData.getDriverName());
						myBundle.putString("folderName", CompensationNewApplyTwo.this.compensationData.getFolderName());
						myBundle.putString("IDNTFCTN_TYPE", CompensationNewApplyTwo.this.compensationData.getIdentificationType().toString());
						myBundle.putString("INSURED_ID", CompensationNewApplyTwo.this.compensationData.getInsuredId().toString());
						myBundle.putString("INSURED_BIRTHDAY", CompensationNewApplyTwo.this.compensationData.getInsuredBirthday().toString());
						myBundle.putString("INSURED_DATE_TIME", CompensationNewApplyTwo.this.compensationData.getInsuredDateTime().toString());
						myBundle.putString("CAR_NO", CompensationNewApplyTwo.this.compensationData.getCarNo().toString());

						myBundle.putString("APPLLTE_DIV_NO", CompensationNewApplyTwo.this.compensationData.getApplyDivNo().toString());
						myBundle.putString("ACCIDENT_PROCESS", CompensationNewApplyTwo.this.compensationData.getAccidentProcess().toString());
						myBundle.putString("PRODUCT_CODE", CompensationNewApplyTwo.this.compensationData.getProductCode().toString());
						myBundle.putString("REPORT_FROM", CompensationNewApplyTwo.this.compensationData.getReportFrom().toString());

						myBundle.putString("DRIVER_PHONE", CompensationNewApplyTwo.this.compensationData.getDriverPhone().toString());
						myBundle.putString("DRIVER_EMAIL", CompensationNewApplyTwo.this.compensationData.getDriverEmail().toString());
						myBundle.putString("DRIVER_MARRIAGE", CompensationNewApplyTwo.this.compensationData.getDriverMarriage().toString());
						myBundle.putString("DRIVER_RELATIVE_INSURED", CompensationNewApplyTwo.this.compensationData.getDriverRelativeInsured().toString());

						myBundle.putSerializable("arrayConditionList", compensationData.getConditionList());

						myBundle.putString("INSURED_PLACE", CompensationNewApplyTwo.this.compensationData.getInsuredPlace().toString());
						myBundle.putString("INSURED_CONTEXT", CompensationNewApplyTwo.this.compensationData.getInsuredContext().toString());
						myBundle.putString("DRIVER_ID", CompensationNewApplyTwo.this.compensationData.getDriverId().toString());
						myBundle.putString("DRIVER_BIRTHDAY", CompensationNewApplyTwo.this.compensationData.getDriverBirthday().toString());

						intent.putExtras(myBundle);
						intent.setClass(CompensationNewApplyTwo.this, CompensationNewApplyThree.class);
						startActivity(intent);
						finish();

						Looper.loop();

					}else{

						Looper.loop();
					}
				}
			}.start();

		}

		else  if( v == claimSiteEdit ){
			// The city picker answers with result code 77, which onActivityResult turns into the
			// stored division code.
			requestCode = 77;
			Bundle params = new Bundle();
			params.putString("SHOW_FLAG", "compensationApply");
		intent = new Intent(this, CompensationApplyOneCities.class)
				.putExtra("PARAMS", params);
		startActivityForResult(intent, requestCode);
		}else if( v == relationshipEdit ){
			// The list shows FIELD_NAME; choosing an item stores that row's FIELD_CONTAIN and
			// shows its name.
			final String[] relativeOptionNames = new String[relativeOptions.size()];
			for(int i=0; i< relativeOptions.size(); i++){
				relativeOptionNames[i] = relativeOptions.get(i).get("FIELD_NAME").toString();
			}


			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.title_applicant_relationship))
					.setIcon(android.R.drawable.ic_dialog_info).setItems(relativeOptionNames, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					compensationData.setDriverRelativeInsured(relativeOptions.get(which).get("FIELD_CONTAIN").toString());
					relationshipEdit.setText(relativeOptions.get(which).get("FIELD_NAME").toString());
				}
			})

					.show();

		}else if( v == handleEdit ){
			// Same pattern as the relationship list, for the accident process options.
			final String[] processOptionNames = new String[processOptions.size()];
			for(int i=0; i< processOptions.size(); i++){
				processOptionNames[i] = processOptions.get(i).get("FIELD_NAME").toString();
			}


			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.title_apply_title))
					.setIcon(android.R.drawable.ic_dialog_info).setItems(processOptionNames, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					compensationData.setAccidentProcess(processOptions.get(which).get("FIELD_CONTAIN").toString());
					handleEdit.setText(processOptions.get(which).get("FIELD_NAME").toString());
				}
			})

					.show();

		}else if( v == contentEdit ){
			// The picker receives the current list so existing checks stay visible, and answers
			// with result code 129.
			requestCode = 129;
			Bundle params = new Bundle();
			params.putSerializable("arrayConditionList", compensationData.getConditionList());
			intent = new Intent(context, AccidentConditionSelector.class)
					.putExtra("PARAMS", params);
			startActivityForResult(intent, requestCode);
		}

		else if (v == carPic1Button) {
			// thumbnailMode 2 asks the next onResume to build the thumbnail for slot photoSlot.
			thumbnailMode = 2;
			photoSlot = 1;
			showPhotoOptions(ImageFileNames.buildImageFileName(1, compensationData.getCarNo()));
		}else if (v == carPic2Button) {
			thumbnailMode = 2;
			photoSlot = 2;
			showPhotoOptions(ImageFileNames.buildImageFileName(2, compensationData.getCarNo()));

		}else if (v == carPic3Button) {
			thumbnailMode = 2;
			photoSlot = 3;
			showPhotoOptions(ImageFileNames.buildImageFileName(3, compensationData.getCarNo()));
		}else if (v == carPic4Button) {
			thumbnailMode = 2;
			photoSlot = 4;
			showPhotoOptions(ImageFileNames.buildImageFileName(4, compensationData.getCarNo()));
		}else if(v == driverBirthdayEdit){
			// The date picker is seeded with the field's date, or with the birth fields when the
			// field is empty.
			Bundle params = new Bundle();
			params.putString("SHOW_FLAG", "compensation_apply_birthday");

			if(driverBirthdayEdit.getText().toString().trim().isEmpty()){
				params.putInt("mYear", birthYear);
				params.putInt("mMonth", birthMonth);
				params.putInt("mDay", birthDay);
			}else{
				// The text must be three dash-separated numbers, as updateBirthdayText writes it:
				// "93-05-07" seeds 93, 5 and 7.
				String[] birthdayParts = driverBirthdayEdit.getText().toString().trim().split("-");
				params.putInt("mYear", Integer.valueOf(birthdayParts[0]));
				params.putInt("mMonth", Integer.valueOf(birthdayParts[1]));
				params.putInt("mDay", Integer.valueOf(birthdayParts[2]));
			}
			requestCode = 29;

			intent = new Intent(context, DateActivity.class)
					.putExtra("PARAMS", params);
			startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * Builds the screen: layout, title and an analytics event, then views and data.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before initViews, which builds the OptionRepository from context.
		context = this;
		setContentView(R.layout.compensationapply1_2);
		setTitle("APP理賠申請(2/3)");
		trackEvent("理賠申請", "理賠申請頁面12_理賠申請(2/3)_其他資料", "ClaimsInform_ApplyForm_Other");
		// The back button goes through onBackPressed so the form is saved and handed back to step
		// one.
		setButtonAction(getString(R.string.go_back), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		setSecondButtonHidden(true);

		// initViews must run before loadInitialData, which fills these views and uses optionRepository.
		initViews();
		loadInitialData();
	}

	
	@Override
	protected void onDestroy() {
	    // Frees the last thumbnail bitmap before the activity is torn down.
	    recycleBitmap();
		super.onDestroy();
	}

	/**
	 * Recycles only a live bitmap and clears the reference, so a second call does nothing.
	 */
	private void recycleBitmap(){
		if (currentBitmap != null && !currentBitmap.isRecycled()) {
			currentBitmap.recycle();
			currentBitmap = null;
		}
	}

	/**
	 * Creates a new non-cancelable dialog on each call; any exception while creating or showing it
	 * is printed and ignored.
	 */
	private void showProgress(){
		try{
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("資料驗證");
			progressDialog.setMessage( "檢查資料中,請稍後!!!" );
			progressDialog.setCancelable(false);
			progressDialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when no dialog was created or it is no longer showing.
	 */
	private void hideProgress(){
		if( progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

	/**
	 * Builds the storage helper once and reuses it on later calls. Code 0 is used, so
	 * onRequestPermissionsResult routes the result back to it.
	 */
	private void requestStoragePermissions() {
		// Cancel or partial denial shows a toast and finishes the activity; a full grant runs
		// prepareFolders.
		if (storagePermissionHelper == null) {
			final ArrayList<String> storagePermissions = new ArrayList<>();
			storagePermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			storagePermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

			storagePermissionHelper = new FeaturePermissionRequest(this, false, new FeaturePermissionRequest.FeatureCallback() {

				@Override
				public void onCanceled(FeaturePermissionRequest request, int requestCode) {
					Log.w(TAG, "Get External Storage Directory Request feature permissions request is canceled by user!");
					Toast.makeText(CompensationNewApplyTwo.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
					finish();
				}

				@Override
				public void onResult(FeaturePermissionRequest request, int requestCode, ArrayList<String> granted, ArrayList<String> denied) {
					// As with the car-photo request, the grant counts only when granted holds
					// exactly both permissions.
					if (new ArraySet<>(storagePermissions).equals(new ArraySet<>(granted))) {
						prepareFolders();
					} else {
						Toast.makeText(CompensationNewApplyTwo.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
						finish();
					}
				}

				@Override
				public void onRationaleNeeded(FeaturePermissionRequest request, int requestCode, String[] permissions) {
					
	        	
				}
			});
			for(String permission: storagePermissions) {
				storagePermissionHelper.addPermission(permission);
			}
		}
		storagePermissionHelper.startRequest(0);
	}
	
	/**
	 * Passes the platform result to the helper that owns the request code.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FeaturePermissionRequest permissionRequest = null;
        switch(requestCode) {
        case 0:
        	permissionRequest = storagePermissionHelper;
        	break;
        case 1:
        	permissionRequest = carPicPermissionHelper;
        	break;
        // Codes other than 0 and 1 are ignored.
        default:
        	return;
        } 
        permissionRequest.handleResult(requestCode, permissions, grantResults);
    }


	@Override
	protected void onResume() {
		// A false flag skips a single resume only, because it is set back to true at once.
		if(!resumeEnabled){
			super.onResume();
			resumeEnabled = true;
		}else{
			// The name is built for the current photoSlot and used only when a thumbnail must be
			// built for that slot.
			final String fileName = ImageFileNames.buildImageFileName(photoSlot, compensationData.getCarNo());
			decodeOptions.inSampleSize = 2;
			decodeOptions.inPurgeable = true;
			decodeOptions.inInputShareable = true;

			try {
				Field isNativeAllocField = BitmapFactory.Options.class.getField("inNativeAlloc");
				isNativeAllocField.setBoolean(decodeOptions, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A modal spinner is shown while the worker thread below builds or redraws thumbnails.
			final ProgressDialog loadingDialog = ProgressDialog.show(this,"圖形整理中","請等待...",true);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// thumbnailMode is 2 only right after a photo slot was clicked. That slot's full
					// photo is decoded at inSampleSize 2 (half width and height, a quarter of the
					// pixels), saved as a "Resize" thumbnail and shown. Every path sets thumbnailMode to
					// 1, so later resumes redraw all slots instead.
					if(thumbnailMode == 2) {
						if (new File(photoDir + "/" + fileName).exists()) {
							try {
								BitmapUtils.saveThumbnail(photoDir, BitmapFactory.decodeFile(photoDir + "/" + fileName, decodeOptions),
										"/Resize" + fileName, jpegQuality, 0);
								thumbnailMode = 1;
								switch (photoSlot) {
									case 1:
										resizeHandler.sendEmptyMessage(1);
										break;
									case 2:
										resizeHandler.sendEmptyMessage(2);
										break;
									case 3:
										resizeHandler.sendEmptyMessage(3);
										break;
									case 4:
										resizeHandler.sendEmptyMessage(4);
										break;
								}
							} catch (IOException e) {
								thumbnailMode = 1;
								e.printStackTrace();
							}
						} else {
							thumbnailMode = 1;
						}
					}
					else {
						// Posts each slot whose full photo exists; resizeHandler then decodes that
						// slot's Resize file and sets its button image.
						for(int i=1;i<=4;i++){
							final String slotFileName = ImageFileNames.buildImageFileName(i, compensationData.getCarNo());
							if(new File(photoDir+"/"+slotFileName).exists()) {
								switch (i) {
									case 1:
										try {
											resizeHandler.sendEmptyMessage(1);
											} catch (Exception e) {
											e.printStackTrace();
										}
										break;
									case 2:
										try {
											resizeHandler.sendEmptyMessage(2);
											} catch (Exception e) {
											e.printStackTrace();
										}
										break;
									case 3:
										try {
											resizeHandler.sendEmptyMessage(3);
											} catch (Exception e) {
											e.printStackTrace();
										}
										break;
									case 4:
										try {
											resizeHandler.sendEmptyMessage(4);
											} catch (Exception e) {
											e.printStackTrace();
										}
										break;
								}
							}
						}
					}
					// Closes the spinner once every thumbnail message has been posted.
					loadingDialog.dismiss();
				}
			}).start();
			super.onResume();
		}
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The last clicked slot is saved under "temp".
        outState.putInt("temp", photoSlot);
    }


	// 1: show progress, 2: hide progress, 3: toast message, 4: alert message
	private Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Created when the activity is constructed, so it runs on that thread and worker
			// threads can post UI work to it. Codes 3 and 4 expect msg.obj to be a String and hide
			// the progress dialog before showing it.
			switch (msg.what) {
				case 1:
					showProgress();
					break;
				case 2:
					hideProgress();
					break;
				case 3:
					String errMsg = (String) msg.obj;
					hideProgress();
					showToast(errMsg);
					break;
				case 4:
					errMsg = (String) msg.obj;
					hideProgress();
					showAlert(errMsg);
					break;
				default:
					break;
			}
		}
	};


}
