/*
 * Runs a history screen for one stored record. It records a 3GPP voice note into the record's
 * folder on external storage, hands that file to an external player, and edits and saves a small
 * JSON memo beside it. Each action first goes through a FeaturePermissionRequest, and
 * onRequestPermissionsResult routes the system result back by request code: 0 for record, 1 for
 * storage, 2 for play. Storage must be granted before anything else works, because that callback
 * builds the file paths, creates the folders and loads the record's date, address and any earlier
 * memo. The record button's label doubles as the recorder state, and a Handler timer shows elapsed
 * time while recording.
 */
package com.cytarel.history.activity;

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

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.main.R;
import com.cytarel.utils.AppFileStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Acts as click listener only for the play button; every other button gets its own listener in
 * onCreate.
 */
public class VoiceNoteHistoryActivity extends BaseDetailActivity implements View.OnClickListener {
    /**
     * Tag for the warnings logged when a permission request is canceled.
     */
    private static final String logTag = VoiceNoteHistoryActivity.class.getName();
    /**
     * Request codes: this one is 0, storagePermission is 1 and playPermission is 2;
     * onRequestPermissionsResult relies on that mapping.
     */
    private FeaturePermissionRequest audioPermission;
    private FeaturePermissionRequest storagePermission;
    private FeaturePermissionRequest playPermission;
    /**
     * Replaced in onCreate by the FILE extra; it names both the record's subfolder and the JSON
     * file inside it.
     */
    private String recordId = "ABCDE";
    /**
     * Stays empty until storage permission is granted; then it points at tmp.3gpp in the record's
     * folder, the one file the recorder writes and the player opens.
     */
    private String recordFilePath = "";
    private Button recordButton;
    /**
     * A new instance is made for each recording by startNewRecording and set back to null by
     * stopRecording.
     */
    MediaRecorder recorder = null;
    Button playButton;
    MediaPlayer player = null;
    Button leftButton;
    /**
     * Set in the storage callback and used there only to prefill the inputs; the save button
     * builds its own File for the same path.
     */
    private File memoFile;
    private AudioRecord audioRecord = null;
    private int minBufferSize = 0;
    private Thread recordThread = null;
    private boolean recording = false;
    private Context context;

    private TextView timeText;
    /**
     * Created with the activity on the main thread, so timerRunnable's text updates run on the UI
     * thread.
     */
    private Handler handler = new Handler();
    private long recordStartTime;
    private EditText licensePlateInput;
    private EditText oppNameInput;
    private EditText phoneInput;
    private EditText policeNameInput;

    /**
     * Copied from the record JSON in the storage callback and written back into every saved memo;
     * they stay null if that file is missing.
     */
    private String accDate;
    private String address;

