/*
 * Runs the accident voice-memo screen: the user records an audio note, fills in details about the
 * other party, and saves them as JSON files in a per-record folder on external storage. In
 * onCreate, a storage permission request (code 1) loads any in-progress record and memo into the
 * fields. The record button asks for microphone and storage (code 0) and uses its own text to
 * choose between starting and stopping. Starting may ask before overwriting, then runs a
 * MediaRecorder plus a once-per-second timer. Save requests storage (code 2) and writes the memo.
 * onRequestPermissionsResult sends each result back to the request object that has the same code.
 */
package com.cytarel.Report_Step;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.permission.FeaturePermissionRequest;
import app.permission.FeaturePermissionRequest.FeatureCallback;
import com.cytarel.main.R;
import com.cytarel.utils.AppFileStore;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class VoiceNoteActivity extends com.cytarel.common.BaseDetailActivity implements View.OnClickListener{

	private static final String CLASS_NAME = VoiceNoteActivity.class.getCanonicalName();
	/**
	 * Each request object is tied to one request code: memoPermission to 1, savePermission to 2
	 * and recordPermission to 0. onRequestPermissionsResult relies on these codes to find the
	 * right object.
	 */
	private FeaturePermissionRequest memoPermission;
	private FeaturePermissionRequest savePermission;
	private FeaturePermissionRequest recordPermission;

	/**
	 * Record folder name under the app directory. The load callback, the record-start callback and
	 * saveProceeding each replace it with the proceeding's name before it is used in a path.
	 */
	private String fileName = "ABCDE";
	/**
	 * Stays empty until a recording starts, so playback finds no file before then.
	 */
	private String recordPath="";

	/**
	 * releaseRecorder releases this object but keeps the reference. Only stopRecording sets it
	 * back to null.
	 */
	MediaRecorder recorder = null;
	MediaPlayer player = null;
	private Context context;
	private Button recordButton;
	private AudioRecord audioRecord = null;
	private int bufferSize = 0;
	private Thread updateThread = null;
	private boolean isRecording = false;
	/**
	 * Set in beginRecording and read by timerTask to compute the elapsed time.
	 */
	private long recordStartTime;
	private TextView dateView;
	private TextView addressView;
	private String accidentDate;
	private String accidentAddress;
	private TextView timeView;
	/**
	 * Created while the activity is being built, so timerTask runs on that thread and can update
	 * timeView directly.
	 */
	private Handler timerHandler = new Handler();
	
	private File memoFile;
	private boolean memoExists;
	
	/**
	 * Shows the elapsed recording time as minutes and seconds. It reposts itself every second
	 * until stopRecording or onDestroy removes it.
	 */
	private Runnable timerTask = new Runnable() {
		
		@Override
		public void run() {
			// 從開始到現在的秒數
			Long spentTime = System.currentTimeMillis() - recordStartTime;
			// 計算目前已過分鐘數
			Long minutes = (spentTime/1000)/60;
			// For example, 125000 ms gives 125 s, which is shown as 2 minutes and 5 seconds.
			Long seconds = (spentTime/1000) % 60;
			timeView.setText(""+ minutes + "分" + seconds + "秒");
			// 每秒更新一次
			timerHandler.postDelayed(this, 1000);
		}
	};

	@Override
	public String getScreenName() {
		return null;
	}
	
	/**
	 * Sends an analytics event with a null value. Nothing is sent when no tracker instance is
	 * returned.
	 */
	public void trackEvent(String category, String action, String label) {
	    Tracker tracker = EasyTracker.getInstance(VoiceNoteActivity.this);
	    if (tracker != null) {
	        tracker.send(MapBuilder.createEvent(
	        		category,           // Event category (required)
	        		action,        // Event action (required)
	        		label,        // Event label
	                null).           // Event value
	                	build());          // Builds and sends the event.
	    }
	}


	//按下手機上的back鍵，返回上一畫面
		@Override
		public void onBackPressed(){
			// Starts the previous helper screen explicitly and finishes this one, the same as the
			// header button set in onCreate.
			Intent intent = new Intent();
			intent.setClass(VoiceNoteActivity.this, Act_helperFourActivity.class);
			VoiceNoteActivity.this.startActivity(intent);

			VoiceNoteActivity.this.finish();
		}

	@Override
	public void onClick(View v){
		// Only the play button is handled here. The record and save buttons have their own
		// listeners.
		switch(v.getId()){
		case R.id.btnPlay:
			//如果按鈕的play on 就播放錄音files
			if(playButton.getText().toString()== "試聽"){
				
				trackEvent(
						"汽機車事故小幫手",
						"事故小幫手_備忘錄音_試聽",
						"AccidentAsst_Record_Listen");
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					
					// recordPath stays empty until a recording is started on this screen, so
					// playback is only offered after that. Without the file there is the
					// no-recording toast.
					if (new File(recordPath).isFile()) { //要播放的路徑是在手機端

						//建立路徑，取得FileProvider()所提供的URI
						Uri contentUri = FileProvider.getUriForFile(context, "com.cytarel.main.provider", new File(recordPath));
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(contentUri, "audio/3gpp");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(intent);
					}
					else {
						Toast.makeText(VoiceNoteActivity.this,"此紀錄目前沒有錄音檔可以播放",Toast.LENGTH_SHORT).show();
					}
				}
				else{
					if (recordPath.contains("/mnt/sdcard/")) { //要播放的路徑是在手機端
						//路徑取代   mnt/sdcard->sdcard
						String recordUri = recordPath.replace("/mnt/sdcard/", "file:///sdcard/");

						Intent intent = new Intent(Intent.ACTION_VIEW); 
						intent.setDataAndType(Uri.parse(recordUri),"audio/3gpp");
						startActivity(intent);
					}
					else{
						Toast.makeText(VoiceNoteActivity.this,"此紀錄目前沒有錄音檔可以播放",Toast.LENGTH_SHORT).show();
					}
				}
				
			}
		}
	}

	/**
	 * Assigned in onCreate and read by onClick when it checks the button label.
	 */
	Button playButton;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Kept so that the FileProvider call in onClick has a Context.
		context=this;

		setContentView(R.layout.record_sound_memo);
		dateView = (TextView) findViewById(R.id.textDate);
		addressView = (TextView) findViewById(R.id.textAddress);
		
		trackEvent(
				"汽機車事故小幫手",
				"事故小幫手_備忘錄音_檢視頁面",
				"AccidentAsst_Record_View");

		final EditText plate = (EditText) findViewById(R.id.oppLicensePlate);
		final EditText name = (EditText) findViewById(R.id.oppName);
		final EditText phone = (EditText) findViewById(R.id.oppPhoneNum);
		final EditText policeName = (EditText) findViewById(R.id.policeName);
		timeView = (TextView) findViewById(R.id.show_time);

		playButton=(Button)findViewById(R.id.btnPlay);
		// Sets the label that onClick compares before it starts playback.
		playButton.setText("試聽");
		playButton.setOnClickListener(this);

		recordButton = (Button) findViewById(R.id.Rec_Button1);

		setTitle("備忘錄或錄音");

        setButtonAction(getString(R.string.go_back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent();
				intent.setClass(VoiceNoteActivity.this, Act_helperFourActivity.class);
				VoiceNoteActivity.this.startActivity(intent);
				VoiceNoteActivity.this.finish();
            }
        });

        setSecondButtonHidden(true);
        // Minimum buffer size for 8 kHz mono 16-bit PCM capture.
        bufferSize = AudioRecord.getMinBufferSize(8000,  
                AudioFormat.CHANNEL_IN_MONO, // 單聲道通道
                AudioFormat.ENCODING_PCM_16BIT); // 量化位數

		//錄音按鈕功能
		recordButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Every click goes through the permission request. The start-or-stop decision is
				// made in the request's result callback.
				requestRecordPermissions();
			}
		});

		// 點選儲存按鈕
		((Button) findViewById(R.id.btn_save)).setOnClickListener(new View.OnClickListener(){
			@Override	
			public void onClick(View v) {
				// Built fresh on each click, along with a new savePermission object.
				final ArrayList<String> saves = new ArrayList<String>();
				saves.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				saves.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				
				savePermission = new FeaturePermissionRequest(VoiceNoteActivity.this, false,
						new FeatureCallback() {
					@Override
					public void onResult(FeaturePermissionRequest request, int requestCode,
							ArrayList<String> hasPermissions, ArrayList<String> notHasPermissions) {
						// Comparing sets means order does not matter. Saving goes ahead only when
						// every requested permission is granted.
						ArraySet<?> granted = new ArraySet<>(saves);
						ArraySet<?> has = new ArraySet<>(hasPermissions);
						
						if (granted.equals(has)) {
							try {
								Map<String, Object> memo = new HashMap<String, Object>();
								memo.put("ACC_DATE", accidentDate);
								memo.put("ADDR", accidentAddress);
								memo.put("OPP_LICENSE_PLATE", plate.getText().toString());
								memo.put("OPP_NAME", name.getText().toString());
								memo.put("OPP_PHONE_NUM", phone.getText().toString());
								memo.put("POLICE_NAME", policeName.getText().toString());
								
								// Runs first so that fileName holds the proceeding's folder before
								// the memo path is built. It also marks the proceeding's MEMO as
								// done. Failures here are only printed, and the user sees no
								// message.
								saveProceeding();

								AppFileStore.writeJsonFile(memo, new File(Environment.getExternalStorageDirectory() + "/cathayins_b2c/" + fileName, "memo"));
								
							} catch (NumberFormatException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(VoiceNoteActivity.this, "因您拒絕授予本功能必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onCanceled(FeaturePermissionRequest request, int requestCode) {
						Log.w(CLASS_NAME, "Save Request feature permissions request is canceled by user!");
						Toast.makeText(VoiceNoteActivity.this, "因您拒絕授予本功能必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onRationaleNeeded(FeaturePermissionRequest request,
							int requestCode, String[] rationalePermissions) {
						// nothing
					}
				});

				for(String permission : saves){
					savePermission.addPermission(permission);
				}

				// The result comes back through onRequestPermissionsResult under code 2.
				savePermission.startRequest(2);
			}
		});
		
		final ArrayList<String> loads = new ArrayList<String>();
		loads.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		loads.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		memoPermission = new FeaturePermissionRequest(VoiceNoteActivity.this, false,
				new FeatureCallback() {
			
			@Override
			public void onResult(FeaturePermissionRequest request, int requestCode,
					ArrayList<String> hasPermissions, ArrayList<String> notHasPermissions) {
				ArraySet<?> granted = new ArraySet<>(loads);
				ArraySet<?> has = new ArraySet<>(hasPermissions);

				// All storage permissions are needed. Otherwise the screen shows a toast and
				// closes.
				if (granted.equals(has)) {
					// Decides between resuming the in-progress record and starting a fresh one.
					memoExists = AppFileStore.isProceeding();
					try{
						if(memoExists){
							fileName = AppFileStore.getProceedingFileName();
							memoFile = new File(Environment.getExternalStorageDirectory() + "/cathayins_b2c/" + fileName, "memo");
							// The four input fields are filled only when a memo was saved before.
							// The date and address are still loaded from the proceeding either
							// way.
							if (memoFile.exists()){
							
								Map<String,String> memo = AppFileStore.readJsonFile(memoFile);
								
								plate.setText(memo.get("OPP_LICENSE_PLATE").toString());
								name.setText(memo.get("OPP_NAME").toString());
								phone.setText(memo.get("OPP_PHONE_NUM").toString());
								policeName.setText(memo.get("POLICE_NAME").toString());
							}						

							Map<String, String> record = AppFileStore.loadOrCreateProceeding();
							
							accidentDate = record.get("ACC_DATE").toString();
							accidentAddress = record.get("ADDR").toString();
							dateView.setText(accidentDate);
							addressView.setText(accidentAddress);
						} else {
							// A fresh record only supplies a date. accidentAddress stays unset and
							// the address view keeps its layout text.
							Map<String, String> record = AppFileStore.newRecordMap();
							accidentDate = record.get("ACC_DATE").toString();
							dateView.setText(accidentDate);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(VoiceNoteActivity.this, "因您拒絕授予本功能必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
					// Closes the screen, because without storage access there is nothing to show.
					VoiceNoteActivity.this.finish();
				}
			}
			
			@Override
			public void onRationaleNeeded(FeaturePermissionRequest request, int requestCode,
					String[] rationalePermissions) {
				// nothing
			}
			
			@Override
			public void onCanceled(FeaturePermissionRequest request, int requestCode) {
				Log.w(CLASS_NAME, "Check Proceeding Request feature permissions request is canceled by user!");
				Toast.makeText(VoiceNoteActivity.this, "因您拒絕授予本功能必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
				VoiceNoteActivity.this.finish();
			}
		});
		for (String permission: loads) {
			memoPermission.addPermission(permission);
		}
		// Code 1 routes the result back to memoPermission.
		memoPermission.startRequest(1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the recorder and player, and stops the timer chain so it no longer posts to a
		// destroyed activity.
		releaseRecorder();
		if (player != null) {
			player.release();
		}
		timerHandler.removeCallbacks(timerTask);
	}

	/**
	 * Handles the overwrite prompt. "Yes" starts a new recording and switches the button to its
	 * stop state. If the start fails, a toast appears and the button stays idle. "No" only closes
	 * the dialog.
	 */
	public class OverwriteDialogListener implements android.content.DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
			case AlertDialog.BUTTON_POSITIVE:
				// recreate the file
				try {
					beginRecording();
				} catch (IllegalStateException e) {
					Toast.makeText(VoiceNoteActivity.this, "錄音起始失敗...", Toast.LENGTH_SHORT).show();
					break;
				}
				recordButton.setBackgroundResource(R.drawable.microphone_off);
				recordButton.setText("停止錄音");
				break;
			case AlertDialog.BUTTON_NEGATIVE:
				dialog.cancel();
				break;
			}
		}
	}
	
	/**
	 * Starts right away when no file exists at the path. Otherwise the overwrite dialog decides.
	 * The tracking event is sent in both cases, before the dialog is answered.
	 */
	private void checkExistingRecording(String outputFileName) {
		if (new File(outputFileName).isFile()){
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle("找到之前有錄音紀錄");
			dialogBuilder.setMessage("您要覆蓋之前的錄音紀錄嗎？");
			DialogInterface.OnClickListener listener = new OverwriteDialogListener();
			dialogBuilder.setPositiveButton("是", listener);
			dialogBuilder.setNegativeButton("否", listener);
			AlertDialog dialog = dialogBuilder.create();
		    dialog.show();
		} else {
			// if file does not exist, start recording
			beginRecording();
			recordButton.setBackgroundResource(R.drawable.microphone_off);
			recordButton.setText("停止錄音");
			Toast.makeText(VoiceNoteActivity.this,"產生新錄音檔中", Toast.LENGTH_SHORT).show();
		}
		
		trackEvent(
				"汽機車事故小幫手",
				"事故小幫手_備忘錄音_存檔",
				"AccidentAsst_Record_Save");
	}

	//釋放錄音用的MediaRecorder物件
	private void releaseRecorder()
	{
		if (recorder != null) {
			recorder.release();
		}
	}

	/**
	 * Stops and releases the recorder, then clears the reference. The timer is removed in finally
	 * so it stops even if stop() throws.
	 */
	private void stopRecording(){
		// 停止錄音
		try {
			if (recorder != null) {
				recorder.stop();
			}
		} finally {
			// Also after a failed stop, so the recorder is let go and the timer stops.
			recorder.release();
			recorder = null;
			timerHandler.removeCallbacks(timerTask);
		}
	}

	private void beginRecording(){
		// Frees any earlier recorder before a new one is made.
		releaseRecorder();

		File recordFile = new File(recordPath);

		// The old file is removed, so "overwrite" really replaces the earlier recording.
		if (recordFile.exists()) {//如果存在，刪除之
			recordFile.delete();
		}

		// 設定錄音物件及設定錄音格式
		recorder = new MediaRecorder();
		//錄下語音
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		//設置語音輸出格式......THREE_GPP(.3gp).....MPEG_4(.mp4)
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		//設置語音編碼
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		//設置輸出地址
		recorder.setOutputFile(recordPath);

		// 嘗試錄音
		try {
			// MediaRecorder needs the source, then the format, then the encoder and output file to
			// be set before prepare and start, in that order.
			recorder.prepare();
			// The timer starts only after prepare and start succeed. On either exception the
			// display is not updated, and the exception goes on to the caller, which leaves the
			// button idle.
			recorder.start();

			// 開始計時
			recordStartTime = System.currentTimeMillis();
			// Removing first keeps only one timer chain running. The first tick comes one second
			// after start.
			timerHandler.removeCallbacks(timerTask);
			timerHandler.postDelayed(timerTask, 1000);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.d("myRecorder1", "recrder prepare error: illegal state");
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("myRecorder1", "recrder prepare error: io");
			// Wrapping the IOException means callers only need to catch IllegalStateException,
			// which is all OverwriteDialogListener catches.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Loads or creates the proceeding and copies its FILE entry into fileName. It then sets MEMO
	 * to "done" and writes the proceeding back as a "proceeding" file in the app directory root.
	 * It is called after a recording stops and when the memo is saved.
	 */
	private void saveProceeding() throws FileNotFoundException,
			JSONException {
		Map<String,String> proceeding = AppFileStore.loadOrCreateProceeding();
		
		fileName = proceeding.get("FILE").toString();
		proceeding.put("MEMO", "done");
		AppFileStore.writeJsonFile(proceeding,
				new File(Environment.getExternalStorageDirectory() + "/cathayins_b2c", "proceeding"));
	}

	private void requestRecordPermissions() {
		// Created once and reused. Later clicks only start the request again under code 0.
		if (recordPermission == null) {
			final ArrayList<String> recordings = new ArrayList<String>();
			recordings.add(Manifest.permission.RECORD_AUDIO);
			recordings.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			recordings.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

			recordPermission = new FeaturePermissionRequest(VoiceNoteActivity.this, false,
					new FeatureCallback() {
				@Override
				public void onResult(FeaturePermissionRequest request, int requestCode,
						ArrayList<String> hasPermissions, ArrayList<String> notHasPermissions) {
					ArraySet<?> granted = new ArraySet<>(recordings);
					ArraySet<?> has = new ArraySet<>(hasPermissions);
					
					if (granted.equals(has)) {
						// The button text is the only recording-state flag: "錄音/重錄" starts a
						// recording and "停止錄音" stops one. Any other text gets the abnormal-state
						// toast.
						if ("錄音/重錄".equals(recordButton.getText())) {
							try{
								trackEvent(
										"汽機車事故小幫手",
										"事故小幫手_備忘錄音_錄音/重錄",
										"AccidentAsst_Record_Start");
								
								// check if file exists, called "tmp.3gpp"
								Map<String, String> proceeding = AppFileStore.loadOrCreateProceeding();
								// The path is <external storage>/<app dir>/<FILE>/tmp.3gpp, and
								// playback reads the same path.
								fileName = proceeding.get("FILE").toString();
								recordPath = Environment.getExternalStorageDirectory() + "/cathayins_b2c/" + fileName + "/tmp.3gpp";

								checkExistingRecording(recordPath);
							} catch (Exception e) {
								Toast.makeText(VoiceNoteActivity.this, "錄音起始失敗...", Toast.LENGTH_SHORT).show();
							}
						} else if ("停止錄音".equals(recordButton.getText())) {
							// On any failure the button still goes back to the start state, so the
							// user can try again.
							try{
								stopRecording();
								recordButton.setBackgroundResource(R.drawable.microphone_on);
								recordButton.setText("錄音/重錄");
								
								saveProceeding();
							} catch (Exception e) {
								recordButton.setBackgroundResource(R.drawable.microphone_on);
								recordButton.setText("錄音/重錄");
								Toast.makeText(VoiceNoteActivity.this, "停止錄音失敗...", Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(VoiceNoteActivity.this, "按鍵狀態異常...", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(VoiceNoteActivity.this, "因您拒絕授予本功能必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
					}
				}
	
				@Override
				public void onCanceled(FeaturePermissionRequest request, int requestCode) {
					Log.w(CLASS_NAME, "Audio Recording Request feature permissions request is canceled by user!");
					Toast.makeText(VoiceNoteActivity.this, "因您拒絕授予本功能必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
				}
	
				@Override
				public void onRationaleNeeded(FeaturePermissionRequest request,
						int requestCode, String[] rationalePermissions) {
					// nothing
				}
			});
	
			for (String recording: recordings) {
				recordPermission.addPermission(recording);
			}
		}
		recordPermission.startRequest(0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 0: {
				recordPermission.handleResult(requestCode, permissions, grantResults);
				return;
			}

			case 1: {
				memoPermission.handleResult(requestCode, permissions, grantResults);
				return;
			}

			case 2: {
				savePermission.handleResult(requestCode, permissions, grantResults);
				return;
			}

			default: {
				return;
			}
		}
	}

}
