/*
 * Shows a read-only summary of a compensation claim passed in through intent extras, then on
 * confirmation either uploads it with its photos or saves it locally for a later retry. onCreate
 * reads the extras into applyData, binds the views and asks for storage permissions; only a full
 * grant runs populateViews, which fills the screen and sets folderPath and folderName. Those two
 * fields, applyData and the upload result fields are shared by the screenshot, zip, upload and
 * local-save steps that the confirm button runs in that order. Background work reports to the UI
 * only through uiHandler's numbered messages. Each of the three permission requests has its own
 * request code, and onRequestPermissionsResult routes results back by that code.
 */
package com.cytarel.compensation.application;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.permission.FeaturePermissionRequest;
import app.permission.FeaturePermissionRequest.FeatureCallback;

import com.cytarel.InsPicsFileMgr.BitmapUtils;
import com.cytarel.InsPicsFileMgr.FileZipper;
import com.cytarel.common.BaseDetailActivity;
import com.cytarel.compensation.apply.CompensationApplyTwo;
import com.cytarel.compensation.apply.CompensationRecordOne;
import com.cytarel.database.OptionRepository;
import com.cytarel.main.R;
import com.cytarel.utils.AppFileStore;
import com.cytarel.utils.ImageFileNames;
import com.cytarel.utils.JsonMapper;
import com.cytarel.utils.PhoneUtil;
import com.cytarel.utils.ServiceUrls;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cz.msebera.android.httpclient.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

public class CompensationApplyState extends BaseDetailActivity
{
    private static final String logTag = CompensationApplyState.class.getName();
    private static int sequenceNumber = 1;
    /**
     * Display-only fields for the claim summary, looked up by bindViews and filled by
     * populateViews.
     */
    private TextView idView, carNoView, nameView, phoneView, marriageView, relationView, emailView, claimDateView, accidentView, condition1View, condition2View, condition3View, condition4View, applyTimeView, applyPlaceView, driverIdView, driverBirthView, accidentPlaceView, insuredContextView;
    private ImageView signImageView;
    private FeaturePermissionRequest externalStorageReadRequest;
    /**
     * Holds every claim field read from the intent extras; it is the single source for the
     * display, the upload JSON, the local record and the bundle sent back on Back.
     */
    public CompensationApplyData applyData = new CompensationApplyData();
    /**
     * Directory holding this claim's images, archive and JSON record; it stays empty until
     * populateViews runs, so zipping, uploading and saving all depend on the storage permission
     * having been granted first.
     */
    public String folderPath = "";
    private String folderName = "";
    /**
     * Option rows for the relation and accident-process codes, read by populateViews to turn a
     * stored 1-based code into its FIELD_NAME.
     */
    private List<Map> relativeToInsuredList, accidentProcessList;
    private OptionRepository codeTable;
    private Context context;
    /**
     * Number of image slots found by the latest zipPhotos call; it sizes the array of paths handed
     * to the zipper.
     */
    private int photoCount;
    private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    final int maxImageSize = 100;
    final float compressRatio = 0.4f;
    /**
     * Result of uploadToServer ("Y" or "N" plus a message), passed as extras to the next screen by
     * uiHandler message 4.
     */
    String uploadStatus = "", uploadMessage = "";

