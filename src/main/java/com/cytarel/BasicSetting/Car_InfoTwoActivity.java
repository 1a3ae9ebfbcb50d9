/*
 * Lets the user add or edit one car's plate number, mark it as the default car and attach up to
 * three photos, all kept in folders on external storage. onCreate reads the isAddable, CarNum and
 * sourcePage extras, wires the buttons and builds a storage-permission request, and onResume
 * starts that request. When both permissions are granted, the callback prepares the temp and car
 * folders and loads the saved plate when editing. It then writes "Resize" thumbnails on a worker
 * thread and posts slot numbers to imageHandler, which shows them on the three photo buttons.
 * Photo buttons set imgFlag and route camera or gallery output into the slot file. saveCarData
 * validates the plate, moves the temp folder into the plate folder when adding, writes the JSON
 * file, may update the "defaultCar" preference and reopens this screen for the saved car.
 */
package com.cytarel.BasicSetting;

import app.permission.UIComponentPermissionRequest;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.cytarel.InsPicsFileMgr.BitmapUtils;
import com.cytarel.common.BaseDetailActivity;
import com.cytarel.main.R;
import com.cytarel.utils.AppFileStore;
import com.cytarel.utils.ImageFileNames;
import com.cytarel.utils.InputValidator;
import com.cytarel.utils.StorageUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class Car_InfoTwoActivity extends BaseDetailActivity {

    // 車號
    private EditText carNumberFirst, carNumberSecond;
    // 預設車號
    private String defaultCarNum = "";
    // 此車設定為預設
    private CheckBox defaultCarCheckBox;
    /**
     * Set in onCreate to a named shared preferences file whose "defaultCar" key holds the plate of
     * the default car, or "" when there is none.
     */
    private SharedPreferences preferences;
    // 是否新增狀態
    private Boolean isAddable = false;
    // 前一頁車號
    private String initialCarNum ="";
    // 前一頁
    private String sourcePage = "";
    // 車牌按鈕
    private ImageButton carPic1Button;
    private ImageButton carPic2Button;
    private ImageButton carPic3Button;
    // 車牌存放路徑
    private String carDirPath;
    /**
     * Copy of carNumber taken at save time; it is the value written as the default plate and shown
     * in the confirm dialog.
     */
    private String carNumValue = "";
    /**
     * Plate in "FIRST-SECOND" form built from the two trimmed, upper-cased fields; it is rebuilt
     * from the fields before each use, so it always reflects what is currently typed.
     */
    String carNumber = "";
    private int picState = 0;

    /**
     * Photo slot (1 to 3) that the current camera or gallery action targets; set by the photo
     * buttons, read by onActivityResult and kept across recreation under the key "temp".
     */
    private int imgFlag = 0;

    private Context context; // this Activity context
    /**
     * Request code for the gallery pick, which onActivityResult writes into the current slot.
     */
    final int REQUEST_SELECT_PHOTO = 100;
    /**
     * Passed as the quality argument to BitmapUtils.saveThumbnail for each "Resize" copy.
     */
    final float PHOTO_COMPRESSION_QUALITY = 0.4f;
    /**
     * The camera writes straight into the file given as EXTRA_OUTPUT, so onActivityResult has no
     * branch for this code.
     */
    private static final int REQUEST_TAKE_PHOTO = 56;

    /**
     * Created in onCreate on the main thread; the thumbnail worker posts slot numbers 1 to 3 to it
     * so button images are set on the UI thread.
     */
    private Handler imageHandler;
    /**
     * JSON file named after the plate inside the plate's own folder, e.g. ".../ABC-1234/ABC-1234".
     */
    File carDataFile;

    /**
     * Default decode options shared by every decodeFile call in this class.
     */
    private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    private Bitmap bitmap;
    /**
     * "-" is what carNumber becomes when both fields are empty, so a new car left blank counts as
     * unchanged in onBackPressed.
     */
    private String originalCarNum = "-";
    /**
     * Checkbox state right after loading a saved car; onBackPressed compares against it to detect
     * a change.
     */
    private boolean originalDefaultChecked = false;

    private UIComponentPermissionRequest permissionHelper;
    /**
     * Data written to carDataFile; only the "CarNum" entry is put in it.
     */
    private HashMap<String, String> carDataMap;
    /**
     * Folder "<external storage><system_car>/temp" that receives photos while a new car is being
     * added; filled in by the permission callback unless restored from saved state.
     */
    private String tempDirPath;
    /**
     * Photos in the temp folder older than this are left unrenamed at save; restored in onCreate
     * so recreation does not move the start forward.
     */
    private long addStartedAt = System.currentTimeMillis();
    /**
     * Makes the saved-car load in the permission callback run only once, although the callback can
     * run again on later resumes.
     */
    boolean dataLoaded = false;

    @Override
    public String getScreenName() {
        return null;
    }

    /**
     * Sends one analytics event with a null value; does nothing if no tracker is returned.
     */
    public void trackEvent(String category, String action, String label) {
        Tracker tracker = EasyTracker.getInstance(context);
        if (tracker != null) {
            tracker.send(MapBuilder.createEvent(category, action, label, null).build());
        }
    }

    /**
     * Reached from the save button and from the back-press dialog. If validation fails, a toast is
     * shown and nothing is written or finished. Every successful path writes the JSON file, starts
     * a new instance of this screen for the saved car and finishes this one. Only the
     * confirm-default path waits for the user first.
     */
    public void saveCarData() {
        // Looked up here because onCreate never assigns this field; the permission callback and
        // onBackPressed look it up as well.
        defaultCarCheckBox = (CheckBox)findViewById(R.id.def);

        carDataMap = new HashMap<String, String>();

        // Trimming and upper-casing make "abc " and "ABC" give the same folder and file names.
        String carNum1 = carNumberFirst.getText().toString().trim().toUpperCase();
        String carNum2 = carNumberSecond.getText().toString().trim().toUpperCase();

        // e.g. fields "abc" and "1234" give "ABC-1234" and the folder "<external
        // storage><system_car>/ABC-1234".
        carNumber = carNum1 + "-" + carNum2;
        carDirPath = Environment.getExternalStorageDirectory() + getString(R.string.system_car) + "/" + carNumber;
        carNumValue = carNumber;

        // When the cars folder has no entries, or its one entry is the temp folder while adding,
        // there is no other car, so the default is cleared and the car saved now becomes the
        // default without a prompt.
        File folder = new File(Environment.getExternalStorageDirectory() + getString(R.string.system_car));
        File tempFolder = new File(tempDirPath);
        if (folder.length() == 0 || folder.listFiles().length == 0 || ((folder.listFiles().length == 1) && tempFolder.exists())) {
            defaultCarNum = "";
        }
        // The existing-folder check applies only when adding.
        if (validateCarNumber(isAddable, carNum1, carNum2, carDirPath)) {
            // Editing skips the existing-folder check in validateCarNumber because the plate's
            // folder already belongs to this car.
            File imageDir = new File(carDirPath);
            // 若為新增狀態,先將temp資料夾改名為carNumber資料夾
            if (isAddable) {
                File tempFile = new File(tempDirPath);
                if (tempFile.isDirectory()) {
                    // Photos are named after the plate as typed when each was taken; the newest
                    // photo of each slot taken since this add began takes the saved plate's name.
                    for (File photo : tempFile.listFiles()) {
                        String name = photo.getName();
                        // Only camera or gallery photos taken since addStartedAt and named for
                        // slot 1, 2 or 3 are considered; "Resize" thumbnails are skipped and keep
                        // their old names.
                        if (photo.lastModified() >= addStartedAt && !name.startsWith("Resize") && name.matches(".*_[123]\\.jpg")) {
                            // The slot digit sits five characters from the end, e.g. in "X_2.jpg"
                            // charAt(length - 5) is '2', so slot 2 is renamed for the saved plate.
                            File named = new File(tempFile, ImageFileNames.buildImageFileName(name.charAt(name.length() - 5) - '0', carNumber));
                            // When several plates were typed for the same slot, the newest photo
                            // wins; a target that does not exist has lastModified 0, so the first
                            // match always renames.
                            if (photo.lastModified() > named.lastModified()) {
                                photo.renameTo(named);
                            }
                        }
                    }
                    // Validation already rejected an existing plate folder while adding, so the
                    // whole temp folder, photos included, becomes the plate folder; the permission
                    // callback recreates temp the next time it runs.
                    tempFile.renameTo(imageDir);
                }
            }
            // 若為非資料夾,則建立資料夾
            if (!imageDir.isDirectory()) {
                imageDir.mkdirs();
            }

            carDataFile = new File(Environment.getExternalStorageDirectory() + getString(R.string.system_car) + "/" + carNumber, carNumber);
            carDataMap.put("CarNum", carNumber);

            // 實作儲存資料動作,加入至preferences
            try {
                // No default exists yet, so this car becomes the default without asking.
                if (defaultCarNum.equals("")) {
                    AppFileStore.writeJsonFile(carDataMap, carDataFile);
                    // commit writes synchronously, so the new screen started next reads the
                    // updated default.
                    preferences.edit().putString("defaultCar", carNumValue).commit();
                    Toast.makeText(context, "儲存成功", Toast.LENGTH_SHORT).show();
                    // The new instance gets no isAddable extra, so it opens in edit mode and loads
                    // the file just written.
                    Intent intent = new Intent();
                    intent.putExtra("isEditable", false);
                    intent.putExtra("CarNum", carNumber);
                    intent.putExtra("sourcePage", sourcePage);
                    intent.setClass(this, Car_InfoTwoActivity.class);
                    startActivity(intent);

                } else {
                    // A confirmation is needed only when the box is checked and another car is the
                    // current default; unchecking the default car's box leaves the preference as
                    // it is.
                    if (defaultCarCheckBox.isChecked() && !defaultCarNum.equals(carNumValue)) {
                        new AlertDialog.Builder(context).setTitle("提示").setMessage("確定設定[" + carNumValue + "]此筆為預設!").setCancelable(true).setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialoginterface, int i) {
                                try {
                                    AppFileStore.writeJsonFile(carDataMap, carDataFile);
                                    preferences.edit().putString("defaultCar", carNumValue).commit();
                                    Toast.makeText(context, "儲存成功", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent();
                                    intent.putExtra("isEditable", false);
                                    intent.putExtra("CarNum", carNumber);
                                    intent.putExtra("sourcePage", sourcePage);
                                    intent.setClass(Car_InfoTwoActivity.this, Car_InfoTwoActivity.class);
                                    startActivity(intent);
                                    finish();
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialoginterface, int i) {
                            }
                        }).show();
                        // Returns before the finish below so the screen stays open until the user
                        // answers; cancel writes nothing.
                        return;
                    } else {
                        // The file is written but the default preference is left unchanged.
                        AppFileStore.writeJsonFile(carDataMap, carDataFile);
                        Toast.makeText(context, "儲存成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.putExtra("isEditable", false);
                        intent.putExtra("CarNum", carNumber);
                        intent.putExtra("sourcePage", sourcePage);
                        intent.setClass(this, Car_InfoTwoActivity.class);
                        startActivity(intent);
                    }
                }
                // Shared finish for the two branches that saved without a dialog.
                finish();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * name is the slot file built from the plate as typed and path is the car or temp folder
     * chosen by mode; the gallery option ignores both and relies on imgFlag.
     */
    private void showPhotoOptionsDialog(final String name, final String path) {
        String[] items = {"拍攝或覆蓋", "挑選照片", "瀏覽此照片", "取消"};

        new AlertDialog.Builder(this).setTitle("您想對此張照片如何處理").setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The == comparison holds because items[which] and the literal are the same
                // interned compile-time constant.
                if (items[which] == "拍攝或覆蓋") {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera intent is started only if StorageUtils accepts the path;
                    // otherwise the tap does nothing.
                    if (StorageUtils.isSafeFilePath(context, path + "/" + name, name)) {
                        File file = new File(path + "/" + name);
                        Uri outPutFileUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(Car_InfoTwoActivity.this.context, "com.cytarel.main.provider", file) : Uri.fromFile(file);
                        Log.d("Car_Info", "執行capture_or_viewPicture1()....c");
                        Log.d("Car_Info", path + "/" + name);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutFileUri);
                        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                        // Lets the camera app write into the content URI for the slot file.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                    }
                }

                // The pick comes back in onActivityResult under REQUEST_SELECT_PHOTO and is
                // written to the slot in imgFlag.
                if (items[which] == "挑選照片") {
                    // to take a photo from the Gallery
                    Intent selectPhotoIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    Log.d("Car_Info", "執行挑選照片....c");
                    //規定值
                    selectPhotoIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    //規定格式
                    selectPhotoIntent.setType("image/*");//一定要

                    startActivityForResult(selectPhotoIntent, REQUEST_SELECT_PHOTO);

                }

                // Opens the existing slot photo in an external viewer; a missing file shows a
                // toast asking to retake it.
                if (items[which] == "瀏覽此照片") {
                    try {

                        if (StorageUtils.isSafePath(context, path + "/" + name)) {
                            File file = new File(path + "/" + name);
                            if (file.exists()) {
                                Intent intent = null;
                                if (file.toString().contains("/mnt/sdcard/")) {
                                    intent = new Intent(Intent.ACTION_VIEW);
                                    Uri photoURI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(Car_InfoTwoActivity.this.context, "com.cytarel.main.provider", file) : Uri.parse(file.toString().replace("/mnt/sdcard/", "file:///sdcard/"));
                                    intent.setDataAndType(photoURI, "image/jpg");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(intent);
                                } else {
                                    intent = new Intent(Intent.ACTION_VIEW);
                                    Uri photoURI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(Car_InfoTwoActivity.this.context, "com.cytarel.main.provider", file) : Uri.fromFile(file);
                                    intent.setDataAndType(photoURI, "image/jpg");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(intent);
                                }
                            } else {
                                Toast.makeText(Car_InfoTwoActivity.this, "照片路徑異常 請重拍", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Caught just below, so a rejected path is only logged.
                            throw new Exception("Security Issue. File Path has blacklisted characters");
                        }

                    } catch (Exception e) {
                        Log.e(className, "Exception : " + e);
                    }

                }

                if ("取消".equals(items[which])) {
                    // 取消時不需處理
                }
            }

        }).show();
    }

    /**
     * Checks run in order and the first failure shows its toast and returns false: both parts
     * non-empty, both alphanumeric per InputValidator, then, only when adding, no folder for the
     * plate yet. e.g. ("ABC", "") fails the first check; ("ABC", "12-3") fails the second.
     */
    private boolean validateCarNumber(boolean isAdding, final String carnum1, final String carnum2, final String carDirPath) {
        if (carnum1.equals("") || carnum2.equals("")) {
            Toast.makeText(this, "請填寫車牌!!!", Toast.LENGTH_SHORT).show();
        } else if (!InputValidator.isAlphanumeric(carnum1) || !InputValidator.isAlphanumeric(carnum2)) {
            Toast.makeText(this, "請輸入正確車牌!!!", Toast.LENGTH_SHORT).show();
        } else if (isAdding && (new File(carDirPath)).isDirectory()) {
            Toast.makeText(this, "此車牌已存在，請用修改編輯!!!", Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }
        return false;
    }


    /**
     * Called from onDestroy; the guard makes a second call harmless.
     */
    private void recycleBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * 裝置權限授權處理
     */
    private void requestStoragePermissions() {
        // Only builds and registers the request; onResume starts it with code 0 and
        // onRequestPermissionsResult forwards the result to permissionHelper, which invokes the
        // callback below.
        final ArrayList<String> permission;
        permission = new ArrayList();
        permission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UIComponentPermissionRequest.UIComponentCallback callback = new UIComponentPermissionRequest.UIComponentCallback() {

                    @Override
                    public void onResult(UIComponentPermissionRequest request, ArrayList<String> granted, ArrayList<String> denied) {
                        boolean pathIsSafe;
                        // Comparing as sets ignores order, so everything asked for must be
                        // granted; a partial grant ends in onPermissionDenied.
                        if (new ArraySet<>(permission).equals(new ArraySet<>(granted))) {
                            // The null check keeps a value restored in onCreate.
                            if (tempDirPath == null) {
                                tempDirPath = Environment.getExternalStorageDirectory() + getString(R.string.system_car) + "/temp";
                            }
                            File tempFolder = new File(tempDirPath);
                            // Recreated when missing, for example after a save renamed the
                            // previous temp folder to a plate folder.
                            if (!tempFolder.isDirectory()) {
                                tempFolder.mkdirs();
                            }

                            // Left as restored if present; otherwise built from the CarNum extra.
                            if (carDirPath == null) {
                                carDirPath = Environment.getExternalStorageDirectory() + getString(R.string.system_car) + "/" + initialCarNum;
                            }

                            // Loads the saved car only on the first granted callback and only when
                            // editing.
                            if (dataLoaded==false) {
                                if (isAddable == false) {
                                    String dirPath = Environment.getExternalStorageDirectory() + getString(R.string.system_car) + "/" + initialCarNum;
                                    pathIsSafe = StorageUtils.isSafePath(context, dirPath);
                                    if (pathIsSafe) {
                                        File f = new File(Environment.getExternalStorageDirectory() + getString(R.string.system_car) + "/" + initialCarNum, initialCarNum);
                                        Map<String, Object> dataMap = null;
                                        try {
                                            // A missing file is only logged; dataMap then stays
                                            // null.
                                            dataMap = AppFileStore.readJsonFile(f);
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                        String savedCarNum = dataMap.get("CarNum").toString();
                                        // e.g. "ABC-1234" splits into "ABC" and "1234"; with fewer
                                        // than two parts the fields stay empty.
                                        String[] carNumParts = savedCarNum.split("-");
                                        if (carNumParts.length >= 2) {
                                            carNumberFirst.setText(carNumParts[0]);
                                            carNumberSecond.setText(carNumParts[1]);
                                        }
                                        // The plate is locked while editing because the folder and
                                        // JSON file are named after it.
                                        carNumberFirst.setEnabled(false);
                                        carNumberFirst.setFocusable(false);
                                        carNumberSecond.setEnabled(false);
                                        carNumberSecond.setFocusable(false);
                                        defaultCarCheckBox = (CheckBox) findViewById(R.id.def);
                                        // When this car is the default, the box is checked and
                                        // hidden so the default cannot be removed here.
                                        if (defaultCarNum.equals(dataMap.get("CarNum").toString())) {
                                            defaultCarCheckBox.setChecked(true);
                                            defaultCarCheckBox.setVisibility(View.INVISIBLE);
                                        }
                                        // Baseline for onBackPressed's change check.
                                        originalCarNum = dataMap.get("CarNum").toString();
                                        originalDefaultChecked = defaultCarCheckBox.isChecked();
                                    }
                                }
                                dataLoaded=true;
                             }

                            carNumber = carNumberFirst.getText().toString().trim().toUpperCase() + "-" + carNumberSecond.getText().toString().trim().toUpperCase();
                            String imageFilename = ImageFileNames.buildImageFileName(imgFlag, carNumber);
                            String carNumberDirPath;
                            if (!isAddable) {
                                carNumberDirPath = carDirPath;
                            } else {
                                carNumberDirPath = tempDirPath;
                            }
                            // Shown on the UI thread; the worker dismisses it after all three
                            // slots.
                            final ProgressDialog progressDialog = ProgressDialog.show(Car_InfoTwoActivity.this, "圖形整理中", "請等待...", true);
                            new Thread(new Runnable() {
                                private int msgOne, msgTwo, msgThree;

                                @Override
                                public void run() {
                                    final String carNumberDirPath;
                                    if (!isAddable) {
                                        carNumberDirPath = carDirPath;
                                    } else {
                                        carNumberDirPath = tempDirPath;
                                    }
                                    // For each slot whose photo decodes, a "Resize" copy is saved
                                    // next to it and the slot number is posted so imageHandler
                                    // loads that copy into the matching button.
                                    for (int i = 1; i <= 3; i++) {
                                        String imageFilename = ImageFileNames.buildImageFileName(i, carNumber);

                                        Log.d("Car_Info", "開始:" + carNumberDirPath + "/" + imageFilename);
                                        // The first decode only tests that the photo exists and is
                                        // readable; a missing or broken slot is skipped and its
                                        // button keeps its image.
                                        if (BitmapFactory.decodeFile(carNumberDirPath + "/" + imageFilename, decodeOptions) != null) {
                                            try {
                                                BitmapUtils.saveThumbnail(carNumberDirPath, BitmapFactory.decodeFile(carNumberDirPath + "/" + imageFilename, decodeOptions), "/Resize" + imageFilename, 100, PHOTO_COMPRESSION_QUALITY);

                                                switch (i) {
                                                    case 1:
                                                        // The message's what value is the slot number that
                                                        // handleMessage switches on.
                                                        msgOne = 1;
                                                        imageHandler.sendEmptyMessage(msgOne);
                                                        msgOne = 0;
                                                        break;
                                                    case 2:
                                                        msgTwo = 2;
                                                        imageHandler.sendEmptyMessage(msgTwo);
                                                        msgTwo = 0;
                                                        break;
                                                    case 3:
                                                        msgThree = 3;
                                                        imageHandler.sendEmptyMessage(msgThree);
                                                        msgThree = 0;
                                                        break;
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    progressDialog.dismiss();
                                }

                            }).start();
                        } else {
                            // Any permission still missing closes the screen.
                            onPermissionDenied();
                        }
                    }

                    @Override
                    public void onCanceled(UIComponentPermissionRequest request) {
                        // A cancelled request is treated like a denial.
                        onPermissionDenied();
                    }

                    @Override
                    public void onRationaleNeeded(UIComponentPermissionRequest request, String[] rationalePermissions) {

                    }
                };
        permissionHelper = new UIComponentPermissionRequest(this, false, callback);

        for (String per : permission) {
            permissionHelper.addPermission(per);
        }
    }

    /**
     * Without both storage permissions no folder or photo can be used, so the screen closes after
     * a toast.
     */
    private void onPermissionDenied() {
        //若沒取得授權，跳開此頁，意同於：使用者"不完全"取得授權
        Toast.makeText(this, "因您拒絕授予本功能必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        String carNumberDirPath;
        if (!isAddable) {
            carNumberDirPath = carDirPath;
        } else {
            carNumberDirPath = tempDirPath;
        }

        // Rebuilt from the fields so the file name matches the one the photo buttons built.
        carNumber = carNumberFirst.getText().toString().trim().toUpperCase() + "-" + carNumberSecond.getText().toString().trim().toUpperCase();
        if (requestCode == REQUEST_SELECT_PHOTO) {
            Log.d("Car_Info", "viewPicsResult:" + String.valueOf(REQUEST_SELECT_PHOTO));
            // A cancelled pick leaves the slot file unchanged.
            if (resultCode == RESULT_OK) {
                Uri selectedImageUri = data.getData();

                ContentResolver cr = getContentResolver();
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(cr.openInputStream(selectedImageUri));

                    String imagePath = carNumberDirPath + "/" + ImageFileNames.buildImageFileName(imgFlag, carNumber);
                    Log.d("Car_Info", "viewPicsResult/temp:" + imagePath);
                    Log.d("Car_Info", "viewPicsResult/uri:" + selectedImageUri.toString());
                    FileOutputStream imageOut = new FileOutputStream(imagePath);

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageOut);
                    imageOut.close();
                } catch(Exception e){

                }

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        defaultCarCheckBox = (CheckBox) findViewById(R.id.def);

        carNumber = carNumberFirst.getText().toString().trim().toUpperCase() + "-" + carNumberSecond.getText().toString().trim().toUpperCase();

        boolean isDataChanged = false;
        // e.g. a new car with "ABC" and "1234" typed gives "ABC-1234", which differs from "-" and
        // so counts as changed.
        if (!originalCarNum.equals(carNumber)) {
            isDataChanged = true;
        }
        if (originalDefaultChecked != defaultCarCheckBox.isChecked()) {
            isDataChanged = true;
        }

        Log.d("Car_Info", "Two/uflag:" + isDataChanged);
        if (isDataChanged) {
            (new AlertDialog.Builder(context)).setTitle("提示").setMessage("即將離開車籍資料，是否要儲存").setCancelable(true).setPositiveButton("是", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {
                    saveCarData();
                }
            }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {
                    Intent intent = new Intent();
                    intent.setClass(Car_InfoTwoActivity.this, sourcePage.equals("first") ? BasicSettingActivity.class : Car_InfoOneActivity.class);
                    startActivity(intent);
                    finish();
                }
            }).show();
        } else {

            Intent intent = new Intent();
            intent.setClass(this, sourcePage.equals("first") ? BasicSettingActivity.class : Car_InfoOneActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // imgFlag, the folder paths and the time the add began are restored so that a gallery
        // result delivered after the activity is recreated, before onResume builds the paths, lands
        // in the slot and folder the user picked and is kept when the car is saved.
        if (savedInstanceState != null) {
            imgFlag = savedInstanceState.getInt("temp");
            tempDirPath = savedInstanceState.getString("tempDirPath");
            carDirPath = savedInstanceState.getString("carDirPath");
            addStartedAt = savedInstanceState.getLong("addStartedAt");
        }

        context = this;
        // With no extra this is false, which means edit mode; saveCarData relies on that when it
        // reopens this screen.
        isAddable = getIntent().getBooleanExtra("isAddable", false);
        initialCarNum = getIntent().getStringExtra("CarNum");
        sourcePage = getIntent().getStringExtra("sourcePage");
        setContentView(R.layout.car_info2);
        setTitle("車籍資料設定");
        requestStoragePermissions();
        trackEvent("資料設定", "車籍資料列表_加號新增_車主資料設定頁", "Settings_Vehicel_List_Add_View");
        preferences = getPreferences(MODE_PRIVATE);
        // Replaces the activity-private preferences fetched on the previous line, so the named
        // shared file is the one read and written.
        preferences = getSharedPreferences("cathayins_b2c_Preference", MODE_PRIVATE);
        // "" when no default car has been saved.
        defaultCarNum = preferences.getString("defaultCar", "");
        //gen action bar style button
        setButtonAction(getString(R.string.go_back), new OnClickListener() {
            public void onClick(View v) {
                Car_InfoTwoActivity.this.onBackPressed();
            }
        });
        carNumberFirst = (EditText) findViewById(R.id.CarTablet1);
        carNumberSecond = (EditText) findViewById(R.id.CarTablet2);
        setSecondButtonAction(getString(R.string.go_save), new OnClickListener() {
            public void onClick(View v) {
                trackEvent("資料設定", "車籍資料列表_加號新增_車主資料設定頁_儲存", "Settings_Vehicel_List_Add_Save");
                saveCarData();
            }
        });
        carPic1Button = (ImageButton) findViewById(R.id.CarPic1Btn);
        // Each photo button picks the folder by mode, sets imgFlag to its slot and names the file
        // after the plate as typed now; when adding, saveCarData renames these temp photos to the
        // final plate.
        carPic1Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String dirPath;
                if (!isAddable) {
                    dirPath = carDirPath;
                } else {
                    dirPath = tempDirPath;
                }
                picState = 2;
                imgFlag = 1;
                String name = ImageFileNames.buildImageFileName(imgFlag, carNumberFirst.getText().toString().trim().toUpperCase() + "-" + carNumberSecond.getText().toString().trim().toUpperCase());
                showPhotoOptionsDialog(name, dirPath);
            }
        });
        carPic2Button = (ImageButton) findViewById(R.id.CarPic2Btn);
        carPic2Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String dirPath;
                if (!isAddable) {
                    dirPath = carDirPath;
                } else {
                    dirPath = tempDirPath;
                }
                picState = 2;
                imgFlag = 2;
                String name = ImageFileNames.buildImageFileName(imgFlag, carNumberFirst.getText().toString().trim().toUpperCase() + "-" + carNumberSecond.getText().toString().trim().toUpperCase());
                showPhotoOptionsDialog(name, dirPath);
            }
        });
        carPic3Button = (ImageButton) findViewById(R.id.CarPic3Btn);
        carPic3Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String dirPath;
                if (!isAddable) {
                    dirPath = carDirPath;
                } else {
                    dirPath = tempDirPath;
                }
                picState = 2;
                imgFlag = 3;
                String name = ImageFileNames.buildImageFileName(imgFlag, carNumberFirst.getText().toString().trim().toUpperCase() + "-" + carNumberSecond.getText().toString().trim().toUpperCase());
                showPhotoOptionsDialog(name, dirPath);
            }
        });
        // Built on the main thread, so it is bound to the main looper and can update the buttons
        // for the worker thread.
        imageHandler = new Handler() {

            // 依訊息編號更新對應按鈕的縮圖
            @Override
            public void handleMessage(Message message) {
                // The name matches the "Resize" file the worker wrote only while the plate fields
                // are unchanged.
                carNumber = carNumberFirst.getText().toString().trim().toUpperCase() + "-" + carNumberSecond.getText().toString().trim().toUpperCase();
                String imageFilename = ImageFileNames.buildImageFileName(message.what, carNumber);
                String dirPath;
                if (!isAddable) {
                    dirPath = carDirPath;
                } else {
                    dirPath = tempDirPath;
                }
                ImageButton imageButton;
                switch (message.what) {
                    case 1:
                        imageButton = carPic1Button;
                        imageButton.setImageBitmap(BitmapFactory.decodeFile(dirPath + "/Resize" + imageFilename, decodeOptions));
                        break;
                    case 2:
                        imageButton = carPic2Button;
                        imageButton.setImageBitmap(BitmapFactory.decodeFile(dirPath + "/Resize" + imageFilename, decodeOptions));
                        break;
                    case 3:
                        imageButton = carPic3Button;
                        imageButton.setImageBitmap(BitmapFactory.decodeFile(dirPath + "/Resize" + imageFilename, decodeOptions));
                        break;
                    default:
                        break;
                }
                super.handleMessage(message);
            }
        };
    }

    @Override
    protected void onDestroy() {
        recycleBitmap();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0:
                permissionHelper.handleResult(permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        //執行要求權限
        permissionHelper.startRequest(0);
        super.onResume();
    }

    /**
     * Stores the slot, both folder paths and the add start time; onCreate reads them back with the
     * same keys.
     */
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.d("Car_InfoTwoActivity", "onSaveInstanceState/imgFlag" + imgFlag);
        savedInstanceState.putInt("temp", imgFlag);
        savedInstanceState.putString("tempDirPath", tempDirPath);
        savedInstanceState.putString("carDirPath", carDirPath);
        savedInstanceState.putLong("addStartedAt", addStartedAt);
    }

}
