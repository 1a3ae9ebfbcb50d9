/*
 * Collects the policyholder's ID, birthday, car plate and claim date for step one of a claim
 * application, checks them with a remote service, and passes the whole application on to step two.
 * onCreate binds the views and asks for storage permissions. initData runs only once both
 * permissions are granted; it fills the shared CompensationApplyData from intent extras, saved
 * defaults and local JSON files, prepares a folder on external storage, and copies stored car
 * images into it. The next button starts a worker thread that refreshes the local SQLite copy,
 * validates the fields and posts them to the server. Every UI change goes back through handler
 * messages 1 to 5, and picker screens report back through onActivityResult into the same fields.
 */
package com.cytarel.compensation.application;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import app.permission.FeaturePermissionRequest;

import com.cytarel.BasicSetting.Basic_InfoQueryActivity;
import com.cytarel.BasicSetting.Car_InfoQueryActivity;
import com.cytarel.common.BaseDetailActivity;
import com.cytarel.compensation.apply.CompensationApplyConfirm;
import com.cytarel.database.DatabaseManager;
import com.cytarel.main.R;
import com.cytarel.utils.AppFileStore;
import com.cytarel.utils.ServiceUrls;
import com.cytarel.utils.DateActivity;
import com.cytarel.utils.DateTimeActivity;
import com.cytarel.utils.ImageFileNames;
import com.cytarel.utils.InputValidator;
import com.cytarel.utils.JsonMapper;
import com.cytarel.utils.PhoneUtil;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * 理賠申請(1)-車主資料頁_下一步
 * 
 */