    /**
     * Shows elapsed recording time and reposts itself every second until removeCallbacks stops it.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            Long elapsedMilliseconds = System.currentTimeMillis() - recordStartTime;
            // Example: 125000 ms gives 125 s, so 125 / 60 = 2 minutes and 125 % 60 = 5 seconds.
            Long elapsedMin = (elapsedMilliseconds / 1000) / 60;
            Long elapsedSecond = elapsedMilliseconds / 1000 % 60;
            timeText.setText(elapsedMin + "分" + elapsedSecond + "秒");
            handler.postDelayed(this, 1000);
        }
    };


    @Override
    public String getScreenName() {
        return null;
    }

    /**
     * Handles the overwrite prompt: yes starts a new recording, which deletes the old file first,
     * and switches the button to its stop label; no just closes the dialog. A failed start is
     * caught here because this callback runs after requestRecordPermission's try block has already
     * returned.
     */
    public class OverwriteDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                try {
                    startNewRecording();
                } catch (IllegalStateException e) {
                    Toast.makeText(VoiceNoteHistoryActivity.this, "錄音起始失敗...", Toast.LENGTH_SHORT).show();
                    return;
                }
                recordButton.setBackgroundResource(R.drawable.microphone_off);
                recordButton.setText("停止錄音");
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                dialog.cancel();
            }
        }
    }

    /**
     * Asks before replacing an existing recording; with no file at the path it starts at once. In
     * that branch a failed start propagates to the permission callback's catch, which shows the
     * failure toast before the label would change.
     */
    private void startRecordingOrConfirm(final String path) {
        File tmpFile = new File(path);
        if (tmpFile.isFile()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("找到之前有錄音紀錄");
            builder.setMessage("您要覆蓋之前的錄音紀錄嗎？");
            DialogInterface.OnClickListener buttonListener = new OverwriteDialogListener();
            builder.setPositiveButton("是", buttonListener);
            builder.setNegativeButton("否", buttonListener);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            startNewRecording();
            recordButton.setBackgroundResource(R.drawable.microphone_off);
            recordButton.setText("停止錄音");
            Toast.makeText(this, "產生新錄音檔中", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Releases any current recorder without stopping it first; used before a new start and on
     * destroy.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
        }
    }

    // 停止錄音
    private void stopRecording() {
        // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
        // example on a stop right after start; after the finally block runs, that exception
        // reaches the caller, which restores the idle label.
        try {
            if (recorder != null) {
                recorder.stop();
            }
        } finally {
            // Also after a failed stop, so the recorder is let go and the timer stops.
            recorder.release();
            recorder = null;
            handler.removeCallbacks(timerRunnable);
        }
    }

    private void startNewRecording() {
        releaseRecorder();

        // The old take is removed before the new recorder opens the same path.
        File file = new File(recordFilePath);
        if (file.exists()) {
            file.delete();
        }

        // MediaRecorder needs this order: source, output format, encoder, output file, then
        // prepare and start; calling them out of order throws IllegalStateException.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        //設定錄音格式
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

        recorder.setOutputFile(recordFilePath); //設定錄音檔案儲存的位置
        try {
            recorder.prepare();
            recorder.start();
            // The clock starts only after start succeeds, and any pending tick is removed first so
            // only one timer loop runs.
            recordStartTime = System.currentTimeMillis();
            handler.removeCallbacks(timerRunnable);
            handler.postDelayed(timerRunnable, 1000);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.d("myRecorder1", "recrder prepare error: illegal state");
            // The callers then leave the button idle.
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("myRecorder1", "recrder prepare error: io");
            // Wrapping the IOException lets every caller handle a failed start through one
            // exception type.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds the record permission request once, for the microphone plus read and write storage,
     * and starts it with code 0 on each press; the callback then acts on the button's current
     * label.
     */
    private void requestRecordPermission() {
        if (audioPermission == null) {
            final ArrayList<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.RECORD_AUDIO);
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            audioPermission =
                    new FeaturePermissionRequest(VoiceNoteHistoryActivity.this,
                            false,
                            new FeaturePermissionRequest.FeatureCallback() {
                                @Override
                                public void onResult(FeaturePermissionRequest request, int requestCode, ArrayList<String> granted, ArrayList<String> denied) {
                                    Toast toast;
                                    // Comparing sets makes order and duplicates irrelevant; the
                                    // action runs only when granted holds exactly the requested
                                    // permissions.
                                    if (new ArraySet<>(permissions).equals(new ArraySet<>(granted))) {
                                        // The label acts as the state: the idle label starts a
                                        // recording or asks to overwrite, the stop label stops it,
                                        // and any other text is reported as a bad state.
                                        if ("錄音/重錄".equals(recordButton.getText())) {

                                            try {
                                                startRecordingOrConfirm(recordFilePath);
                                                return;
                                            } catch (Exception e) {
                                                toast = Toast.makeText(VoiceNoteHistoryActivity.this, "錄音起始失敗...", Toast.LENGTH_SHORT);
                                                toast.show();
                                                return;
                                            }

                                        } else if ("停止錄音".equals(recordButton.getText())) {
                                            try {
                                                stopRecording();
                                                recordButton.setBackgroundResource(R.drawable.microphone_on);
                                                recordButton.setText("錄音/重錄");
                                                // The status line changes only when the recorded
                                                // file is found in the record's folder.
                                                if (AppFileStore.hasFileIn(recordId, "tmp.3gpp")) {
                                                    TextView statusText = (TextView) findViewById(R.id.recfile_statustText);
                                                    statusText.setText("已有錄音檔");
                                                }
                                                return;
                                            } catch (Exception e) {
                                                // A failed stop still restores the idle label, since
                                                // stopRecording's finally has already released the
                                                // recorder and removed the timer.
                                                recordButton.setBackgroundResource(R.drawable.microphone_on);
                                                recordButton.setText("錄音/重錄");
                                                toast = Toast.makeText(VoiceNoteHistoryActivity.this, "停止錄音失敗...", Toast.LENGTH_SHORT);
                                                toast.show();
                                                return;
                                            }

                                        } else {
                                            toast = Toast.makeText(VoiceNoteHistoryActivity.this, "按鍵狀態異常...", Toast.LENGTH_SHORT);
                                            toast.show();
                                            return;
                                        }
                                    } else {
                                        // Only the denied path reaches the shared toast.show
                                        // below; every granted branch returns before it.
                                        toast = Toast.makeText(VoiceNoteHistoryActivity.this,
                                                "因您拒絕授予本功能必需取得之權限，故無法使用本功能。",
                                                Toast.LENGTH_LONG);
                                    }
                                    toast.show();
                                }

                                @Override
                                public void onRationaleNeeded(FeaturePermissionRequest request, int requestCode, String[] permissionNeeded) {
                                }

                                @Override
                                public void onCanceled(FeaturePermissionRequest request, int requestCode) {
                                    Log.w(logTag, "Audio Recording Request feature permissions request is canceled by user!");
                                    Toast toast = Toast.makeText(VoiceNoteHistoryActivity.this,
                                            "因您拒絕授予本功能必需取得之權限，故無法使用本功能。",
                                            Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                    );

            for (String permission : permissions) {
                audioPermission.addPermission(permission);
            }
        }
        audioPermission.startRequest(0);
    }

    /**
     * Runs once from onCreate with code 1. Unlike the other requests, denial or cancel finishes
     * the activity, because without storage no path or memo can be set up.
     */
    private void requestStoragePermission() {
        if (storagePermission == null) {
            final ArrayList<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            storagePermission =
                    new FeaturePermissionRequest(VoiceNoteHistoryActivity.this,
                            false,
                            new FeaturePermissionRequest.FeatureCallback() {
                                @Override
                                public void onResult(FeaturePermissionRequest request, int requestCode, ArrayList<String> granted, ArrayList<String> denied) {
                                    if (new ArraySet<>(permissions).equals(new ArraySet<>(granted))) {
                                        memoFile = new File(Environment.getExternalStorageDirectory() + "/cathayins_b2c/" + recordId, "memo");
                                        if (AppFileStore.hasFileIn(recordId, "tmp.3gpp")) {
                                            TextView statusText = (TextView) findViewById(R.id.recfile_statustText);
                                            statusText.setText("已有錄音檔");
                                        }
                                        // The folders are created before the path is set, so the
                                        // recorder's output directory exists when a recording
                                        // starts.
                                        AppFileStore.createAppDirectories();
                                        AppFileStore.createSubDirectory(recordId);
                                        recordFilePath = Environment.getExternalStorageDirectory() + "/cathayins_b2c/" + recordId + "/tmp.3gpp";
                                        // The saved memo carries the record's accident date and
                                        // address, from <FILE>/<FILE>.
                                        try {
                                            // A missing record file is only logged; accDate and
                                            // address then stay null and are saved that way.
                                            Map<String, String> record = AppFileStore.readJsonFile(new File(Environment.getExternalStorageDirectory() + "/cathayins_b2c/" + recordId, recordId));
                                            accDate = record.get("ACC_DATE");
                                            address = record.get("ADDR");
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                        if (memoFile.exists()) {
                                            try {
                                                // The memo is expected to hold all four keys the
                                                // save button writes, because toString is called on
                                                // each value directly.
                                                Map memoInfo = AppFileStore.readJsonFile(memoFile);
                                                licensePlateInput.setText(memoInfo.get("OPP_LICENSE_PLATE").toString());
                                                oppNameInput.setText(memoInfo.get("OPP_NAME").toString());
                                                phoneInput.setText(memoInfo.get("OPP_PHONE_NUM").toString());
                                                policeNameInput.setText(memoInfo.get("POLICE_NAME").toString());
                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        Toast toast = Toast.makeText(VoiceNoteHistoryActivity.this,
                                                "因您拒絕授予必需取得之權限，故無法使用本功能。",
                                                Toast.LENGTH_LONG);
                                        toast.show();
                                        finish();
                                    }
                                }

                                @Override
                                public void onRationaleNeeded(FeaturePermissionRequest request, int requestCode, String[] permissionNeeded) {
                                }

                                @Override
                                public void onCanceled(FeaturePermissionRequest request, int requestCode) {
                                    Log.w(logTag, "Get External Storage Directory Request feature permissions request is canceled by user!");
                                    Toast toast = Toast.makeText(VoiceNoteHistoryActivity.this,
                                            "因您拒絕授予必需取得之權限，故無法使用本功能。",
                                            Toast.LENGTH_LONG);
                                    toast.show();
                                    finish();
                                }
                            }
                    );

            for (String permission : permissions) {
                storagePermission.addPermission(permission);
            }
        }
        storagePermission.startRequest(1);
    }

    /**
     * Passes the system result to the request that used the code; any code other than 0, 1 or 2 is
     * ignored.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        //在请求权限回调中，handleResult函数对结果进行统一的封装处理
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FeaturePermissionRequest request;
        switch (requestCode) {
            case 0:
                request = audioPermission;
                break;
            case 1:
                request = storagePermission;
                break;
            case 2:
                request = playPermission;
                break;
            default:
                return;
        }
        request.handleResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onClick(View v) {
        int btnId = v.getId();
        switch (btnId) {
            case R.id.btnPlay:
                // The play request is rebuilt on every click with code 2, replacing the previous
                // one, so onRequestPermissionsResult routes to the newest.
                final ArrayList<String> permissions = new ArrayList<>();
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                playPermission = new FeaturePermissionRequest(this,
                        false,
                        new FeaturePermissionRequest.FeatureCallback() {
                            @Override
                            public void onResult(FeaturePermissionRequest request, int requestCode, ArrayList<String> granted, ArrayList<String> denied) {
                                Toast toast;
                                if (new ArraySet<>(permissions).equals(new ArraySet<>(granted))) {
                                    // Playback is attempted only while the play button shows the
                                    // label set in onCreate.
                                    if (playButton.getText().toString() != "試聽") return;

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //API 24 含以上
                                        // Only an existing recording is played. Otherwise this
                                        // falls through to the no-recording toast.
                                        if (new File(recordFilePath).isFile()) {
                                            //呼叫FileProvider
                                            Uri uri = FileProvider.getUriForFile(context,
                                                    "com.cytarel.main.provider",
                                                    new File(recordFilePath));
                                            Intent audioIntent = new Intent(Intent.ACTION_VIEW);
                                            //呼叫FileProvider一定要有授權
                                            audioIntent.setDataAndType(uri, "audio/3gpp");
                                            audioIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            startActivity(audioIntent);
                                            return;
                                        }
                                    } else { //API 24 以前
                                        if (recordFilePath.contains("/mnt/sdcard/")) {
                                            String mediaFilePath = recordFilePath.replace("/mnt/sdcard/", "file:///sdcard/");
                                            Intent audioIntent = new Intent(Intent.ACTION_VIEW);
                                            audioIntent.setDataAndType(Uri.parse(mediaFilePath), "audio/3gpp");
                                            startActivity(audioIntent);
                                            return;
                                        }
                                    }
                                    toast = Toast.makeText(VoiceNoteHistoryActivity.this, "此紀錄目前沒有錄音檔可以播放", Toast.LENGTH_SHORT);
                                } else {
                                    toast = Toast.makeText(VoiceNoteHistoryActivity.this,
                                            "因您拒絕授予必需取得之權限，故無法使用本功能。",
                                            Toast.LENGTH_LONG);
                                }
                                toast.show();
                            }

                            @Override
                            public void onRationaleNeeded(FeaturePermissionRequest request, int requestCode, String[] permissionNeeded) {
                            }

                            @Override
                            public void onCanceled(FeaturePermissionRequest request, int requestCode) {
                                Log.w(logTag, "Get External Storage Directory Request feature permissions request is canceled by user!");
                                Toast toast = Toast.makeText(VoiceNoteHistoryActivity.this,
                                        "因您拒絕授予必需取得之權限，故無法使用本功能。",
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                );

                for (String permission : permissions) {
                    playPermission.addPermission(permission);
                }
                playPermission.startRequest(2);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the FileProvider call and the save toast, which run inside anonymous callbacks
        // where this is not the activity.
        context = this;
        setContentView(R.layout.record_sound_memo_history);
        setTitle("事故查詢");
        // The FILE extra is required; it selects the record whose folder, JSON and memo this
        // screen uses.
        recordId = getIntent().getExtras().get("FILE").toString();

        timeText = ((TextView) findViewById(R.id.show_time));
        playButton = ((Button) findViewById(R.id.btnPlay));
        playButton.setText("試聽");
        playButton.setOnClickListener(this);
        recordButton = ((Button) findViewById(R.id.Rec_Button1));
        leftButton = ((Button) findViewById(R.id.btn_left));
        // Opens the photo history of the same record, passing the same FILE extra, and closes this
        // screen.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("FILE", recordId);
                myIntent.putExtras(bundle);
                myIntent.setClass(VoiceNoteHistoryActivity.this, PhotoHistoryActivity.class);
                startActivity(myIntent);
                finish();
            }
        });

        this.setButtonAction(getString(R.string.go_back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        this.setSecondButtonHidden(true);

        minBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        // Each press goes through the permission request; recording starts or stops only in its
        // callback.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestRecordPermission();
            }
        });

        licensePlateInput = ((EditText) findViewById(R.id.oppLicensePlate));
        oppNameInput = ((EditText) findViewById(R.id.oppName));
        phoneInput = ((EditText) findViewById(R.id.oppPhoneNum));
        policeNameInput = ((EditText) findViewById(R.id.policeName));
        Button saveButton = ((Button) findViewById(R.id.btn_save));
        // Writes all six memo fields as JSON into the record's folder and closes the screen;
        // finish runs even when the write throws, with only a stack trace logged.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, Object> memoInfo = new HashMap<String, Object>();
                memoInfo.put("ACC_DATE", accDate);
                memoInfo.put("ADDRESS", address);
                memoInfo.put("OPP_LICENSE_PLATE", licensePlateInput.getText().toString());
                memoInfo.put("OPP_NAME", oppNameInput.getText().toString());
                memoInfo.put("OPP_PHONE_NUM", phoneInput.getText().toString());
                memoInfo.put("POLICE_NAME", policeNameInput.getText().toString());
                File memoFile = new File(Environment.getExternalStorageDirectory() + "/cathayins_b2c/" + recordId, "memo");
                try {
                    AppFileStore.writeJsonFile(memoInfo, memoFile);
                    Toast.makeText(context, "備忘錄儲存成功", Toast.LENGTH_SHORT).show();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                finish();
            }
        });

        //動態請求存儲空間使用權限
        requestStoragePermission();
    }


    /**
     * Releases the recorder and player and removes the timer, so no tick updates the view after
     * destroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseRecorder();
        if (player != null) {
            player.release();
        }
        handler.removeCallbacks(timerRunnable);
    }
}