    /**
     * Gathers up to six image slots of this claim into folderPath/folderName.zip, the archive that
     * uploadToServer later streams to the server.
     */
    private void zipPhotos(String targetFolderPath)
    {
        String photoPath[] = new String[6];
        photoCount = 0;
        // Slots 1 to 6 are probed in order; slot 5 is the image shown in signImageView and slot 6
        // is the screenshot written by saveScreenshot.
        for (int index = 1; index <= 6; index++)
        {
            String fileName = ImageFileNames.buildImageFileName(index, applyData.getCarNo());
            File targetFile = new File(targetFolderPath + "/" + fileName);
            if (targetFile.isFile())
            {
                try
                {
                    // Each found image is shrunk before it is renamed; a shrink failure is only
                    // logged, and the file is still counted and zipped.
                    BitmapUtils.shrinkImageFile(folderPath + "/" + fileName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                photoCount++;
                // The path recorded for the zip is the "T"-prefixed name that the next line
                // renames the file to.
                photoPath[index - 1] = targetFolderPath + "/T" + fileName;
                targetFile.renameTo(new File(targetFolderPath, "T" + fileName));
            } else photoPath[index - 1] = "NO";
        }

        // When no slot has a file, no archive is written, and a later upload fails while opening
        // it, so it ends in its catch branch with status "N".
        if (photoCount != 0)
        {
            // Found paths are packed in slot order; for example, if only slots 2 and 6 exist,
            // photoCount is 2 and the array holds those two paths.
            String[] pictureFiles = new String[photoCount];
            int count = 0;
            for (int index = 0; index < 6; index++)
                if (photoPath[index] != "NO") pictureFiles[count++] = photoPath[index];
            FileZipper.compressFiles(pictureFiles, folderPath + "/" + folderName + ".zip");
        }
        // 還原原本的名稱
        for (int index = 1; index <= 6; index++)
        {
            String fileName = ImageFileNames.buildImageFileName(index, applyData.getCarNo());
            File targetFile = new File(targetFolderPath + "/T" + fileName);
            if (targetFile.isFile()) targetFile.renameTo(new File(targetFolderPath, fileName));
        }
    }

    private void showToast(String message)
    {
        Toast.makeText(CompensationApplyState.this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks the three required fields in a fixed order and reports only the first one that is
     * blank.
     */
    private boolean validateInput()
    {
        if (applyData.getDriverRelativeInsured().trim().equals(""))
        {
            // The message goes through uiHandler as message 3, which dismisses any progress dialog
            // and shows a toast; this lets the method run on the upload worker thread as well as
            // on the main thread.
            uiHandler.sendMessage(uiHandler.obtainMessage(3, "與被保險人關係為必填欄位!!!"));
            return false;
        } else if (applyData.getAccidentProcess().trim().equals(""))
        {
            uiHandler.sendMessage(uiHandler.obtainMessage(3, "事故處理為必填欄位!!!"));
            return false;
        } else if (applyData.getApplyDivNo().toString().trim().equals(""))
        {
            uiHandler.sendMessage(uiHandler.obtainMessage(3, "理賠據點為必填欄位!!!"));
            return false;
        } else return true;
    }

    /**
     * Must run before populateViews, because it also creates codeTable, which populateViews uses
     * for its option lookups.
     */
    private void bindViews()
    {
        codeTable = new OptionRepository(context);
        signImageView = (ImageView) findViewById(R.id.imageViewSign);
        idView = (TextView) findViewById(R.id.textview_id);
        carNoView = (TextView) findViewById(R.id.textview_carno);
        nameView = (TextView) findViewById(R.id.textview_name);
        phoneView = (TextView) findViewById(R.id.textview_phone);
        marriageView = (TextView) findViewById(R.id.textview_marriage);
        relationView = (TextView) findViewById(R.id.textview_relation);
        emailView = (TextView) findViewById(R.id.textview_email);
        claimDateView = (TextView) findViewById(R.id.textview_claimDate);
        accidentView = (TextView) findViewById(R.id.textview_accident);
        condition1View = (TextView) findViewById(R.id.textview_condition1);
        condition2View = (TextView) findViewById(R.id.textview_condition2);
        condition3View = (TextView) findViewById(R.id.textview_condition3);
        condition4View = (TextView) findViewById(R.id.textview_condition4);
        applyTimeView = (TextView) findViewById(R.id.textview_apply_time);
        driverIdView = (TextView) findViewById(R.id.textview_driver_id);
        driverBirthView = (TextView) findViewById(R.id.textview_driver_bir);
        accidentPlaceView = (TextView) findViewById(R.id.textview_accident_place);
        insuredContextView = (TextView) findViewById(R.id.textview_insured_context);
        applyPlaceView = (TextView) findViewById(R.id.textview_apply_place);
    }

    /**
     * Runs only after both storage permissions are granted, since it reads image files from
     * external storage and fixes folderPath and folderName for every later step.
     */
    private void populateViews()
    {
        int option;
        relativeToInsuredList = codeTable.listOptionsByField("RELATIVE_TO_INSURED");
        accidentProcessList = codeTable.listOptionsByField("ACCIDENT_PROCESS");
        folderName = applyData.getFolderName();
        // The claim folder is the external storage root plus the apply_folder string resource plus
        // the claim's folder name.
        folderPath = Environment.getExternalStorageDirectory() + getString(R.string.apply_folder) + "/" + folderName;
        String imagePath = Environment.getExternalStorageDirectory() + getString(R.string.apply_folder) + "/" + applyData.getFolderName() + "/" + ImageFileNames.buildImageFileName(5, applyData.getCarNo());
        try
        {
            File signImage = new File(imagePath);
            if (signImage.exists()) signImageView.setImageBitmap(BitmapFactory.decodeFile(imagePath, decodeOptions));
        } catch (Exception e) {
            e.printStackTrace();
        }
        idView.setText(applyData.getInsuredId());
        carNoView.setText(applyData.getCarNo());
        nameView.setText(applyData.getDriverName());
        phoneView.setText(applyData.getDriverPhone());
        marriageView.setText(applyData.getDriverMarriage().equals("Y") ? getString(R.string.title_driver_married) : getString(R.string.title_driver_single));
        if (!applyData.getDriverRelativeInsured().isEmpty())
        {
            // Stored codes are 1-based positions in the option list, so a stored "2" shows the
            // FIELD_NAME of the list's second row.
            option = Integer.parseInt(applyData.getDriverRelativeInsured());
            relationView.setText(relativeToInsuredList.get(option - 1).get("FIELD_NAME").toString());
        }
        emailView.setText(applyData.getDriverEmail());
        claimDateView.setText(toGregorianDateTime(applyData.getInsuredDateTime()));
        if (!applyData.getAccidentProcess().isEmpty())
        {
            option = Integer.parseInt(applyData.getAccidentProcess());
            accidentView.setText(accidentProcessList.get(option - 1).get("FIELD_NAME").toString());
        }
        String[] folderNameParts = applyData.getFolderName().split("_");
        // The apply-time view shows the moment this screen was filled, not a stored value.
        String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()).toString();
        applyTimeView.setText(date);
        // Expects the location lookup for the claim office code to return at least one row and
        // shows the NAME of the first row.
        applyPlaceView.setText(codeTable.findNameByLocCode(applyData.getApplyDivNo()).get(0).get("NAME").toString());

        String condition1 = "", condition2 = "", condition3 = "", condition4 = "";
        // Checked conditions are split into four views by FIELD_NO and PRODUCT_CODE and joined
        // with commas, e.g. two matching items give "A,B". Items matching no pair are not shown.
        for (int index = 0; index < applyData.getConditionList().size(); index++)
        {
            Map conditionItem = applyData.getConditionList().get(index);
            boolean isChecked = Boolean.parseBoolean(conditionItem.get("Checked").toString());
            if (isChecked)
            {
                String fieldNo = conditionItem.get("FIELD_NO").toString();
                String productCode = conditionItem.get("PRODUCT_CODE").toString();
                if (fieldNo.equals("HURT_CONDITON_SELF") && productCode.equals("LOSE"))
                {
                    if (condition1.isEmpty()) condition1 = conditionItem.get("FIELD_NAME").toString();
                    else condition1 += "," + conditionItem.get("FIELD_NAME").toString();
                } else if (fieldNo.equals("HURT_CONDITON_SELF") && productCode.equals("PERSON"))
                {
                    if (condition2.isEmpty()) condition2 = conditionItem.get("FIELD_NAME").toString();
                    else condition2 += "," + conditionItem.get("FIELD_NAME").toString();
                } else if (fieldNo.equals("HURT_CONDITON_OPPOSITE") && productCode.equals("LOSE"))
                {
                    if (condition3.isEmpty()) condition3 = conditionItem.get("FIELD_NAME").toString();
                    else condition3 += "," + conditionItem.get("FIELD_NAME").toString();
                } else if (fieldNo.equals("HURT_CONDITON_OPPOSITE") && productCode.equals("PERSON"))
                {
                    if (condition4.isEmpty()) condition4 = conditionItem.get("FIELD_NAME").toString();
                    else condition4 += "," + conditionItem.get("FIELD_NAME").toString();
                }
            }
        }
        condition1View.setText(condition1);
        condition2View.setText(condition2);
        condition3View.setText(condition3);
        condition4View.setText(condition4);

        driverIdView.setText(applyData.getDriverId().toString());
        driverBirthView.setText(toGregorianDate(applyData.getDriverBirthday().toString()));
        accidentPlaceView.setText(applyData.getInsuredPlace().toString());
        insuredContextView.setText(applyData.getInsuredContext().toString());
    }

    private HashMap<String, String> formParams;
    private String reportNumber = "";
    private boolean uploadSuccess = false;

    /**
     * Writes the claim as a JSON file named folderName inside folderPath; it is called after an
     * upload attempt and on the offline path, and any failure is only logged.
     */
    private void saveRecordLocally()
    {
        try
        {
            formParams = new HashMap<String, String>();
            // The record file has the same name as the folder it sits in, next to the images and
            // the archive.
            File jsonFile = new File(folderPath, folderName);
            Calendar calendar = Calendar.getInstance();
            String nowTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(calendar.getTime());
            formParams.put("rShowDate", nowTime);
            // reportNumber is only filled by a successful upload, so offline and failed records
            // store it empty.
            formParams.put("REPORT_NUMBER", reportNumber);
            // isAddable and isUploadOK are always opposite values derived from uploadSuccess; on
            // the offline path uploadSuccess is still false, so the record is stored as "not
            // uploaded" and "addable".
            formParams.put("isAddable", uploadSuccess ? "N" : "Y");
            formParams.put("isUploadOK", uploadSuccess ? "Y" : "N");
            formParams.put("UPLOAD_RESULT", uploadSuccess ? "上傳成功" : "上傳失敗");
            formParams.put("APPLY_DATETIME", nowTime);
            formParams.put("FOLDER_NAME", applyData.getFolderName());
            formParams.put("IDNTFCTN_TYPE", applyData.getIdentificationType());
            formParams.put("INSURED_ID", applyData.getInsuredId());
            // Dates are stored converted from the entered year to the Gregorian year (see
            // toGregorianDate), the same form used in the upload JSON.
            formParams.put("INSURED_BIRTHDAY", toGregorianDate(applyData.getInsuredBirthday()));
            formParams.put("INSURED_DATE_TIME", toGregorianDateTime(applyData.getInsuredDateTime()));
            formParams.put("CAR_NO", applyData.getCarNo());
            formParams.put("APPLLTE_DIV_NO", applyData.getApplyDivNo());
            formParams.put("ACCIDENT_PROCESS", applyData.getAccidentProcess());
            formParams.put("PRODUCT_CODE", applyData.getProductCode());
            formParams.put("REPORT_FROM", applyData.getReportFrom());
            formParams.put("DRIVER_NAME", applyData.getDriverName());
            formParams.put("DRIVER_PHONE", applyData.getDriverPhone());
            formParams.put("DRIVER_EMAIL", applyData.getDriverEmail());
            formParams.put("DRIVER_MARRIAGE", applyData.getDriverMarriage());
            formParams.put("DRIVER_RELATIVE_INSURED", applyData.getDriverRelativeInsured());
            formParams.put("INSURED_PLACE", applyData.getInsuredPlace().toString());
            formParams.put("INSURED_CONTEXT", applyData.getInsuredContext().toString());
            formParams.put("DRIVER_ID", applyData.getDriverId().toString());
            formParams.put("DRIVER_BIRTHDAY", toGregorianDate(applyData.getDriverBirthday().toString()));
            JSONArray jsonArray = new JSONArray();
            // Each condition map, checked or not, is stored as one JSON object, and the whole
            // array is saved as a single string value.
            for (int index = 0; index < applyData.getConditionList().size(); index++) jsonArray.put(new JSONObject(applyData.getConditionList().get(index)));
            formParams.put("arrayConditionList", jsonArray.toString());
            AppFileStore.writeJsonFile(formParams, jsonFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ProgressDialog progressDialog;

    /**
     * Shown on message 1 from the upload thread; the dialog cannot be cancelled, so only messages
     * 2, 3 or 4 remove it.
     */
    private void showProgressDialog()
    {
        try
        {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("資料上傳");
            progressDialog.setMessage("資料上傳中,請稍後!!!");
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissProgressDialog()
    {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Created on the thread that builds the activity, so every message is handled on the main
     * thread; code 1 shows the progress dialog, 2 hides it, 3 hides it and toasts obj, and 4 hides
     * it and moves to CompensationApplyTwo with the upload result.
     */
    private Handler uiHandler = new Handler()
    {
        @Override
        public void handleMessage(Message inputMessage)
        {
            switch (inputMessage.what)
            {
                case 1: // Progress Dialog
                    showProgressDialog();
                    break;
                case 2: // Dismiss the progress dialog
                    dismissProgressDialog();
                    break;
                case 3: // Show Toast
                    String message = (String) inputMessage.obj;
                    dismissProgressDialog();
                    showToast(message);
                    break;
                case 4: // Start New Activity
                    dismissProgressDialog();
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // uploadStatus and uploadMessage are read when the message is handled, after
                    // uploadToServer has set them.
                    bundle.putString("UploadIsOk", uploadStatus);
                    bundle.putString("UploadMsg", uploadMessage);
                    intent.putExtras(bundle);
                    intent.setClass(CompensationApplyState.this, CompensationApplyTwo.class);
                    startActivity(intent);
                    // Finishing this screen keeps it out of the back stack after the result screen
                    // opens.
                    finish();
                    break;
            }
        }
    };

    private FeaturePermissionRequest confirmPermissionRequest;

    /**
     * Builds the start-up permission request once and reuses it if it is called again; the request
     * object keeps the callback that decides whether the screen can be shown.
     */
    private void requestStoragePermission()
    {
        if (externalStorageReadRequest == null)
        {
            ArrayList<String> permissions = new ArrayList<>();
            permissions.add(permission.READ_EXTERNAL_STORAGE);
            permissions.add(permission.WRITE_EXTERNAL_STORAGE);

            externalStorageReadRequest = new FeaturePermissionRequest(this, false, new FeatureCallback()
            {
                @Override
                public void onCanceled(FeaturePermissionRequest request, int requestCode)
                {
                    Log.w(logTag, "Get External Storage Directory Request feature permissions request is canceled by user!");
                    Toast.makeText(CompensationApplyState.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                    CompensationApplyState.this.finish();
                }

                @Override
                public void onResult(FeaturePermissionRequest request, int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> failedPermissions)
                {
                    // Granted and requested permissions are compared as sets, so their order does
                    // not matter; a single denial shows a toast and closes the screen, because
                    // without storage access it cannot load the claim images.
                    if (new ArraySet<>(permissions).equals(new ArraySet<>(grantedPermissions))) populateViews();
                    else
                    {
                        Toast.makeText(CompensationApplyState.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                        CompensationApplyState.this.finish();
                    }
                }

                @Override
                public void onRationaleNeeded(FeaturePermissionRequest request, int requestCode, String[] permission)
                {
                }
            });

            for (String p : permissions)
                externalStorageReadRequest.addPermission(p);
        }

        // Request code 0 must match the case in onRequestPermissionsResult that hands the result
        // back to this request object.
        externalStorageReadRequest.startRequest(0);
    }

    /**
     * 返回一個View的截圖
     *
     * @param view 要被截圖的View
     * @return 返回一個View的截圖
     */
    public Bitmap captureView(View view)
    {
        // RGB_565 keeps no alpha channel; the view must already be laid out, since
        // Bitmap.createBitmap throws on a width or height of zero.
        Bitmap screenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(screenshot);
        view.draw(canvas);
        return screenshot;
    }

    @Override public String getScreenName() { return null; }

    /**
     * Adds 1911 to the leading year of a "year-month-day" string, which turns a Republic of China
     * calendar year into the Gregorian year; for example, "112-05-03" becomes "2023-05-03". Month
     * and day pass through unchanged.
     */
    public String toGregorianDate(String date)
    {
        String[] dateSplit = date.split("-");
        Integer year = Integer.parseInt(dateSplit[0]) + 1911;
        return year.toString() + "-" + dateSplit[1] + "-" + dateSplit[2];
    }

    public void sendAnalyticsEvent(String category, String action, String label)
    {
        // Sends one event with no value, and does nothing when no tracker instance is returned.
        Tracker tracker = EasyTracker.getInstance(context);
        if (tracker != null)
        {
            tracker.send(MapBuilder.createEvent(category, action, label, null).build());
        }
    }

    /**
     * Same year shift as toGregorianDate, for a "date time" string split on its first space; for
     * example, "112-05-03 14:30" becomes "2023-05-03 14:30", with the time part copied as is.
     */
    public String toGregorianDateTime(String dateTime)
    {
        String[] splitSpace = dateTime.split(" ");
        String[] splitMinus = splitSpace[0].split("-");
        Integer year = Integer.parseInt(splitMinus[0]) + 1911;
        return year.toString() + "-" + splitMinus[1] + "-" + splitMinus[2] + " " + splitSpace[1];
    }

    /**
     * Renders the whole form layout into image slot 6 of the claim folder, so the filled-in form
     * is zipped and uploaded with the photos.
     */
    public void saveScreenshot()
    {
        View formLayout = findViewById(R.id.lly_view);
        String imagePath = Environment.getExternalStorageDirectory() + getString(R.string.apply_folder) + "/" + applyData.getFolderName() + "/" + ImageFileNames.buildImageFileName(6, applyData.getCarNo());
        try
        {
            Bitmap bitmap = this.captureView(formLayout);
            File file = new File(imagePath);
            if (!file.exists()) file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            // The screenshot is written as a JPEG at quality 80 and then shrunk in place, like the
            // other images before zipping.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();
            formLayout.invalidate();
            BitmapUtils.shrinkImageFile(imagePath);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not the capture succeeded; a failed capture is only logged, and the
            // flow continues without slot 6.
            formLayout.setDrawingCacheEnabled(false);
        }
    }

    /**
     * Shared with uploadToServer only; it is cleared to null after a completed exchange.
     */
    protected HttpURLConnection connection = null;
    protected DataOutputStream os;

    /**
     * Posts the claim to the car upload URL as multipart form data and records the outcome; it
     * runs on the worker thread started by the confirm button.
     */
    public void uploadToServer()
    {
        try
        {
            // The request JSON has two groups of fields under fixed keys plus CASE_KIND "16"; the
            // first group holds the claim fields and the second holds the driver fields and the
            // conditions.
            JSONObject resultObject = new JSONObject();
            JSONObject formObject = new JSONObject();

            formObject.put("IDNTFCTN_TYPE", applyData.getIdentificationType());
            formObject.put("INSURED_ID", applyData.getInsuredId());
            formObject.put("INSURED_BIRTHDAY", toGregorianDate(applyData.getInsuredBirthday()));
            formObject.put("INSURED_DATE_TIME", toGregorianDateTime(applyData.getInsuredDateTime()));
            formObject.put("CAR_NO", applyData.getCarNo());
            formObject.put("APPLLTE_DIV_NO", applyData.getApplyDivNo());
            formObject.put("ACCIDENT_PROCESS", applyData.getAccidentProcess());
            formObject.put("PRODUCT_CODE", applyData.getProductCode());
            formObject.put("REPORT_FROM", applyData.getReportFrom());
            formObject.put("INSURED_CONTEXT", applyData.getInsuredContext().toString());
            resultObject.put("DTAAA020", formObject);
            formObject = new JSONObject();
            formObject.put("DRIVER_NAME", applyData.getDriverName());
            formObject.put("DRIVER_PHONE", applyData.getDriverPhone());
            formObject.put("DRIVER_EMAIL", applyData.getDriverEmail());
            formObject.put("DRIVER_MARRIAGE", applyData.getDriverMarriage());
            formObject.put("DRIVER_RELATIVE_INSURED", applyData.getDriverRelativeInsured());
            formObject.put("DRIVER_ID", applyData.getDriverId().toString());
            formObject.put("DRIVER_BIRTHDAY", toGregorianDate(applyData.getDriverBirthday().toString()));

            formObject.put("ROAD_TYPE", "1");
            formObject.put("INSURED_PLACE_1", applyData.getInsuredPlace().toString());
            // Every condition becomes a key named by its "ID" in the second group, valued "V"
            // when checked and "" otherwise, so unchecked items are still sent.
            for (int index = 0; index < applyData.getConditionList().size(); index++)
            {
                Map conditionItem = applyData.getConditionList().get(index);
                boolean isChecked = Boolean.parseBoolean(conditionItem.get("Checked").toString());
                formObject.put(conditionItem.get("ID").toString(), isChecked ? "V" : "");
            }
            resultObject.put("DTAAA023", formObject);
            resultObject.put("CASE_KIND", "16");

            // The body has exactly two parts separated by this boundary: "param" with the JSON
            // text and "uploadFile" with the bytes of folderName.zip, closed by "--*****--".
            String boundary = "*****";
            String paramJson = resultObject.toString();
            String webUrl = ServiceUrls.getCarUploadUrl();
            URL url = new URL(webUrl);

            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Connection", "keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            os = new DataOutputStream(connection.getOutputStream());
            os.writeBytes("--" + boundary + "\r\n");
            os.writeBytes("Content-Disposition: form-data; name=\"param\"\r\n");
            os.writeBytes("\r\n");
            // getBytes() uses the platform default charset for the JSON part, while the response
            // below is decoded as UTF-8.
            os.write(paramJson.getBytes());
            os.writeBytes("\r\n");

            os.writeBytes("--" + boundary + "\r\n");
            String srcPath = folderPath + "/" + folderName + ".zip";

            os.writeBytes("Content-Disposition: form-data; name=\"uploadFile\";filename=\"" + folderName + ".zip\"" + "\r\n");
            os.writeBytes("\r\n");

            // Streams the archive in 1 KB chunks, so the whole zip is never held in memory.
            FileInputStream fis = new FileInputStream(srcPath);
            final int bufSize = 1024;
            byte[] fileBuffer = new byte[bufSize];
            int length;
            while ((length = fis.read(fileBuffer)) != -1)
                os.write(fileBuffer, 0, length);
            os.writeBytes("\r\n");
            os.writeBytes("--" + boundary + "--" + "\r\n");
            os.flush();
            fis.close();

            // Reading the response completes the request; the full body is collected and trimmed
            // before it is parsed.
            InputStream is = connection.getInputStream();
            final byte[] buffer = new byte[1024];
            final ByteArrayBuffer byteStream = new ByteArrayBuffer(buffer.length);
            while ((length = is.read(buffer)) != -1)
                byteStream.append(buffer, 0, length);
            String result = new String(byteStream.toByteArray(), "UTF-8");
            result = result.trim();
            os.close();
            connection.disconnect();
            connection = null;
            if (result != null)
            {
                Map resultMap = JsonMapper.parseJsonToMap(result);
                // An RTN_CODE of 0 means success and carries REPORT_NUMBER; any other code marks
                // the upload as failed, and its message starts as "code,message".
                int returnCode = Integer.parseInt(resultMap.get("RTN_CODE").toString());
                String returnMessage = resultMap.get("RTN_MSG").toString();
                if (returnCode != 0)
                {
                    uploadStatus = "N";
                    uploadMessage = returnCode + "," + returnMessage;
                    uploadSuccess = false;
                } else
                {
                    reportNumber = resultMap.get("REPORT_NUMBER").toString();
                    uploadStatus = "Y";
                    uploadSuccess = true;
                }
                uploadMessage += resultMap.get("RTN_MSG").toString();
            }
        } catch (Exception e) {
            // Any exception, including a missing archive, a network error or a missing response
            // key, leaves status "N" with the exception text as the message.
            e.printStackTrace();
            uploadStatus = "N";
            uploadMessage = e.toString();
        } finally {
            // The finally block always saves the local record and then queues message 4, so the
            // result screen opens after both success and failure, with the status set above.
            Log.d("CathayInsB2C", dateFormat.format(new Date()) + "\t上傳至Server結束");
            Log.d("CathayInsB2C", dateFormat.format(new Date()) + "\t將資料存在local");
            saveRecordLocally();
            uiHandler.sendEmptyMessage(4);
            Log.d("CathayInsB2C", dateFormat.format(new Date()) + "\t上傳結束");
        }
    }

    /**
     * Copies the extras into applyData using the same keys that onBackPressed sends back;
     * Bundle.getString returns null for an absent key.
     */
    public void readIntentData()
    {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            applyData.setFolderName(bundle.getString("folderName"));
            applyData.setIdentificationType(bundle.getString("IDNTFCTN_TYPE"));
            applyData.setInsuredId(bundle.getString("INSURED_ID"));
            applyData.setInsuredBirthday(bundle.getString("INSURED_BIRTHDAY"));
            applyData.setInsuredDateTime(bundle.getString("INSURED_DATE_TIME"));
            applyData.setCarNo(bundle.getString("CAR_NO"));
            applyData.setApplyDivNo(bundle.getString("APPLLTE_DIV_NO"));
            applyData.setAccidentProcess(bundle.getString("ACCIDENT_PROCESS"));
            applyData.setProductCode(bundle.getString("PRODUCT_CODE"));
            applyData.setReportFrom(bundle.getString("REPORT_FROM"));

            applyData.setDriverName(bundle.getString("DRIVER_NAME"));
            applyData.setDriverPhone(bundle.getString("DRIVER_PHONE"));
            applyData.setDriverEmail(bundle.getString("DRIVER_EMAIL"));
            applyData.setDriverMarriage(bundle.getString("DRIVER_MARRIAGE"));
            applyData.setDriverRelativeInsured(bundle.getString("DRIVER_RELATIVE_INSURED"));
            // The condition list arrives as a serialized list of maps; each map is expected to
            // hold Checked, FIELD_NO, PRODUCT_CODE, FIELD_NAME and ID, which the display and
            // upload code read.
            applyData.setConditionList((ArrayList<Map>) bundle.getSerializable("arrayConditionList"));

            applyData.setInsuredPlace(bundle.getString("INSURED_PLACE"));
            applyData.setInsuredContext(bundle.getString("INSURED_CONTEXT"));
            applyData.setDriverId(bundle.getString("DRIVER_ID"));
            applyData.setDriverBirthday(bundle.getString("DRIVER_BIRTHDAY"));
        }
    }

    /**
     * Goes back to the previous form step by rebuilding every extra from applyData, so that step
     * can refill its fields; isAddable is sent as false.
     */
    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isAddable", false);
        bundle.putString("folderName", applyData.getFolderName());
        bundle.putString("IDNTFCTN_TYPE", applyData.getIdentificationType().toString());
        bundle.putString("INSURED_ID", applyData.getInsuredId().toString());
        bundle.putString("INSURED_BIRTHDAY", applyData.getInsuredBirthday().toString());
        bundle.putString("INSURED_DATE_TIME", applyData.getInsuredDateTime().toString());
        bundle.putString("CAR_NO", applyData.getCarNo().toString());
        bundle.putString("APPLLTE_DIV_NO", applyData.getApplyDivNo().toString());
        bundle.putString("ACCIDENT_PROCESS", applyData.getAccidentProcess().toString());
        bundle.putString("PRODUCT_CODE", applyData.getProductCode().toString());
        bundle.putString("REPORT_FROM", applyData.getReportFrom().toString());

        bundle.putString("DRIVER_NAME", applyData.getDriverName().toString());
        bundle.putString("DRIVER_PHONE", applyData.getDriverPhone().toString());
        bundle.putString("DRIVER_EMAIL", applyData.getDriverEmail().toString());
        bundle.putString("DRIVER_MARRIAGE", applyData.getDriverMarriage().toString());
        bundle.putString("DRIVER_RELATIVE_INSURED", applyData.getDriverRelativeInsured().toString());
        bundle.putSerializable("arrayConditionList", applyData.getConditionList());

        bundle.putString("INSURED_PLACE", applyData.getInsuredPlace().toString());
        bundle.putString("INSURED_CONTEXT", applyData.getInsuredContext().toString());
        bundle.putString("DRIVER_ID", applyData.getDriverId().toString());
        bundle.putString("DRIVER_BIRTHDAY", applyData.getDriverBirthday().toString());

        intent.putExtras(bundle);
        // Starting the earlier step explicitly and finishing this one replaces the default back
        // behaviour instead of popping the stack.
        intent.setClass(CompensationApplyState.this, CompensationNewApplyThree.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Stored for the dialog builder, the option repository and the analytics tracker used
        // below.
        context = this;
        setContentView(R.layout.compemsationapply_state);
        setTitle("APP理賠申請");
        setButtonAction(getString(R.string.go_back), new View.OnClickListener()
        {
            public void onClick(View view)
            {
                onBackPressed();
            }
        });
        // The confirm button picks its path from network availability: with no network it offers
        // to save the claim locally, otherwise it uploads. Both paths first ask for storage
        // permission.
        setSecondButtonAction(getString(R.string.confirm), new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Log.d("CathayInsB2C", dateFormat.format(new Date()) + "\t開始上傳");
                boolean isNetworkAvailable = PhoneUtil.isNetworkAvailable(CompensationApplyState.this);
                if (!isNetworkAvailable)
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    // Only the positive button saves; the negative button just closes the dialog
                    // and leaves the claim unsaved.
                    alertDialogBuilder.setTitle("提示").setMessage("目前無網路連線無法上傳資料!!請問是否需要將您的資料儲存於理賠申請查詢以便重新上傳?").setCancelable(true).setPositiveButton("確定", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            ArrayList<String> permissions = new ArrayList<>();
                            permissions.add(permission.READ_EXTERNAL_STORAGE);
                            permissions.add(permission.WRITE_EXTERNAL_STORAGE);
                            confirmPermissionRequest = new FeaturePermissionRequest(CompensationApplyState.this, false, new FeatureCallback()
                            {
                                @Override
                                public void onCanceled(FeaturePermissionRequest request, int requestCode)
                                {
                                    Log.w(logTag, "Get External Storage Directory Request feature permissions request is canceled by user!");
                                    Toast.makeText(CompensationApplyState.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onResult(FeaturePermissionRequest request, int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> failedPermissions)
                                {
                                    if (new ArraySet<>(permissions).equals(new ArraySet<>(grantedPermissions)))
                                    {
                                        // The screenshot is taken before validation, so on a
                                        // validation failure the slot 6 image remains, but no
                                        // archive or record is written and the screen stays open.
                                        saveScreenshot();
                                        if (validateInput())
                                        {
                                            zipPhotos(folderPath);
                                            // uploadSuccess is still false here, so the saved
                                            // record is marked as not uploaded and can be resent
                                            // later from the record list opened next.
                                            saveRecordLocally();
                                            openActivity(CompensationRecordOne.class);
                                            finish();
                                        }
                                    } else Toast.makeText(CompensationApplyState.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onRationaleNeeded(FeaturePermissionRequest request, int requestCode, String[] permission)
                                {
                                }
                            });
                            for (String p : permissions)
                                confirmPermissionRequest.addPermission(p);
                            // Request code 1 routes the result back to confirmPermissionRequest.
                            confirmPermissionRequest.startRequest(1);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    }).show();
                } else
                {
                    ArrayList<String> permissions = new ArrayList<>();
                    permissions.add(permission.READ_EXTERNAL_STORAGE);
                    permissions.add(permission.WRITE_EXTERNAL_STORAGE);
                    uploadPermissionRequest = new FeaturePermissionRequest(CompensationApplyState.this, false, new FeatureCallback()
                    {
                        @Override
                        public void onCanceled(FeaturePermissionRequest request, int requestCode)
                        {
                            Log.w(logTag, "Get External Storage Directory Request feature permissions request is canceled by user!");
                            Toast.makeText(CompensationApplyState.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onResult(FeaturePermissionRequest request, int requestCode, ArrayList<String> grantedPermissions, ArrayList<String> failedPermissions)
                        {
                            if (new ArraySet<>(permissions).equals(new ArraySet<>(grantedPermissions)))
                            {
                                Log.d("CathayInsB2C", dateFormat.format(new Date()) + "\t擷取理賠申請書畫面");
                                // The form is captured on the main thread before the worker
                                // starts, so the slot 6 image exists when zipPhotos runs.
                                saveScreenshot();
                                new Thread()
                                {
                                    public void run()
                                    {
                                        Looper.prepare();
                                        // The progress dialog is shown through the handler because
                                        // this code runs off the main thread.
                                        uiHandler.sendEmptyMessage(1);
                                        sendAnalyticsEvent("理賠申請", "理賠申請頁面13_理賠申請_送出", "ClaimsInform_ApplyForm_Send");
                                        Log.d("CathayInsB2C", dateFormat.format(new Date()) + "\t檢查資料");
                                        // Validation, zipping and upload all run on this worker;
                                        // if validation fails, message 3 shows the error and no
                                        // upload or navigation happens.
                                        if (validateInput())
                                        {
                                            Log.d("CathayInsB2C", dateFormat.format(new Date()) + "\t將所有圖片壓縮到Zip");
                                            zipPhotos(folderPath);
                                            Log.d("CathayInsB2C", dateFormat.format(new Date()) + "\t開始上傳至Server");
                                            uploadToServer();
                                        }
                                        // When the upload ran, message 4 is already queued ahead
                                        // of this one and has closed the dialog and the screen;
                                        // dismissProgressDialog checks isShowing, so this message
                                        // then does nothing.
                                        uiHandler.sendEmptyMessage(2);
                                        Looper.myLooper().quit();
                                        Looper.loop();
                                    }
                                }.start();
                            } else Toast.makeText(CompensationApplyState.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onRationaleNeeded(FeaturePermissionRequest request, int requestCode, String[] permission)
                        {
                        }
                    });
                    for (String p : permissions)
                        uploadPermissionRequest.addPermission(p);
                    // Request code 2 routes the result back to uploadPermissionRequest.
                    uploadPermissionRequest.startRequest(2);
                }
            }
        });
        // The order matters: applyData must be filled before the views can show it, and bindViews
        // must create codeTable before the permission grant triggers populateViews.
        readIntentData();
        bindViews();
        requestStoragePermission();
    }

    private FeaturePermissionRequest uploadPermissionRequest;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each code hands the platform result to the request object that started it (0 for
        // start-up, 1 for the offline save, 2 for the upload), which then calls that request's
        // callback.
        switch (requestCode)
        {
            case 0:
                externalStorageReadRequest.handleResult(requestCode, permissions, grantResults);
                break;
            case 1:
                confirmPermissionRequest.handleResult(requestCode, permissions, grantResults);
                break;
            case 2:
                uploadPermissionRequest.handleResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