public class CompensationNewApplyOne extends BaseDetailActivity implements
		View.OnClickListener {

	/**
	 * Tag for the log lines written when a permission request is canceled.
	 */
	private static final String TAG = CompensationNewApplyOne.class.getName();

	// SharedPreferences
	private SharedPreferences prefs;

	/**
	 * A snapshot taken when the activity object is built; every later calendar.get reads that same
	 * moment, not the current time.
	 */
	private final Calendar calendar = Calendar.getInstance();

	/**
	 * Set to this in onCreate; used for dialogs, the tracker, picker intents and the files
	 * directory in updateDatabase.
	 */
	private Context context;

	// 變數宣告
	private int year, month, day, hour, minute, second;
	/**
	 * Filled by validateInput from the trimmed input fields. fillApplyData and submitApply read
	 * them afterwards, so validateInput must run first.
	 */
	private String idNumber, birthday, carPlate, claimDate;
	/**
	 * From the "isAddable" extra, which defaults to true. True makes a new timestamped folder;
	 * false reuses the folder name carried in the extras.
	 */
	private Boolean isAddable;

	private EditText idNumberInput, carPlatePart1Input, carPlatePart2Input;
	private EditText claimDateInput, birthdayInput;
	private Button nextButton;
	private ImageView carQueryArrow, birthdayChangeImage;

	private ProgressDialog progressDialog;

	/**
	 * Read from the saved-state key "temp". When it is nonzero, initData skips all folder setup,
	 * so folderPath and destFolderPath stay empty.
	 */
	private int restoredMode = 0;
	/**
	 * A separate helper for the permission request started from onActivityResult;
	 * onRequestPermissionsResult routes request code 0x01 to it.
	 */
	private FeaturePermissionRequest storagePermissionHelperForResult;

	/**
	 * folderName is the timestamp name or the reused one, and destFolderPath is where car images
	 * are copied. generatedName is the folder name taken from the intent extras.
	 */
	private String folderPath = "", destFolderPath = "", folderName = "",
			generatedName = "";

	// 初始父layout,建立folder,Add->新建,Resume->application_id

	// 申請表單資料
	public CompensationApplyData data = new CompensationApplyData();

	// 車主資料預設帶入
	String defaultId = "", defaultCar = "";

	/**
	 * 複製檔案
	 * 
	 * @param sourceLocation
	 *            目標來源
	 * @param targetLocation
	 *            目標去向
	 * @throws IOException
	 */
	public static void copyFile(String sourceLocation, String targetLocation)
			throws IOException {
		// Copies in 4 KB chunks. Each write uses only the count actually read, so a final partial
		// chunk is written exactly and read's -1 ends the loop. FileOutputStream truncates an
		// existing target.
		int bufferSize = 4 * 1024;
		byte[] buffer = new byte[bufferSize];
		int length;
		FileInputStream in = new FileInputStream(sourceLocation);
		FileOutputStream out = new FileOutputStream(targetLocation);
		while ((length = in.read(buffer, 0, buffer.length)) != -1) {
			out.write(buffer, 0, length);
		}
		in.close();
		out.close();
	}

	/**
	 * Zero-pads one-digit numbers: 7 gives "07", while 12 stays "12".
	 */
	private String padTwoDigits(int number) {
		if (String.valueOf(number).length() == 1)
			return "0" + String.valueOf(number);
		else
			return String.valueOf(number);
	}

	/**
	 * 顯示日期時間
	 * 
	 */
	private void updateDateFields(boolean includeTime) {
		// With time, the claim-date field gets year-MM-DD HH:mm:ss built from the shared fields;
		// month 5 and second 9 appear as "05" and "09".
		if (includeTime) {
			claimDateInput.setText(new StringBuilder().append(year).append("-")
					.append(String.format("%02d", month)).append("-")
					.append(String.format("%02d", day)).append(" ")
					.append(String.format("%02d", hour))
					.append(String.format(":"))
					.append(String.format("%02d", minute))
					.append(String.format(":"))
					.append(String.format("%02d", second))
					.append(String.format("")));
		} else {
			// Without time, only the birthday field is written, as year-MM-DD.
			birthdayInput.setText(new StringBuilder().append(year).append("-")
					.append(String.format("%02d", month)).append("-")
					.append(String.format("%02d", day)).append(""));
		}
	}

	/**
	 * Must run before initData, which attaches listeners to these views and writes into them.
	 */
	private void bindViews() {
		// 介面上的輸入文字
		idNumberInput = (EditText) findViewById(R.id.et_driver_mail);// 身分證字號
		carPlatePart1Input = (EditText) findViewById(R.id.et_CarTablet1);// 車牌(前段)
		carPlatePart2Input = (EditText) findViewById(R.id.et_CarTablet2);// 車牌(後段)
		claimDateInput = (EditText) findViewById(R.id.et_mClaimDte);// 出險日期
		birthdayInput = (EditText) findViewById(R.id.et_Birthday);// 車主生日輸入框

		// 下一步按鈕
		nextButton = (Button) findViewById(R.id.btnNextStep);

		// 車號查詢箭頭
		carQueryArrow = (ImageView) findViewById(R.id.arrow_ID2);

		birthdayChangeImage = (ImageView) findViewById(R.id.imageview_birthday_change);
	}

	/**
	 * 初始化資料
	 * 
	 */
	private void initData() {
		// prefernce檔案讀取
		prefs = getSharedPreferences("cathayins_b2c_Preference",
				Context.MODE_PRIVATE);
		// An empty string means no default ID or default car has been saved.
		defaultId = prefs.getString("defaultID", "");
		defaultCar = prefs.getString("defaultCar", "");
		Intent intent = getIntent();
		// Missing extra means true, so a fresh launch creates a new folder.
		isAddable = intent.getBooleanExtra("isAddable", true);
		nextButton.setOnClickListener(this);

		claimDateInput.setOnClickListener(this);
		birthdayInput.setOnClickListener(this);
		carQueryArrow.setOnClickListener(this);
		birthdayChangeImage.setOnClickListener(this);

		// Extras are copied into data first, so values carried back from later steps win over the
		// defaults below.
		loadIntentExtras();
		// Keeps the extras' folder name before the new-folder branch replaces it.
		generatedName = data.getFolderName();

		// The snapshot's date and time name the new folder and also seed the claim-date picker's
		// time fields.
		year = calendar.get(Calendar.YEAR); // 連接系統
		month = calendar.get(Calendar.MONTH) + 1; // 連接系統，month計數0-11，所以＋1
		day = calendar.get(Calendar.DATE); // 連接系統
		hour = calendar.get(Calendar.HOUR_OF_DAY); // 連接系統
		minute = calendar.get(Calendar.MINUTE); // 連接系統
		second = calendar.get(Calendar.SECOND);
		// 設定folder名稱
		if (restoredMode == 0) {
			// Builds year_MM_DD_HH_mm_ss; for example, month 5 and hour 9 appear as "_05_" and
			// "_09_".
			folderName = String.valueOf(year) + "_" + padTwoDigits(month)
					+ "_" + padTwoDigits(day) + "_" + padTwoDigits(hour) + "_"
					+ padTwoDigits(minute) + "_" + padTwoDigits(second);
			folderPath = Environment.getExternalStorageDirectory()
					+ getString(R.string.apply_folder) + "/" + folderName;
			// A new application creates the folder if it is absent, and images are copied straight
			// into it.
			if (isAddable) {
				File folder = new File(folderPath);
				if (!folder.isDirectory())
					folder.mkdirs();
				destFolderPath = folderPath;
			} else {
				// An existing application points both paths at the extras' folder name and creates
				// no directory.
				folderPath = Environment.getExternalStorageDirectory()
						+ getString(R.string.apply_folder) + "/"
						+ generatedName;
				destFolderPath = Environment.getExternalStorageDirectory()
						+ getString(R.string.apply_folder) + "/"
						+ generatedName;
				folderName = generatedName;
			}

			// Written back so message 4 hands the chosen folder name to step two.
			data.setFolderName(folderName);

		}

		// 執行查詢後，車主資料帶出
		Bundle bundle = getIntent().getExtras();
		// The "user_id" and "birthday" extras, set after a query, override the loaded ID and
		// birthday; the birthday passes through formatBirthday.
		if (bundle.getString("user_id") != null
				& bundle.getString("user_id") != "")
			data.setInsuredId(bundle.getString("user_id"));
		if (bundle.getString("birthday") != null
				& bundle.getString("birthday") != "")
			data.setInsuredBirthday(formatBirthday(bundle.getString("birthday")));

		// 如果下一步,身分證欄位已經有資料,把他填入輸入框
		if (!data.getInsuredId().isEmpty())
			idNumberInput.setText(data.getInsuredId());
		else {
			// 如果有預設帶入的身分證欄位,把他填入輸入框
			if (!defaultId.equals("")) {
				// Runs only when no ID is known yet but a default ID exists. That ID's JSON file
				// is read and fills only empty birthday, phone and name fields; the ID field
				// itself stays blank.
				Map<String, String> dataMap = null;
				File basicDataFile = new File(Environment
						.getExternalStorageDirectory()
						+ getString(R.string.system_basic), defaultId);
				// A missing file is only logged; dataMap stays null and nothing is filled.
				try {
					dataMap = AppFileStore.readJsonFile(basicDataFile);

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if (dataMap != null) {
					if (data.getInsuredBirthday().isEmpty())
						data.setInsuredBirthday(dataMap.get("CusBir").toString());
					if (data.getDriverPhone().isEmpty())
						data.setDriverPhone(dataMap.get("CusPhone").toString());
					if (data.getDriverName().isEmpty())
						data.setDriverName(dataMap.get("CusName").toString());
				}
			}
		}

		// 如果下一步,出險日期欄位已經有資料,把他填入輸入框酌(由日期查詢進來)
		claimDateInput.setText(data.getInsuredDateTime());

		// 若車主生日為空值，則帶入二十年前的民國日期
		if (data.getInsuredBirthday().isEmpty()) {
			// With no birthday, the field shows a Republic-era date twenty years back with today's
			// month and day. For example, a current year of 2030 gives 2030 - 1911 - 20 = 99. This
			// also overwrites the shared year, month and day.
			year = calendar.get(Calendar.YEAR) - 1911 - 20;
			month = (calendar.get(Calendar.MONTH) + 1);
			day = calendar.get(Calendar.DATE);

		String defaultBirthday = "";
		defaultBirthday += year + "-";
		// Month and day are zero-padded the same way padTwoDigits does.
		if ((String.valueOf(month).length()) == 1) {
			defaultBirthday += "0" + month;
		} else {
			defaultBirthday += month;
		}
		defaultBirthday += "-";
		if ((String.valueOf(day).length()) == 1) {
			defaultBirthday += "0" + day;
		} else {
			defaultBirthday += day;
		}
		birthdayInput.setText(defaultBirthday);
		} else {
			// A known birthday is shown as stored, with no reformatting.
			birthdayInput.setText(data.getInsuredBirthday());
		}

		// The car number is stored as "part1-part2", and splitting on "-" assumes the hyphen is
		// present.
		if (data.getCarNo() != null && !data.getCarNo().isEmpty()) {
			carPlatePart1Input.setText(data.getCarNo().split("-")[0]);
			carPlatePart2Input.setText(data.getCarNo().split("-")[1]);

		} else {
			if (!defaultCar.equals("")) {
				Map<String, String> dataMap = null;
				// The default car's JSON sits in a folder named after the default car, in a file
				// with that same name.
				File carDataFile = new File(Environment
						.getExternalStorageDirectory()
						+ getString(R.string.system_car) + "/" + defaultCar,
						defaultCar);
				try {
					dataMap = AppFileStore.readJsonFile(carDataFile);

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if (dataMap != null) {
					String storedCarPlate = dataMap.get("CarNum").toString();
					String[] plateParts = storedCarPlate.split("-");
					// Only plates with at least two hyphen parts are used; any third part is
					// dropped from defaultCarPlate.
					if (plateParts.length >= 2) {
						String defaultCarPlate = plateParts[0] + "-" + plateParts[1];
						carPlatePart1Input.setText(plateParts[0]);
						carPlatePart2Input.setText(plateParts[1]);
						// 將車牌對照的圖片複製到所建立的資料夾
						for (int slot = 1; slot <= 3; slot++) {
							// For slots 1 to 3, each image and its thumbnail are copied under the
							// same names. "Resize" is prefixed to the file name, not used as a
							// subfolder, so both files land directly in destFolderPath.
							String imageFileName = ImageFileNames
									.buildImageFileName(slot, defaultCarPlate);
							// 圖片來源位置及檔案名稱
							String sourcePath = Environment
									.getExternalStorageDirectory()
									+ getString(R.string.system_car)
									+ "/"
									+ defaultCarPlate
									+ "/"
									+ imageFileName;
							// 縮圖位置及檔案名稱
							String sourceResizePath = Environment
									.getExternalStorageDirectory()
									+ getString(R.string.system_car)
									+ "/"
									+ defaultCarPlate
									+ "/Resize"
									+ imageFileName;

							// 圖片新位置及檔案資料名稱
							String targetPath = destFolderPath
									+ "/"
									+ imageFileName;
							// 縮圖新位置及檔案資料名稱
							String targetResizePath = destFolderPath
									+ "/Resize"
									+ imageFileName;

							// 來源圖片存在，進行複製
							if (new File(sourcePath).isFile()) {
								// Copy failures are ignored, so one unreadable image does not stop
								// the remaining slots.
								try {
									copyFile(sourcePath, targetPath);
								} catch (Exception er) {
									// 圖片複製異常
								}
							}

							// 來源縮圖存在，進行複製
							if (new File(sourceResizePath).isFile()) {
								try {
									copyFile(sourceResizePath,
											targetResizePath);
								} catch (Exception er) {
									// 縮圖複製異常
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 顯示訊息
	 * 
	 */
	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 更新手機資料庫
	 * 
	 */
	private void updateDatabase() {
		prefs = getSharedPreferences("cathayins_b2c_Preference",
				Context.MODE_PRIVATE);
		// Time of the last successful database download in milliseconds, with a fixed fallback
		// when none has been recorded.
		Long lastModified = (prefs.getLong("sqliteLastModifyDate",
				1430322515519L));
		Long serverModified = null;
		boolean versionCheck = false;
		HttpURLConnection urlConnection = null;
		InputStream is = null;
		FileOutputStream out = null;

		// Check version
		try {
			// If the first line of version.txt contains the letter "a", versionCheck is set. Any
			// failure, including an empty response, is swallowed and leaves it false.
			urlConnection = (HttpURLConnection) new URL(
					ServiceUrls.getSqliteDownloadUrl() + "version.txt")
					.openConnection();
			urlConnection.connect();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(
							urlConnection.getInputStream(), "UTF-8"));
			if (reader.readLine().contains("a")) {
				versionCheck = true;
			}
			reader.close();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.toString();
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		// Check date
		try {
			// getLastModified returns 0 when the server sends no Last-Modified header. Such a 0
			// never exceeds lastModified, so no download follows.
			urlConnection = (HttpURLConnection) new URL(
					ServiceUrls.getSqliteDownloadUrl() + "MOBILE_DB.sqlite")
					.openConnection();
			serverModified = urlConnection.getLastModified();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		if (serverModified != null || versionCheck == true) {
			// Downloads only when the server file is newer than the last recorded download time.
			if (serverModified > lastModified) {
				try {
					urlConnection = (HttpURLConnection) new URL(
							ServiceUrls.getSqliteDownloadUrl()
									+ "MOBILE_DB.sqlite").openConnection();
					is = urlConnection.getInputStream();
					// The file is written into the app's private files directory and then handed
					// to DatabaseManager.replaceDatabase.
					File file = new File(context.getFilesDir(),
							"MOBILE_DB.sqlite");
					if (!file.exists())
						file.createNewFile();
					out = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int numRead;
					while ((numRead = is.read(buffer)) != -1) {
						out.write(buffer, 0, numRead);
					}
					out.flush();
					// 以新下載的檔案更新資料庫
					DatabaseManager.replaceDatabase(context);

					// 若檔案更新成功(未遇到例外)，則將修改日期存入prefernce
					{
						// Records the device's current time, not the server's Last-Modified value;
						// the next comparison uses it.
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong("sqliteLastModifyDate",
								new Date().getTime());
						editor.commit();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// A download failure shows a toast through message 3. The worker thread's
					// looper was already quit, so Looper.loop returns at once and the flow goes on
					// to validation.
					handler.sendMessage(handler.obtainMessage(3,
							"資料庫更新失敗!!!"));
					Looper.loop();

				} finally {
					if (urlConnection != null)
						urlConnection.disconnect();
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * 檢查資料輸入
	 * 
	 * @return 資料是否正確
	 */
	private boolean validateInput() {
		// 抓出資料輸入框字串
		idNumber = idNumberInput.getText().toString().trim().toUpperCase();
		// The halves are joined with "-", so two blank halves give just "-", which the empty-plate
		// check below catches.
		carPlate = carPlatePart1Input.getText().toString().trim().toUpperCase()
				+ "-"
				+ carPlatePart2Input.getText().toString().trim().toUpperCase();
		claimDate = claimDateInput.getText().toString().trim();
		birthday = birthdayInput.getText().toString().trim();

		// 資料檢查開始
		if (idNumber.equals("")) {
			// Checks run in a fixed order and only the first failure is reported. Message 3
			// dismisses the progress dialog and shows the text as a toast.
			handler.sendMessage(handler.obtainMessage(3, "請填寫身分證字號!!!"));
		} else if (!InputValidator.isNationalIdFormat(idNumber)) {
			handler.sendMessage(handler.obtainMessage(3, "請輸入正確身分證!!!"));
		} else if (birthday.equals("")) {
			handler.sendMessage(handler.obtainMessage(3, "請填寫生日!!!"));
		} else if (claimDate.equals("")) {
			handler.sendMessage(handler.obtainMessage(3, "請填寫出險日期!!!"));
		} else if (carPlate.equals("-")) {
			handler.sendMessage(handler.obtainMessage(3, "請填寫車牌!!!"));
		}

		else if (InputValidator.isAlphanumeric(carPlatePart1Input.getText()
				.toString().trim())
				&& InputValidator.isAlphanumeric(carPlatePart2Input.getText()
						.toString().trim())) {
			// Both halves must be alphanumeric; they are checked on the trimmed text before
			// upper-casing.
			return true;
		} else
			handler.sendMessage(handler.obtainMessage(3, "請輸入正確車牌!!!"));

		// Every failure path ends here after its toast message has been posted.
		return false;
	}

	/**
	 * 暫存資料
	 */
	private void fillApplyData() {
		// Stores the captured fields plus fixed codes for identification type, product, report
		// source and case kind. It depends on validateInput having filled the fields first.
		data.setIdentificationType("1");
		data.setInsuredId(idNumber.toUpperCase());
		data.setInsuredBirthday(birthday);
		data.setInsuredDateTime(claimDate);
		data.setCarNo(carPlate.toUpperCase());
		data.setProductCode("C");
		data.setReportFrom("10");
		data.setCaseKind("16");

	}

	/**
	 * <ul>
	 * R6驗證保戶是否存在
	 * <li>1. IDNTFCTN_TYPE : 身分證類型 </li>
	 * <li>2. INSURED_ID : 身分證字號 </li>
	 * <li>3. INSURED_BIRTHDAY : 出生日期 </li>
	 * <li>4. CAR_NO : 保單車號 </li>
	 * <li>5. INSURED_DATE_TIME : 出險日期 </li>
	 * <li>6. CASE_KIND : 案件類別</li>
	 * </ul>
	 */
	private void submitApply() {
		try {
			// Republic-era years are converted to Gregorian first. The claim date must contain a
			// space-separated time part.
			String incidentTime = toWesternDateTime(claimDate);
			String westernBirthday = toWesternDate(birthday);

			// Building up the parameters
			StringBuilder params = new StringBuilder();

			// push value
			params.append(URLEncoder.encode("IDNTFCTN_TYPE", "big5"))
					.append("=").append(URLEncoder.encode("1", "big5"))
					.append("&");

			// Each name and value is URL-encoded as Big5 and joined with "&" into a form body.
			// CASE_KIND comes last, so there is no trailing "&".
			params.append(URLEncoder.encode("INSURED_ID", "big5")).append("=")
					.append(URLEncoder.encode(idNumber, "big5")).append("&");

			params.append(URLEncoder.encode("INSURED_BIRTHDAY", "big5"))
					.append("=")
					.append(URLEncoder.encode(westernBirthday, "big5"))
					.append("&");
			

			params.append(URLEncoder.encode("CAR_NO", "big5")).append("=")
					.append(URLEncoder.encode(carPlate, "big5")).append("&");

			params.append(URLEncoder.encode("INSURED_DATE_TIME", "big5"))
					.append("=")
					.append(URLEncoder.encode(incidentTime, "big5"))
					.append("&");

			params.append(URLEncoder.encode("CASE_KIND", "big5")).append("=")
					.append(URLEncoder.encode("15", "big5"));

			// Send request to server
			URL apiUrl = new URL(ServiceUrls.getCarValidityCheckUrl());

			// Open connection and write the post data
			HttpURLConnection conn = (HttpURLConnection) apiUrl
					.openConnection();
			// Sends a POST with the form body; the writer is closed before the response is read.
			// getInputStream throws on error statuses, which leads to the catch below.
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setAllowUserInteraction(true);

			OutputStreamWriter writer = new OutputStreamWriter(
					conn.getOutputStream());
			writer.write(params.toString());
			writer.flush();
			writer.close();

			// Receive server data
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[1024];
			// The response is collected into a growing byte buffer, then decoded as UTF-8 and
			// trimmed.
			cz.msebera.android.httpclient.util.ByteArrayBuffer byteArrayBuffer = new cz.msebera.android.httpclient.util.ByteArrayBuffer(1024);
			int read = 0;
			
			while ((read = in.read(buffer)) != -1) {
	            byteArrayBuffer.append(buffer, 0, read);
	        }
			
			String response = new String(byteArrayBuffer.toByteArray(), "UTF-8").trim();
			
			in.close();
			conn.disconnect();

			if (response != null) {
				Map<String, Object> dataMap = JsonMapper
						.parseJsonToMap(response);
				// RTN_CODE 0 closes the dialog and opens step two through message 4, and 95 shows
				// the not-found dialog; any other code toasts RTN_MSG. A missing key or a
				// non-numeric code throws into the catch.
				int rtnCode = Integer.parseInt(dataMap.get("RTN_CODE")
						.toString());
				String rtnMsg = dataMap.get("RTN_MSG").toString();
				switch (rtnCode) {
				case 0:
					handler.sendEmptyMessage(2);
					handler.sendEmptyMessage(4);
					// The looper was quit before, so these loop calls return immediately and the
					// thread ends.
					Looper.loop();
					break;
				case 95:
					handler.sendEmptyMessage(5);
					break;
				default:
					handler.sendMessage(handler.obtainMessage(3, rtnMsg));
					break;
				}
				Looper.loop();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure in building, sending or parsing shows the same connection-error toast.
			handler.sendMessage(handler.obtainMessage(3, "連接R6主機異常"));
			Looper.loop();
		}
	}

	/**
	 * Created on the main thread while the activity is built, so messages posted from the worker
	 * thread run on the UI thread. Codes: 1 shows progress, 2 dismisses it, 3 dismisses and toasts
	 * msg.obj, 4 goes to step two, 5 shows the not-found dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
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
			case 4: // 下一步
				// Carries every field of data, including those only passed through from later
				// steps, so moving back and forth keeps them. Every field except DRIVER_NAME goes
				// through toString(), so those fields must be non-null here.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("folderName", data.getFolderName());
				bundle.putString("IDNTFCTN_TYPE",
						data.getIdentificationType().toString());
				bundle.putString("INSURED_ID", data.getInsuredId().toString());
				bundle.putString("INSURED_BIRTHDAY", data.getInsuredBirthday().toString());
				bundle.putString("INSURED_DATE_TIME", data.getInsuredDateTime()
						.toString());
				bundle.putString("CAR_NO", data.getCarNo().toString());
				bundle.putString("APPLLTE_DIV_NO", data.getApplyDivNo()
						.toString());
				bundle.putString("ACCIDENT_PROCESS", data.getAccidentProcess()
						.toString());
				bundle.putString("PRODUCT_CODE", data.getProductCode().toString());
				bundle.putString("REPORT_FROM", data.getReportFrom()
						.toString());

				bundle.putString("DRIVER_NAME", data.getDriverName());
				bundle.putString("DRIVER_PHONE", data.getDriverPhone().toString());
				bundle.putString("DRIVER_EMAIL", data.getDriverEmail().toString());
				bundle.putString("DRIVER_MARRIAGE", data.getDriverMarriage()
				.toString());
				bundle.putString("DRIVER_RELATIVE_INSURED", data.getDriverRelativeInsured().toString());
				bundle.putSerializable("arrayConditionList", data.getConditionList());

				bundle.putString("INSURED_PLACE", data.getInsuredPlace().toString());
				bundle.putString("INSURED_CONTEXT", data.getInsuredContext().toString());
				bundle.putString("DRIVER_ID", data.getDriverId().toString());
				bundle.putString("DRIVER_BIRTHDAY", data.getDriverBirthday().toString());

				intent.putExtras(bundle);
				intent.setClass(CompensationNewApplyOne.this,
						CompensationNewApplyTwo.class);

				// Finishing means the back button in step two does not return to this instance.
				startActivity(intent);
				finish();
				break;
			case 5:
				showNotFoundDialog();
				break;
			}
		}
	};

	/**
	 * 顯示資料檢查
	 * 
	 */
	private void showProgressDialog() {
		// Builds a new non-cancelable dialog on each call. A failure to show it is only logged.
		try {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("資料驗證");
			progressDialog.setMessage("檢查資料中,請稍後!!!");
			progressDialog.setCancelable(false);
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void dismissProgressDialog() {
		// Does nothing when the dialog was never created or is already hidden.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	// 無此保戶資料警告
	private void showNotFoundDialog() {
		// The progress dialog is closed first so it does not stay on top of the alert.
		dismissProgressDialog();
		new AlertDialog.Builder(context).setTitle("非範例產險保戶")
				.setMessage("查無此保戶資料，請確認您所輸入的內容。")
				.setPositiveButton("確認", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	
	/**
	 * Created once on the first request and reused on later calls; it uses request code 0x00.
	 */
	private FeaturePermissionRequest storagePermissionHelper;

	private void requestStoragePermissions() {
        if (storagePermissionHelper == null) {
            final ArrayList<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            storagePermissionHelper = new FeaturePermissionRequest(CompensationNewApplyOne.this, false, new FeaturePermissionRequest.FeatureCallback() {
                @Override
                public void onResult(FeaturePermissionRequest request, int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> deniedPermissions) {
                    // The permissions are compared as sets, so order does not matter. Only when
                    // both read and write are granted does initData run; otherwise the screen
                    // closes.
                    final android.support.v4.util.ArraySet<String> permissionsSet = new android.support.v4.util.ArraySet<>(permissions);
                    final android.support.v4.util.ArraySet<String> grantedPermissionsSet = new android.support.v4.util.ArraySet<>(grantedPermissions);

                    if (permissionsSet.equals(grantedPermissionsSet)) {
                        initData();
                    } else {
                        Toast.makeText(CompensationNewApplyOne.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }

                // No rationale is shown; the request just proceeds.
                @Override
                public void onRationaleNeeded(FeaturePermissionRequest request, int requestCode, String[] permissions) {
                }

                @Override
                public void onCanceled(FeaturePermissionRequest request, int requestCode) {
                    // Canceling the request closes the screen, since initData cannot run without
                    // storage.
                    Log.w(TAG, "Get External Storage Directory Request feature permissions request is canceled by user!");
                    Toast.makeText(CompensationNewApplyOne.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                    finish();
                }
            });
            for (String permission : permissions) {
                storagePermissionHelper.addPermission(permission);
            }
        }

        // The result comes back through onRequestPermissionsResult, which forwards code 0x00 to
        // this helper.
        storagePermissionHelper.startRequest(0x00);
    }

	@Override
	public String getScreenName() {
		return null;
	}

	/**
	 * "date time", split on a single space, updates the claim-date field; a plain date updates the
	 * birthday field. Parts with the wrong count leave the previous values, and non-numeric parts
	 * throw NumberFormatException.
	 */
	protected void parseDate(String dateStr) {
		String[] dateTime = dateStr.split(" ");
		if (dateTime.length == 2) {
			String[] date = dateTime[0].split("-");
			if (date.length == 3) {
				year = Integer.valueOf(date[0]);
				month = Integer.valueOf(date[1]);
				day = Integer.valueOf(date[2]);
			}
			String[] time = dateTime[1].split(":");
			if (time.length == 3) {
				hour = Integer.valueOf(time[0]);
				minute = Integer.valueOf(time[1]);
				second = Integer.valueOf(time[2]);
			}
			updateDateFields(true);
		} else {
			String[] date = dateStr.split("-");
			if (date.length == 3) {
				year = Integer.valueOf(date[0]);
				month = Integer.valueOf(date[1]);
				day = Integer.valueOf(date[2]);
				updateDateFields(false);
			}
		}
	}

	public void trackScreen(String tagContent, String screenName,
			String eventType) {
	    // Sends one analytics event with the given category, action and label and a null value;
	    // nothing is sent when no tracker is returned.
	    Tracker tracker_gcp = EasyTracker.getInstance(context);
	    if (tracker_gcp != null) {
	    	tracker_gcp.send(MapBuilder.createEvent(tagContent, screenName, eventType,
	      null).build());
	    }
		
	}

	/**
	 * A year under 1911 is treated as Republic era and gets 1911 added, so 80 becomes 1991. Other
	 * years are returned unchanged.
	 */
	public String toWesternDate(String dateStr) {
		String[] date = dateStr.split("-");
		if (Integer.parseInt(date[0]) < 1911) {
			return (Integer.parseInt(date[0]) + 1911) + "-" + date[1] + "-"
					+ date[2];
		} else
			return dateStr;
	}

	
	/**
	 * Copies each known extra into data. Keys that are absent give null from Bundle.getString, so
	 * those fields become null.
	 */
	public void loadIntentExtras() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if(bundle != null){
		data.setDriverName(bundle.getString("DRIVER_NAME"));
		data.setFolderName(bundle.getString("folderName"));
		data.setIdentificationType(bundle.getString("IDNTFCTN_TYPE"));
		data.setInsuredId(bundle.getString("INSURED_ID"));
		data.setInsuredBirthday(bundle.getString("INSURED_BIRTHDAY"));
		data.setInsuredDateTime(bundle.getString("INSURED_DATE_TIME"));
		data.setCarNo(bundle.getString("CAR_NO"));
		data.setApplyDivNo(bundle.getString("APPLLTE_DIV_NO"));
		data.setAccidentProcess(bundle.getString("ACCIDENT_PROCESS"));
		data.setProductCode(bundle.getString("PRODUCT_CODE"));
		data.setReportFrom(bundle.getString("REPORT_FROM"));
	
		data.setDriverPhone(bundle.getString("DRIVER_PHONE"));
		data.setDriverEmail(bundle.getString("DRIVER_EMAIL"));
		data.setDriverMarriage(bundle.getString("DRIVER_MARRIAGE"));
		data.setDriverRelativeInsured(bundle.getString("DRIVER_RELATIVE_INSURED"));
	
		// The unchecked cast assumes the extra holds an ArrayList of maps, as message 4 puts it.
		data.setConditionList((ArrayList<Map>)bundle.getSerializable("arrayConditionList"));
	
		data.setInsuredPlace(bundle.getString("INSURED_PLACE"));
		data.setInsuredContext(bundle.getString("INSURED_CONTEXT"));
		data.setDriverId(bundle.getString("DRIVER_ID"));
		data.setDriverBirthday(bundle.getString("DRIVER_BIRTHDAY"));
		}

	}

	/**
	 * Converts only the date part and keeps the time text after the space. Input without a space
	 * throws when dateAndTime[1] is read.
	 */
	public String toWesternDateTime(String dateTime) {
		String[] dateAndTime = dateTime.split(" ");
		String[] date = dateAndTime[0].split("-");
		if (Integer.parseInt(date[0]) < 1911) {
			return (Integer.parseInt(date[0]) + 1911) + "-" + date[1] + "-"
					+ date[2] + " " + dateAndTime[1];
		} else
			return dateTime;
	}

	/**
	 * Pads only the month, and parsing the year drops leading zeros. For example, "080-5-3"
	 * becomes "80-05-3"; the day is left as given.
	 */
	public String formatBirthday(String birthdayText) {
		String newMonth = "";
		String[] date = birthdayText.split("-");
		if (date[1].length() == 1) {
			newMonth = "0" + date[1];
		} else {
			newMonth = date[1];
		}
		return (Integer.parseInt(date[0])) + "-" + newMonth + "-" + date[2];
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent retIntent) {
		// Branches on the result code set by the picker screens, not on the request code. A
		// canceled picker returns code 0, which matches no case, so retIntent is only read for
		// codes that carry data.
		switch (resultCode) {
		case 29:
			Bundle retData = retIntent.getExtras();
			this.parseDate(retData.getString("datestr"));
			break;

		case 75:
			Bundle retBasicData = retIntent.getExtras();
			// Only the field text and the driver name and phone change; data's birthday is updated
			// later by fillApplyData.
			birthdayInput.setText(retBasicData.getString("CusBir"));
			this.data.setDriverName(retBasicData.getString("CusName"));
			this.data.setDriverPhone(retBasicData.getString("CusPhone"));

			break;

		case 66:
			Bundle retBasicCarData = retIntent.getExtras();
			// Fills the plate halves without copying any images.
			carPlatePart1Input.setText(retBasicCarData.getString("CarTablet1"));
			carPlatePart2Input.setText(retBasicCarData.getString("CarTablet2"));



			break;
		
		case 76:
			// Requests storage permissions again before copying the picked plate's images,
			// building a new helper each time with code 0x01. The copy loop matches initData's and
			// uses the same destFolderPath.
			final ArrayList<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			storagePermissionHelperForResult = new FeaturePermissionRequest(CompensationNewApplyOne.this, false, new FeaturePermissionRequest.FeatureCallback() {
                @Override
                public void onResult(FeaturePermissionRequest request, int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> deniedPermissions) {
                    final android.support.v4.util.ArraySet<String> permissionsSet = new android.support.v4.util.ArraySet<>(permissions);
                    final android.support.v4.util.ArraySet<String> grantedPermissionsSet = new android.support.v4.util.ArraySet<>(grantedPermissions);

                    if (permissionsSet.equals(grantedPermissionsSet)) {
                        Bundle retBasicCarData = retIntent.getExtras();

            			carPlatePart1Input.setText(retBasicCarData.getString("CarTablet1"));
            			carPlatePart2Input.setText(retBasicCarData.getString("CarTablet2"));


            			String pickedCarPlate = retBasicCarData.getString("CarTablet1") + "-"
            					+ retBasicCarData.getString("CarTablet2");
            			// 複製車牌對照的舊圖到所建立的資料夾
            			for (int slot = 1; slot <= 3; slot++) {
            				String imageFileName = ImageFileNames.buildImageFileName(slot, pickedCarPlate);
            				// 圖片來源位置及檔案名稱
            				String sourcePath = Environment.getExternalStorageDirectory()
            						+ getString(R.string.system_car) + "/"
            						+ pickedCarPlate + "/"
            						+ imageFileName;
            				// 縮圖位置及檔案名稱
            				String sourceResizePath = Environment.getExternalStorageDirectory()
            						+ getString(R.string.system_car) + "/"
            						+ pickedCarPlate + "/Resize"
            						+ imageFileName;

            				// 圖片新位置及檔案資料名稱
            				String targetPath = destFolderPath
            						+ "/" + imageFileName;
            				// 縮圖新位置及檔案資料名稱
            				String targetResizePath = destFolderPath
            						+ "/Resize" + imageFileName;

            				// 來源圖片存在，進行複製
            				if (new File(sourcePath).isFile()) {
            					try {
            						copyFile(sourcePath, targetPath);
            					} catch (Exception er) {
            						// 圖片複製異常
            					}
            				}

            				// 來源縮圖存在，進行複製
            				if (new File(sourceResizePath).isFile()) {
            					try {
            						copyFile(sourceResizePath, targetResizePath);
            					} catch (Exception er) {
            						// 縮圖複製異常
            					}
            				}
            			}
            			
                    } else {
                        // Here a denial only shows the toast; the screen stays open.
                        Toast.makeText(CompensationNewApplyOne.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onRationaleNeeded(FeaturePermissionRequest request, int requestCode, String[] permissions) {
                }

                @Override
                public void onCanceled(FeaturePermissionRequest request, int requestCode) {
                    Log.w(TAG, "Get External Storage Directory Request feature permissions request is canceled by user!");
                    Toast.makeText(CompensationNewApplyOne.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                }
            });
            for (String permission : permissions) {
                storagePermissionHelperForResult.addPermission(permission);
            }

            storagePermissionHelperForResult.startRequest(0x01);
			
			


			break;
		
		
		}

	}

	@Override
	public void onBackPressed() {
		// Back returns to the confirm screen with this screen's original extras and closes this
		// one.
		Intent intent = new Intent();
		intent.setClass(CompensationNewApplyOne.this,
				CompensationApplyConfirm.class);
		intent.putExtras(getIntent());
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		// Without a network connection, only an alert is shown and nothing is sent.
		if (v == nextButton) {
			// 確認網路連線狀態
			if (!PhoneUtil.isNetworkAvailable(this)) {
				new AlertDialog.Builder(context)
						.setTitle("提示")
						.setMessage("目前無網路連線，請開啟wifi或3G網路!")
						.setCancelable(false)
						.setNegativeButton("確認",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			} else {
				// Network and database work run on a worker thread; every UI change is posted to
				// handler.
				new Thread() {
					public void run() {
						Looper.prepare();// 建立消息迴圈
						Looper.myLooper().quit();// 畫面工作都交給主執行緒的handler，下面的Looper.loop()會立即返回，執行緒隨之結束
						// Shows the progress dialog, then waits one second before the database
						// update.
						handler.sendEmptyMessage(1);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// The database check runs on every press, before validation.
						updateDatabase();
						if (validateInput()) {
							trackScreen(
									"理賠申請",
									"理賠申請頁面12_理賠申請(1/3)_車主資料頁_下一步",
									"ClaimsInform_ApplyForm_Insured_Nextbtn");
							fillApplyData();
							submitApply();
						} else {
							Looper.loop();// 消息迴圈
						}

					}
				}.start();
			}
		} else if (v == carQueryArrow) {
			// Opens the car query screen; its answer arrives through onActivityResult by result
			// code.
			Bundle bundle = new Bundle();
			bundle.putString("SHOW_FLAG", "compensationApply");
			startActivityForResult(new Intent(context, Car_InfoQueryActivity.class)
					.putExtra("PARAMS", bundle),76);
		} else if (v == birthdayChangeImage) {
			Bundle bundle = new Bundle();
			bundle.putString("SHOW_FLAG", "compensationApply");
			startActivityForResult(new Intent(context, Basic_InfoQueryActivity.class)
					.putExtra("PARAMS", bundle),75);
		} else if (v == claimDateInput) {
			// Resets year, month and day to the snapshot. Hour, minute and second keep the values
			// from initData or the last pick.
			year = calendar.get(Calendar.YEAR); // 連接系統
			month = calendar.get(Calendar.MONTH) + 1; // 連接系統，
														// month計數0-11，所以＋1
			day = calendar.get(Calendar.DATE); // 連接系統
			Bundle bundle = new Bundle();
			bundle.putString("SHOW_FLAG", "compensation_apply");
			bundle.putInt("mYear", year);
			bundle.putInt("mMonth", month);
			bundle.putInt("mDay", day);
			bundle.putInt("mHour", hour);
			bundle.putInt("mMinute", minute);
			bundle.putInt("mSecond", second);

			startActivityForResult(new Intent(context, DateTimeActivity.class)
					.putExtra("PARAMS", bundle),29);
		} else if (v == birthdayInput) {
			// Opens the date picker in Republic-era mode. An empty field starts twenty years back;
			// otherwise the text must split on "-" into three numeric parts.
			Bundle bundle = new Bundle();
			bundle.putString("SHOW_FLAG", "compensation_apply_birthday");
			bundle.putBoolean("mbRepublicEra", true);		
			if (birthdayInput.getText().toString().trim().isEmpty()) {
				bundle.putInt("mYear", year - 20 - 1911);		
				bundle.putInt("mMonth", month);
				bundle.putInt("mDay", day);
			} else {
				String[] birthdayParts = birthdayInput.getText().toString().trim().split("-");
				bundle.putInt("mYear", Integer.valueOf(birthdayParts[0]));
				bundle.putInt("mMonth", Integer.valueOf(birthdayParts[1]));
				bundle.putInt("mDay", Integer.valueOf(birthdayParts[2]));
			}
			startActivityForResult(new Intent(context, DateActivity.class)
					.putExtra("PARAMS", bundle),29);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A nonzero value makes initData skip folder creation.
		if (savedInstanceState != null) {
			restoredMode = savedInstanceState.getInt("temp");
		}

		context = this;

		setContentView(R.layout.compensationapply1_1);
		this.setTitle("APP理賠申請(1/3)");
		this.trackScreen("理賠申請", "理賠申請頁面12_理賠申請(1/3)_車主資料頁",
				"ClaimsInform_ApplyForm_Insured");
		// The title-bar back button behaves like onBackPressed.
		setButtonAction(getString(R.string.go_back), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openActivityWithExtras(CompensationApplyConfirm.class,
						getIntent().getExtras());
				finish();
			}
		});
		setSecondButtonHidden(true);

		bindViews();
		
		// initData is deferred until the permission callback reports that both permissions were
		// granted.
		requestStoragePermissions();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		FeaturePermissionRequest requester;
	    // Routes the platform result to the helper that started the request; other request codes
	    // are ignored.
	    switch (requestCode) {
	    case 0x00:
	        requester = storagePermissionHelper;
	        break;
	    case 0x01:
	        requester = storagePermissionHelperForResult;
	        break;
	    default:
	        return;
	    }

	    requester.handleResult(requestCode, permissions, grantResults);
	}
	
}
