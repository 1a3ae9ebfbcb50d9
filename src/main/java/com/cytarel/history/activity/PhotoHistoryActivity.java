/*
 * Shows the three photos of one saved accident record, named by the "FILE" extra, and lets the
 * user replace or view each one. onCreate asks for storage permissions, and once both are granted
 * the callback reads the record's JSON file for date, address and customer status and sets picDir,
 * the folder holding camera1.jpg to camera3.jpg. Each image button stores its slot in photoIndex
 * and opens either a full menu (capture, pick, view) or, when customerFlag is 1, a view-only menu.
 * Captured photos are written straight to the slot file, while picked ones are re-encoded there in
 * onActivityResult. Every onResume rebuilds the cameraResize1..3.jpg thumbnails on a worker thread
 * and posts each slot number to imageHandler, which loads that thumbnail into its button on the
 * main thread.
 */
package com.cytarel.history.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.permission.FeaturePermissionRequest;
import com.cytarel.InsPicsFileMgr.BitmapUtils;
import com.cytarel.common.BaseDetailActivity;
import com.cytarel.main.R;
import com.cytarel.utils.AppFileStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

@SuppressWarnings("deprecation")
public class PhotoHistoryActivity extends BaseDetailActivity{
    /**
     * Tag for the warning logged when the permission request is canceled.
     */
    private static final String CLASS_NAME = PhotoHistoryActivity.class.getCanonicalName();

    /**
     * Parsed JSON of the record file; ACC_DATE, ADDR and the optional IS_CUS are read from it in
     * the permission callback.
     */
    Map info;
    /**
     * Each photo button sets this to 2 before opening a menu.
     */
    private int mode = 0;
    /**
     * Slot 1, 2 or 3 of the button last clicked; onActivityResult turns it into the file name for
     * a picked image, so it must be set before the picker opens.
     */
    private int photoIndex = 0;//拍照地點位置
    /**
     * Passed with resizeRatio to BitmapUtils when each cameraResize thumbnail is written in
     * onResume.
     */
    final int resizeSize = 30;
    final float resizeRatio = 0.1F;
    private ImageButton carPicButton,actPlaceButton,crashPositionButton;
    /**
     * Only this field is released by recycleBitmap; onActivityResult decodes into its own local
     * variable.
     */
    private Bitmap bitmap;
    private Button btnRight;
    /**
     * Folder of the record's photos; it stays null until both storage permissions are granted and
     * the callback assigns it.
     */
    private String picDir;
    private File infoFile;
    private FeaturePermissionRequest permissionHelper;
    private TextView dateText;
    private TextView addressText;
    private String accidentDate;
    private String address;
    /**
     * Record name from the "FILE" extra, used both as the folder under external storage and as the
     * JSON file inside it, and passed on to the next screen.
     */
    private String fileName;
    /**
     * Shared by every decode in this class; onCreate sets inSampleSize 2, so a 4000x3000 photo
     * loads as 2000x1500, a quarter of the pixels.
     */
    private BitmapFactory.Options decodeOptions;
    /**
     * Created in onCreate on the main thread, so its handleMessage runs there even when the worker
     * thread in onResume sends to it.
     */
    private Handler imageHandler;
    private String isCustomer = "";
    /**
     * 1 marks a customer record that already has PIC files; the buttons then open only the
     * view-only menu.
     */
    private int customerFlag = 0;

    public PhotoHistoryActivity() {
        super();
        // Built here so the options object exists before onCreate sets its sample size.
        decodeOptions = new BitmapFactory.Options();
    }

    // 點擊照片按鈕，跳出功能選單
    private void showPhotoMenu(final String photoFileName) {
        // While an "lbsrec" file exists, no menu is shown and only the toast appears.
        if (!AppFileStore.fileExists("lbsrec")) {
            // The click handler compares the chosen item with these same literals, so any text
            // change has to be made in both places.
            final CharSequence[] items = { "拍攝或覆蓋", "挑選照片", "瀏覽此照片", "取消" };
            new AlertDialog.Builder(this)
                .setTitle("您想對此張照片如何處理")
                .setItems(items, new android.content.DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int item) {
                          // Capture: the camera app is told to write its full-size image to the
                          // slot file, and onResume rebuilds the thumbnail when this screen comes
                          // back.
                          if (String.valueOf(items[item]) == "拍攝或覆蓋") {
                              Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                              File pictureFile = new File(picDir + "/" + photoFileName);
                              Uri uri;
                              if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                  uri = FileProvider.getUriForFile(PhotoHistoryActivity.this,
                                          "com.cytarel.main.provider",
                                          pictureFile);
                              } else {
                                  uri = Uri.fromFile(pictureFile);
                              }
                              // The camera writes the full-size photo to this URI, overwriting
                              // camera<n>.jpg.
                              intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                              intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                              // These grants let the camera app write through the content URI.
                              intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                      | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                              // Request code 0 has no case in onActivityResult; the image is
                              // already on disk when the camera returns.
                              startActivityForResult(intent, 0);
                          }

                          // Pick: an image is chosen through the system picker and comes back to
                          // onActivityResult with request code 101.
                          if (String.valueOf(items[item]) == "挑選照片") {
                              Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                              pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
                              pickIntent.setType("image/*");
                              startActivityForResult(pickIntent, 101);
                          }

                          // View: opens the slot file in an external viewer with read access
                          // granted.
                          if (String.valueOf(items[item]) == "瀏覽此照片") {
                              File file = new File(picDir + "/" + photoFileName);
                              String path = file.toString();
                              if (path.contains("/mnt/sdcard/")) {
                                  path = path.replace("/mnt/sdcard/", "file:///sdcard/");
                                  Intent intent = new Intent(Intent.ACTION_VIEW);
                                  Uri uri;
                                  if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                      uri = FileProvider.getUriForFile(PhotoHistoryActivity.this,
                                              "com.cytarel.main.provider",
                                              file);
                                  } else {
                                      uri = Uri.parse(path);
                                  }
                                  intent.setDataAndType(uri, "image/jpg");
                                  intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                  startActivity(intent);
                              } else {
                                  Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                                  File photoFile = new File(picDir + "/" + photoFileName);
                                  Uri uri;
                                  if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                      uri = FileProvider.getUriForFile(PhotoHistoryActivity.this,
                                              "com.cytarel.main.provider",
                                              photoFile);
                                  } else {
                                      uri = Uri.fromFile(photoFile);
                                  }
                                  viewIntent.setDataAndType(uri, "image/jpg");
                                  viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                  startActivity(viewIntent);
                              }
                          }
                          // Cancel adds nothing; the dialog closes on any item selection.
                          if (String.valueOf(items[item]) == "取消") {
                          }
                      }
                })
                .show();
        } else {
            Toast.makeText(this, "沒有舊專案  建立新通報專案", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps slot 1–3 to camera1.jpg–camera3.jpg; any other index, such as the default 0 before a
     * button is clicked, gives an empty string.
     */
    private String getPhotoFileName(int photoIndex) {
        String photoFileName = "";

        if (photoIndex == 1)
            photoFileName = "camera1.jpg";
        else if (photoIndex == 2)
            photoFileName = "camera2.jpg";
        else if (photoIndex == 3)
            photoFileName = "camera3.jpg";

        return photoFileName;
    }

    /**
     * Offered when customerFlag is 1: a toast says the photos can only be viewed, then the menu
     * holds just View and Cancel, with viewing done as in showPhotoMenu.
     */
    private void showReadOnlyPhotoMenu(final String photoFileName) {
        // 顯示 Toast
        Toast.makeText(this, "您已經上傳照片至範例保險公司，僅提供瀏覽不能修改照片！", Toast.LENGTH_LONG).show();

        final CharSequence[] items = { "瀏覽此照片", "取消" };

        new AlertDialog.Builder(this)
                .setTitle("您想對此張照片如何處理")
                .setItems(items, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (String.valueOf(items[item]) == "瀏覽此照片") {
                            File file = new File(picDir + "/" + photoFileName);
                            String path = file.toString();
                            if (path.contains("/mnt/sdcard/")) {
                                path = path.replace("/mnt/sdcard/", "file:///sdcard/");
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri uri;
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                    uri = FileProvider.getUriForFile(PhotoHistoryActivity.this,
                                            "com.cytarel.main.provider",
                                            file);
                                } else {
                                    uri = Uri.parse(path);
                                }
                                intent.setDataAndType(uri, "image/jpg");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(intent);
                            } else {
                                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                                File photoFile = new File(picDir + "/" + photoFileName);
                                Uri uri;
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                    uri = FileProvider.getUriForFile(PhotoHistoryActivity.this,
                                            "com.cytarel.main.provider",
                                            photoFile);
                                } else {
                                    uri = Uri.fromFile(photoFile);
                                }
                                viewIntent.setDataAndType(uri, "image/jpg");
                                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(viewIntent);
                            }
                        }
                        if (String.valueOf(items[item]) == "取消") {
                        }
                    }
                }).show();
    }

    /**
     * Recycles the bitmap field only when it is set and not yet recycled, then clears it, so
     * repeat calls do nothing.
     */
    private void recycleBitmap() {
        if ((bitmap != null) && (!bitmap.isRecycled())) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Builds the permission helper once with both storage permissions, then starts request 0 on
     * each call; onRequestPermissionsResult must pass code 0 back to it for the callback to run.
     */
    private void requestStoragePermission() {
        if (permissionHelper == null) {
            final ArrayList<String> neededPermissions = new ArrayList<>();
            neededPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            neededPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            permissionHelper = new FeaturePermissionRequest(this, false,
                    new FeaturePermissionRequest.FeatureCallback() {

                        // No rationale is shown to the user; this callback is left empty.
                        @Override
                        public void onRationaleNeeded(FeaturePermissionRequest request,
                                                      int requestCode, String[] permissions) {
                        }

                        @Override
                        public void onResult(FeaturePermissionRequest request, int requestCode,
                                             ArrayList<String> grantedPermissions,
                                             ArrayList<String> declinedPermissions) {

                            // The sets must match exactly: if only read or only write is granted,
                            // the else branch shows the denial toast and closes the screen.
                            if (new ArraySet<>(neededPermissions).equals(new ArraySet<>(
                                    grantedPermissions))) {//有開啟所要的權限
                                // The record is a folder named fileName holding a JSON file of the
                                // same name, e.g. FILE "A1" gives .../A1/A1.
                                infoFile = new File(
                                        Environment.getExternalStorageDirectory()+"/cathayins_b2c/"+fileName,fileName);
                                try{
                                    info = AppFileStore.readJsonFile(
                                            infoFile);

                                    accidentDate = info.get("ACC_DATE").toString();
                                    address = info.get("ADDR").toString();

                                    // IS_CUS is optional; without it customerFlag stays 0 and the
                                    // photos remain editable.
                                    if(info.get("IS_CUS")!=null){
                                        if(info.get("IS_CUS").toString()!=null){
                                            isCustomer = info.get("IS_CUS").toString();

                                            if ("YES".equals(isCustomer)) {
                                                // Both conditions are needed: a customer record with
                                                // no PIC files still gets the full menu.
                                                if (AppFileStore.hasFileIn(fileName, "PIC")) {
                                                    customerFlag = 1;
                                                }
                                            }
                                        }
                                    }


                                    // The text views were bound in onCreate before
                                    // requestStoragePermission ran, so they can be filled here.
                                    dateText.setText(accidentDate);
                                    addressText.setText(address);

                                }catch(FileNotFoundException e){

                                    // A missing record file leaves the date and address blank but
                                    // does not stop picDir being set below.
                                    e.printStackTrace();
                                }

                                // Set after the try so the photo paths work even when the JSON
                                // could not be read.
                                picDir = Environment.getExternalStorageDirectory() + "/cathayins_b2c/"+fileName;

                            } else {
                                Toast.makeText(PhotoHistoryActivity.this, "因您拒絕授予必需取得之權限，故無法使用本功能。",
                                        Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }

                        @Override
                        public void onCanceled(FeaturePermissionRequest request,
                                                 int requestCode) {
                            // Cancellation is handled like a denial: log, toast and close.
                            Log.w(CLASS_NAME,
                                    "Get External Storage Directory Request feature permissions request is canceled by user!");
                            Toast.makeText(PhotoHistoryActivity.this,
                                    "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });

            // Permissions are added only when the helper is first built, so later calls add no
            // duplicates.
            for (String permission : neededPermissions)
                permissionHelper.addPermission(permission);
        }
        permissionHelper.startRequest(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker result (101) is handled; the camera writes its file itself.
        switch (requestCode) {
            case 101:
                if (resultCode == RESULT_OK) {
                    // Reached only with RESULT_OK, when the picker supplies the chosen content
                    // URI.
                    Uri uri = data.getData();
                    ContentResolver resolver = this.getContentResolver();
                    try {

                        // Decoded at full size through the content resolver, then re-encoded as
                        // JPEG at quality 100 over camera<photoIndex>.jpg, so a picked image of
                        // any format ends up as JPEG in the slot file; onResume, which follows
                        // this callback, rebuilds its thumbnail.
                        Bitmap bitmap = BitmapFactory.decodeStream(resolver.openInputStream(uri));
                        // 將挑選的照片存成檔案
                        String pictureFileUrl = picDir + "/" + getPhotoFileName(photoIndex);
                        FileOutputStream outputStream = new FileOutputStream(
                                pictureFileUrl);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                                outputStream);
                    } catch (Exception e) {

                    }
                }
                break;
        }
    }

    @Override
    public String getScreenName() {
        // No screen name is reported for this activity.
        return null;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_photo_history);
        setTitle("事故查詢");

        // Set before the handler or onResume decodes anything; inJustDecodeBounds false makes
        // decodeFile return pixels rather than only sizes.
        decodeOptions.inSampleSize = 2;
        decodeOptions.inJustDecodeBounds = false;

        carPicButton = (ImageButton) this.findViewById(R.id.CarPic1Btn);
        actPlaceButton = (ImageButton) this.findViewById(R.id.ActPlaceBtn);
        crashPositionButton = (ImageButton) this.findViewById(R.id.CrashPositionBtn);

        btnRight = (Button) this.findViewById(R.id.btn_right);
        dateText = (TextView) this.findViewById(R.id.textView2);
        addressText = (TextView) this.findViewById(R.id.textView3);

        Bundle bundle = this.getIntent().getExtras();
        // The caller must supply the "FILE" extra; every path on this screen is built from it.
        fileName = bundle.get("FILE").toString();

        // The back button just closes this screen.
        setButtonAction(getString(R.string.go_back),
                new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });

        setSecondButtonHidden(true);

        // Asynchronous: picDir and the record fields are filled only once the grant callback runs.
        requestStoragePermission();

        // Each message number picks one button and loads its cameraResize<n>.jpg; other numbers
        // are ignored.
        imageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        carPicButton.setImageBitmap(BitmapFactory.decodeFile(picDir + "/cameraResize" + 1 + ".jpg", decodeOptions));
                        break;
                    case 2:
                        actPlaceButton.setImageBitmap(BitmapFactory.decodeFile(picDir + "/cameraResize" + 2 + ".jpg", decodeOptions));
                        break;
                    case 3:
                        crashPositionButton.setImageBitmap(BitmapFactory.decodeFile(picDir + "/cameraResize" + 3 + ".jpg", decodeOptions));
                        break;
                }

                super.handleMessage(msg);
            }
        };

        // 下一頁
        btnRight.setOnClickListener(new View.OnClickListener() {
            // Moves on to VoiceNoteHistoryActivity with the same record name and finishes, so Back
            // from there does not return to this screen.
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("FILE", fileName);
                intent.putExtras(bundle);
                intent.setClass(PhotoHistoryActivity.this, VoiceNoteHistoryActivity.class);
                startActivity(intent);
                PhotoHistoryActivity.this.finish();
            }
        });

        // 拍攝標的物照片
        carPicButton.setOnClickListener(new View.OnClickListener() {
            // Slot 1 is camera1.jpg; which menu opens depends on customerFlag, set from the
            // record.
            public void onClick(View v) {
                mode = 2;
                photoIndex = 1;
                if (customerFlag == 1) {
                    showReadOnlyPhotoMenu("camera1.jpg");
                } else {
                    showPhotoMenu("camera1.jpg");
                }
            }
        });

        // 拍攝事故地點照片
        actPlaceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mode = 2;
                photoIndex = 2;
                if (customerFlag == 1) {
                    showReadOnlyPhotoMenu("camera2.jpg");
                } else {
                    showPhotoMenu("camera2.jpg");
                }
            }
        });

        // 拍攝事故位置
        crashPositionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mode = 2;
                photoIndex = 3;
                if (customerFlag == 1) {
                    showReadOnlyPhotoMenu("camera3.jpg");
                } else {
                    showPhotoMenu("camera3.jpg");
                }
            }
        });
    }

    protected void onDestroy() {
        // The bitmap field is released before the base class tears down.
        recycleBitmap();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        // Code 0 matches startRequest(0); other request codes are left to the base class call
        // above.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 0: {
                permissionHelper.handleResult(requestCode, permissions, grantResults);
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        // Indeterminate progress shown while the thumbnails are rebuilt; the worker dismisses it
        // once all three slots are processed, even when no photo exists.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "圖形整理中", "請等待...", true);
        // Runs on every resume, including after returning from the camera or picker, so the
        // thumbnails follow the latest photo files.
        Thread pictureThread = new Thread(new Runnable() {
            private int what1;
            private int what2;
            private int what3;

            @Override
            public void run() {
                // Slots 1 to 3 match the three buttons and the handler cases.
                for (int i = 1; i <= 3; i++) {
                    // decodeFile returns null when the file is missing or cannot be decoded, and
                    // then that index is skipped. The same applies while picDir is still null and
                    // the path begins with "null/".
                    if (BitmapFactory.decodeFile(picDir + "/camera" + i + ".jpg", decodeOptions) != null) {
                        try {
                            // The photo is decoded again at half scale and passed with resizeSize
                            // 30 and resizeRatio 0.1 to write cameraResize<i>.jpg in picDir.
                            BitmapUtils.saveThumbnailReplacingResize(picDir,
                                    BitmapFactory.decodeFile(picDir + "/camera" + i + ".jpg", decodeOptions),
                                    "/cameraResize" + i + ".jpg", resizeSize, resizeRatio);
                            // Sends slot number i, which the handler uses to choose the button;
                            // the thumbnail is written first so the handler can read it.
                            switch (i) {
                                case 1:
                                    what1 = 1;
                                    imageHandler.sendEmptyMessage(what1);
                                    what1 = 0;
                                    break;
                                case 2:
                                    what2 = 2;
                                    imageHandler.sendEmptyMessage(what2);
                                    what2 = 0;
                                    break;
                                case 3:
                                    what3 = 3;
                                    imageHandler.sendEmptyMessage(what3);
                                    what3 = 0;
                                    break;
                            }
                        } catch (IOException e) {
                            // A failed thumbnail write skips that slot's message, so its button
                            // keeps its previous image.
                            e.printStackTrace();
                        }
                    }
                }
                progressDialog.dismiss();
            }
        });
        pictureThread.start();
        super.onResume();
    }
}
