/*
 * Collects three accident photos for one case, shows their thumbnails, zips them and posts the zip
 * with the case serial number, then opens a result screen. onCreate wires the buttons and builds a
 * storage-permission request, and onResume starts it. When access is granted, the callback loads
 * the case fields, sets folderPath and the thumbnail handler, and starts a thread that writes
 * resized copies and signals the handler. The upload button needs customerStatus "YES", a network
 * and all three photos; preparePhotos then builds cins.zip and startUpload sends it on a worker
 * thread that records progress in uploadState.
 */
package com.cytarel.InsPicsFileMgr;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cytarel.Report_Step.Act_helperFourActivity;
import com.cytarel.common.BaseDetailActivity;
import com.cytarel.main.R;
import com.cytarel.utils.AppFileStore;
import com.cytarel.utils.PhoneUtil;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import app.permission.UIComponentPermissionRequest;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photo slots 1 to 3 map to camera1.jpg to camera3.jpg in folderPath, and each has its thumbnail
 * at cameraResize1.jpg to cameraResize3.jpg in the same folder.
 */
public class capture_uploadInspics_Activity extends BaseDetailActivity {
	
	private int photoAction=0;
	/**
	 * The slot (1 to 3) last picked by a button; onActivityResult uses it to name the file written
	 * from the gallery.
	 */
	private int photoIndex=0;
	/**
	 * Each of these holds a slot's message code only while it is sent to handler, then goes back
	 * to 0.
	 */
	private int progress1=0 ;
	private int progress2=0 ;
	private int progress3=0 ;

	private Bitmap bitmap;
	private String fileName;
	private String cinsSerialNo;
	private String accidentDate;
	private String accidentAddress;
	private String customerStatus;
	private TextView accidentDateView;
	private TextView accidentPlaceView;
	private ProgressDialog uploadDialog;
	private ProgressDialog thumbDialog;
	private String returnMsg;
	private String yesNo;
	private String folderPath;
	private ImageButton carPic1Button;
	private ImageButton actPlaceButton;
	private ImageButton crashPositionButton;
	private Button uploadButton;
	
	private Thread uploadThread;
	private String threadName;
	protected DataOutputStream outputStream;
	protected HttpURLConnection connection=null;
	/**
	 * 1 means an upload is running, 100 means it finished and 500 means background mode or
	 * failure; the upload loop runs only while the value is below 100.
	 */
	protected int uploadState = 1;
	protected String zipPath;
	private UIComponentPermissionRequest permissionRequest;
	
	/**
	 * Returns false with a toast naming the first missing photo; otherwise zips the photos into
	 * folderPath/cins.zip and returns true.
	 */
	private boolean preparePhotos(String path)
	{
		final String photo1Path = path + "/camera1.jpg";
		final String photo2Path = path + "/camera2.jpg";
		final String photo3Path = path + "/camera3.jpg";
		
		File photo1,photo2,photo3;
		
		photo1 = new File(photo1Path);
		photo2 = new File(photo2Path);
		photo3 = new File(photo3Path);
		
		if (!photo1.exists()){	showToast("請上傳對方車牌照片!!"); return false;}
		if (!photo2.exists()){	showToast("請上傳事故現場照片!!"); return false;}
		if (!photo3.exists()){	showToast("請上傳擦撞部位照片!!"); return false;}
		
		// After the three checks above, each slot counts unless its path exists but is not a
		// regular file.
		photoCount=0;
		String photoPaths[] = {"NO", "NO", "NO"};
		for(int i=1; i<=3; i++ )
		{
			File photo = new File(path + "/camera" + i + ".jpg");
			if(photo.isFile()){
				photoCount++;
				photoPaths[i-1] = path + "/cameraT"+ i +".jpg";
				// Each photo is renamed to cameraT{i}.jpg before zipping, and the loop below
				// renames it back.
				photo.renameTo(new File(path, "cameraT"+ i +".jpg" )); //readlfile to tempfile	
			}else{
				photoPaths[i-1] = "NO";
			}
		}
		// zipInputs keeps slot order without gaps, e.g. slots 1 and 3 give a two-entry array with
		// cameraT1 then cameraT3.
		if(photoCount!=0){
			String[] zipInputs = new String[photoCount];
			int count=0;
			for(int j=0; j<3; j++){
				if(photoPaths[j]!="NO"){
					zipInputs[count] = photoPaths[j];
					count++;
				}
			}
			// Because folderPath is built from fileName, this is the same file startUpload reads
			// as zipPath.
			FileZipper.compressFiles(zipInputs, folderPath + "/cins.zip");
		}
		// Renaming back restores the camera{i}.jpg names that thumbnails, viewing and the next zip
		// depend on.
		for(int i=1; i<=3; i++ )
		{
			File photo = new File(path + "/cameraT" + i + ".jpg"); 
			if(photo.isFile()){
				photo.renameTo(new File(path, "camera"+ i +".jpg" ));
			}
		}
		return true;
	}	
	
	private int photoCount;
	/**
	 * Maps slot ids 1 to 3 to their file names; any other id gives an empty string.
	 */
	private String photoFileName(int sourceId) {
		if (sourceId == 1) return "camera1.jpg";
		if (sourceId == 2) return "camera2.jpg";
		if (sourceId == 3)		return "camera3.jpg";
		return "";
	}	
	/**
	 * Called from onDestroy so the bitmap's pixel memory is released with the screen.
	 */
	private void recycleBitmap() {
        // 在此先判断是否已经回收
        if (bitmap != null && !bitmap.isRecycled()) {
            // 回收并且置为null
            bitmap.recycle();
            bitmap = null;
        }
    }
	
    private void showToast(String msg) {
		Toast.makeText(capture_uploadInspics_Activity.this, msg, Toast.LENGTH_LONG).show();
	}	
    
	/**
	 * Builds the request for both storage permissions, but does not start it; onResume calls
	 * startRequest(0), and onRequestPermissionsResult passes back only results for code 0.
	 */
	private void requestStoragePermissions()
	{
        final ArrayList<String> permissionList = new ArrayList<>();

        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        UIComponentPermissionRequest.UIComponentCallback callback = new UIComponentPermissionRequest.UIComponentCallback() {
            @Override
            public void onResult(UIComponentPermissionRequest request, ArrayList<String> grantedPermissions, ArrayList<String> deniedPermissions) {
                // Access counts as granted only if the granted set equals the requested set, so
                // order and duplicates don't matter, but one denial fails it.
                if (new android.support.v4.util.ArraySet<>(permissionList).equals(new android.support.v4.util.ArraySet<>(grantedPermissions))) {
                	
                	// Reads the case fields from the proceeding file. If they could not be read,
                	// accidentDate stays null, the error toast is shown and the screen closes.
                	if(!dataLoaded)
                	{
		    			final Map<String, String> params;
		            	try {
		    				// The proceeding map supplies the case folder name, accident date and
		    				// address, customer status and serial number; the last is later sent
		    				// as CarNumber.
		    				params=AppFileStore.loadOrCreateProceeding();
		    				fileName = params.get("FILE").toString();
		    				accidentDate = params.get("ACC_DATE").toString();
		    				accidentAddress = params.get("ADDR").toString();
		    				customerStatus = params.get("IS_CUS").toString();	
		    				cinsSerialNo = params.get("CINS_SN").toString();
		    				   
		    				accidentDateView.setText("事故日期：" + accidentDate);
		    				accidentPlaceView.setText("事故地點：" + accidentAddress);	
		    		
		    			} catch (NumberFormatException e) {
		    				e.printStackTrace();
		    			} catch (JSONException e) {
		    				e.printStackTrace();
		    			} catch (FileNotFoundException e) {
		    				e.printStackTrace();
		    			}
		            	
		            	if (accidentDate!=null)
		            	{
		            		accidentDateView.setText("事故日期：" + accidentDate);
		    				accidentPlaceView.setText("事故地點：" + accidentAddress);
		    			}
		            	else
		            	{
		            		Toast.makeText(capture_uploadInspics_Activity.this,"程式讀寫異常！！！", Toast.LENGTH_SHORT).show();
		            		// Without the case there is no folder for photos and nothing to upload.
		            		finish();
		            		return;
		            	}
                	}

                	// The folder and handler are set up only on the first grant, so later grants
                	// reuse the same folderPath.
                	if(folderPath == null)
                	{
		                AppFileStore.createSubDirectory(fileName);
		                folderPath = Environment.getExternalStorageDirectory() + "/cathayins_b2c/" + fileName;
		                // Message what 1 to 3 reloads that slot's cameraResize file, decoded at
		                // half size, into its button; other codes change nothing.
		                handler = new Handler(){
		    				@Override
		    				public void handleMessage(android.os.Message msg) {
		    					switch (msg.what) {
		    					case 1:
		    						carPic1Button.setImageBitmap(BitmapFactory.decodeFile(folderPath+ "/cameraResize1.jpg",decodeOptions));break;    					
		    					case 2:
		    						actPlaceButton.setImageBitmap(BitmapFactory.decodeFile(folderPath+ "/cameraResize2.jpg",decodeOptions));break; 		
		    					case 3:
		    						crashPositionButton.setImageBitmap(BitmapFactory.decodeFile(folderPath+ "/cameraResize3.jpg",decodeOptions));break; 
		    					}
		    					super.handleMessage(msg);
		    				}
		            	};
                	}

                	// Resets the state so a screen reopened after an upload starts from the
                	// running value.
                	uploadState = 1;

                	// For a non-customer, the proceeding file gets PIC set to "done" once any
                	// photo exists, even though the upload button refuses them.
                	if("NO".equals(customerStatus))
                	{
                		
		    			//取得專案編號
		    			Map<String, String> params = null;
		    			try {
							params = AppFileStore.loadOrCreateProceeding();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
		    			fileName = params.get("FILE").toString();
		    			if(AppFileStore.hasFileIn(fileName, "camera1.jpg") || AppFileStore.hasFileIn(fileName, "camera2.jpg") || AppFileStore.hasFileIn(fileName, "camera3.jpg"))
		    			{
		    				params.put("PIC", "done");
			    			File file = new File(Environment.getExternalStorageDirectory() + "/cathayins_b2c", "proceeding");
			    			try {
								AppFileStore.writeJsonFile(params, file);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
		    			}

                	}
                  
   
                  // The dialog stays up until the thread has gone through all three slots.
                  thumbDialog = ProgressDialog.show(capture_uploadInspics_Activity.this,"圖形整理中","請等待...",true);
                	new Thread(new Runnable() {
    					@Override
    					public void run() {
    						// A slot whose photo does not decode is skipped and keeps its current
    						// button image.
    						for(int i=1;i<=3;i++){
    							Bitmap bitmapSmall= BitmapFactory.decodeFile(folderPath + "/camera" + i + ".jpg", decodeOptions);
    							if(bitmapSmall!=null){
    								try {
    									// Writes a thumbnail named cameraResize{i}.jpg in
    									// folderPath, using thumbSize 40 and thumbRatio 0.2, then
    									// sends code i so the handler shows it on the UI thread.
    									BitmapUtils.saveThumbnailReplacingResize(folderPath, BitmapFactory.decodeFile(folderPath + "/camera" + i + ".jpg", decodeOptions),"/cameraResize" + i + ".jpg",thumbSize,thumbRatio);
    									switch (i) {
    			                        case 1:progress1 =1 ;handler.sendEmptyMessage(progress1) ;progress1 = 0; break;
    			                        case 2:progress2 =2 ;handler.sendEmptyMessage(progress2) ;progress2 = 0; break;
    			                        case 3:progress3 =3 ;handler.sendEmptyMessage(progress3) ;progress3 = 0; break;
    									}
    								} catch (IOException e) {
    									e.printStackTrace();
    								}
    							}
    						}
    						thumbDialog.dismiss();
    					}
    				}).start();
                } else {
                    // Any partial grant closes the screen with an explanation.
                    onPermissionDenied();
                }
            }


			@Override
            public void onRationaleNeeded(UIComponentPermissionRequest request, String[] permissionRequested) {
            }

			@Override
			public void onCanceled(UIComponentPermissionRequest request) {
				// A cancelled request is handled as a denial.
				onPermissionDenied();
			}

        };

        permissionRequest = new UIComponentPermissionRequest(this,  false, callback);

        for (String permission : permissionList) {
            permissionRequest.addPermission(permission);
        }
	}
    
	/**
	 * Sends the case serial number and cins.zip as multipart form data and shows a cancelable
	 * progress dialog while the worker thread runs.
	 */
	private void startUpload(final String fileNumberString)
	{
        uploadState = 1;
		
		uploadDialog = new ProgressDialog(this);
		// 設置對話框訊息
		uploadDialog.setMessage("上傳範例產險中，請稍後....");
		// 設置對話框的標題
		uploadDialog.setTitle("開始上傳照片");
		// 設置對話框是否可以按取消鍵
		uploadDialog.setCancelable(true);
		// 設置一個PositiveButton
		uploadDialog.setButton("使用背景上傳模式", new android.content.DialogInterface.OnClickListener() {
		// Background mode sets 500 so that the thread, once the current request ends, skips the
		// result screen and leaves the loop.
		public void onClick(DialogInterface dialog, int which) {
			uploadState=500; 
			uploadThread.interrupt();
			uploadDialog.cancel();
			}
		});

		uploadDialog.show();
		
		uploadThread = new Thread() {
		    private StringBuffer buffer = new StringBuffer();
			
			private cz.msebera.android.httpclient.util.ByteArrayBuffer   responseBuffer;
			private String responseText;
			private String carNumber = "102225";
			
			public void run() {

			// Each path through the body leaves uploadState at 100 or 500, so the request is sent
			// once per call.
			while(uploadState<100)
			{
			
			try {
				threadName = uploadThread.getName();
				Message m = Message.obtain();
				m.what = 1;
				m.obj = this.getName();

				URL url = new URL("https://www.insurer.example/bbs/appupload/fileupload2.jsp");
				connection = (HttpURLConnection) url.openConnection();

				// The serial number read by the permission callback is used, so the callback must
				// have run before an upload.
				carNumber = cinsSerialNo;		

				int i;
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);			
				
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Connection", "keep-Alive");
				connection.setRequestProperty("Charset", "UTF-8");
				// The boundary "*****" set here must match the delimiters written below: each part
				// opens with --***** and the body closes with --*****--.
				connection.setRequestProperty("Content-Type","multipart/form-data;boundary=" + "*****");
				outputStream = new DataOutputStream(connection.getOutputStream());
				
				// STEP 1 上傳態車編
				outputStream.writeBytes("--" + "*****" + "\r\n");
				outputStream.writeBytes("Content-Disposition: form-data; name=\""+ "CarNumber" + "\"\r\n");
				// The value is URL-encoded, so a space in the serial number is sent as +.
				outputStream.writeBytes("\r\n" + URLEncoder.encode(carNumber,"UTF-8") + "\r\n");
				outputStream.writeBytes("--" + "*****" + "\r\n");
				
				// STEP 2 上傳照片
		  		
		  		zipPath= Environment.getExternalStorageDirectory() + "/cathayins_b2c/" + fileName + "/cins.zip";



		        // ZIP Data
		        outputStream.writeBytes("Content-Disposition: form-data; name=\""+ "photo" + "\";filename=\""+ "cins.zip" + "\"\r\n");
		        outputStream.writeBytes("\r\n");
		         
		        // A missing zip throws FileNotFoundException here, which reaches the catch below
		        // and shows the failure toast.
		        FileInputStream fis = new FileInputStream(zipPath);
		         
		        byte[] buffer = new byte[1024]; 
		      
		        int count = 0;
		         
		        // Copies the zip in chunks of up to 1024 bytes, writing only the count each read
		        // returns.
		        while ((count = fis.read(buffer)) != -1)
		        {
		            outputStream.write(buffer, 0, count);
		        }
		 
		        outputStream.writeBytes("\r\n");
		        outputStream.writeBytes("--*****--\r\n");
		        outputStream.flush();
		        fis.close();           
		 

				// 讀Response
				InputStream is = connection.getInputStream();
				
				i = 0;
				byte[] bs = new byte[1024];
				responseBuffer = new cz.msebera.android.httpclient.util.ByteArrayBuffer(1024);
				while ((i = is.read(bs)) != -1) {
					responseBuffer.append(bs, 0, i);
				}
				// The body is decoded as UTF-8 and trimmed so surrounding whitespace doesn't break
				// the JSON parse.
				responseText = new String(responseBuffer.toByteArray(), "UTF-8").trim();

				outputStream.close();
				
				// 斷開連線
				connection.disconnect();
			    connection=null;			   
				
			    // When the user chose background mode while the request ran, the result screen is
			    // not opened.
			    if (uploadState != 500)
			    {
				   try {
					   // If the body is not JSON, the state becomes 500 but the result screen
					   // still opens with whatever returnMsg and yesNo hold.
					   parseUploadResponse(responseText);
			            }catch (JSONException e) {uploadState=500; }
					
					
					uploadDialog.dismiss();
					Intent intent = new Intent();
					intent.putExtra("cins_ReturnMsg", returnMsg);
					intent.putExtra("yes_no", yesNo);
					intent.setClass(capture_uploadInspics_Activity.this, capture_uploadresult_Activity.class);
					startActivity(intent);
					finish();
					// 100 ends the while loop after this pass.
					uploadState=100;
					uploadThread.interrupt();
			    }
			    else if (connection != null)
			    {
			    	// 斷開連線
					connection.disconnect();
				    connection=null;			   
			    }
			}
			
			catch (Exception e) {
                // Any failure, including a bad network or missing zip, sets 500 and reports on the
                // UI thread, where dialogs and toasts must be touched.
                uploadState=500;  
                runOnUiThread(new Runnable() {
					public void run() {
						uploadDialog.dismiss();
						showToast("照片上傳失敗，請稍後再試！！");
					}
				});
			}
		
			}
		}
	 };
		
		uploadThread.start();
		
		
	}
	
	private void onPermissionDenied() {
        Toast.makeText(this, "因您拒絕授予本功能必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
		finish();
    }

	
	//回傳值轉成JSON格式
	private void parseUploadResponse(String responseText) throws JSONException {
		JSONObject dataJson = new JSONObject(responseText);
		
		try{
		returnMsg = dataJson.getString("UPLOAD_MSG");
		yesNo = dataJson.getString("UPLOAD_COMPLETE");
		}
		catch(Exception e)
		{
			Log.v("PhotoUpload", "json拆解錯誤");
		}
	}		

	
	/**
	 * Offers capture, gallery pick and viewing for one slot's file, but only while no "lbsrec"
	 * file exists; otherwise it only shows a toast.
	 */
	private void showPhotoOptions(final String photoName) {
  if (!AppFileStore.fileExists("lbsrec"))
  {
		CharSequence[] items = { "拍攝或覆蓋", "挑選照片", "瀏覽此照片", "取消" };
	
		new AlertDialog.Builder(this).setTitle("您想對此張照片如何處理").setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Comparing with == works here because items holds the same string literals, and
				// Java interns literals.
				if (String.valueOf(items[item]) == "拍攝或覆蓋") {

					//Google Analytics
					trackEvent("汽機車事故小幫手", "事故小幫手_拍照_檢視頁面", "AccidentAsst_Photo_View");
					
					// 指定檔案路徑
					Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					File photo = new File(folderPath + "/" + photoName);

		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		                Uri contentUri = FileProvider.getUriForFile(capture_uploadInspics_Activity.this, "com.cytarel.main.provider", photo);
		                imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
		            } else {
		                imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		            }

					imageCaptureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
					imageCaptureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					// 照相
					startActivityForResult(imageCaptureIntent, 0);
				}
				if (String.valueOf(items[item]) == "挑選照片") {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		            intent.addCategory(Intent.CATEGORY_OPENABLE);
		            intent.setType("image/*");
		            // Code 101 brings the chosen image back to onActivityResult, which stores it
		            // in the slot given by photoIndex.
		            startActivityForResult(intent, 101);
				}
				if (String.valueOf(items[item]) == "瀏覽此照片") {
					File photo = new File(folderPath + "/" + photoName);
					if (photo.toString().contains("/mnt/sdcard/")) {
						String photoPath = photo.toString().replace("/mnt/sdcard/", "file:///sdcard/");
						Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri data;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							data = FileProvider.getUriForFile(capture_uploadInspics_Activity.this, "com.cytarel.main.provider", photo);
						} else {
							data = Uri.parse(photoPath);
						}

						intent.setDataAndType(data, "image/jpg");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(intent);
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri data;
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							data = FileProvider.getUriForFile(capture_uploadInspics_Activity.this, "com.cytarel.main.provider", photo);
						} else {
							data = Uri.fromFile(photo);
						}

						intent.setDataAndType(data, "image/jpg");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(intent);
					}
				}
				if (String.valueOf(items[item]) == "取消") {
				}
			}
		}).show();
  } 
   else
   {
   Toast.makeText(capture_uploadInspics_Activity.this, "沒有舊專案  建立新通報專案" ,Toast.LENGTH_SHORT).show();	
   }
}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 101:
            if (resultCode == RESULT_OK) {
            	
                Uri uri = data.getData();
                ContentResolver resolver = this.getContentResolver();//照片的原始资源地址
 
                try {
                    Bitmap pickedBitmap = BitmapFactory.decodeStream   (resolver.openInputStream(uri));
                    String photoDir=folderPath;
                    // photoIndex must already be set by a slot button, or photoFileName returns an
                    // empty name.
                    String photoName = photoFileName(photoIndex);
                    String filePath = photoDir+"/"+photoName;//照片保存路径
                    FileOutputStream outputStream = new FileOutputStream(filePath);//写入照片地址
                    pickedBitmap.compress(Bitmap.CompressFormat.JPEG,100,outputStream);
                    
                }catch (Exception e) {}
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        recycleBitmap();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 0, which onResume uses, belongs to permissionRequest.
        if (requestCode != 0) {
            return;
        }
        permissionRequest.handleResult(permissions, grantResults);
    }

    @Override
    protected void onResume() {
        // The request starts again on every resume, including the return from the camera or
        // picker.
        permissionRequest.startRequest(0);
        super.onResume();
    }
    
    @Override
    public void onBackPressed() {
		// Back goes explicitly to Act_helperFourActivity and closes this screen rather than
		// returning to whatever screen was before.
		Intent intent = new Intent();
		intent.setClass(this, Act_helperFourActivity.class);
		startActivity(intent);
		finish();
	}

    public Handler handler;
    final int thumbSize =40;
    final float thumbRatio =0.2f;
    /**
     * Sample size 2 halves both dimensions, so a 4000x3000 photo decodes to 2000x1500, a quarter
     * of the pixels.
     */
    private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    private boolean dataLoaded =false;

	/**
	 * The event is dropped when no tracker instance is returned.
	 */
	public void trackEvent(String category, String action, String label) {
		Tracker tracker = EasyTracker.getInstance(this);
		if (tracker != null) {
			tracker.send(MapBuilder.createEvent(category, action, label, null).build());
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getIntent().getExtras();
		// The decode options are set before any decode, since the thumbnail thread and handler
		// share them.
		decodeOptions.inSampleSize = 2;
		decodeOptions.inJustDecodeBounds = false;
	    setContentView(R.layout.act_photo_upload_inc);

	    setTitle("拍下事故照片");
	    
	    // The callback built here uses the views found below, which is safe because it runs only
	    // after onResume starts the request, once onCreate has finished.
	    requestStoragePermissions();
	    
	    setButtonAction(getString(R.string.go_back), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
    			Intent intent = new Intent();
    			intent.setClass(capture_uploadInspics_Activity.this, Act_helperFourActivity.class);
    			startActivity(intent);
    			finish();
			}
		});
	    
		setSecondButtonHidden(true);
				
		carPic1Button = (ImageButton)findViewById(R.id.CarPic1Btn);		
		actPlaceButton = (ImageButton)findViewById(R.id.ActPlaceBtn);
		crashPositionButton = (ImageButton)findViewById(R.id.CrashPositionBtn);
		uploadButton = (Button)findViewById(R.id.Start_Upload_Btn);

		accidentDateView = (TextView)findViewById(R.id.textView2);
		accidentPlaceView = (TextView)findViewById(R.id.textView3);				

		carPic1Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent("汽機車事故小幫手", "事故小幫手_拍照_對方車牌", "AccidentAsst_Photo_1");
				// Each slot button records its slot in photoIndex before opening options, so a
				// gallery result lands in that slot.
				photoAction = 2;
				photoIndex = 1;
				showPhotoOptions("camera1.jpg");
			}
		});
		
		actPlaceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent("汽機車事故小幫手", "事故小幫手_拍照_事故現場", "AccidentAsst_Photo_2");
				photoAction = 2;
				photoIndex = 2;
				showPhotoOptions("camera2.jpg");
			}
		});
		
		crashPositionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent("汽機車事故小幫手", "事故小幫手_拍照_擦撞部位", "AccidentAsst_Photo_3");
				photoAction = 2;
				photoIndex = 3;
				showPhotoOptions("camera3.jpg");
			}
		});
		
		
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trackEvent("汽機車事故小幫手", "事故小幫手_拍照_上傳範例產險", "AccidentAsst_Photo_Send");
				// An empty status means the case has no location report yet; an unknown value is
				// shown as the toast text.
				if("".equals(customerStatus))
				{
					Toast.makeText(capture_uploadInspics_Activity.this,"請您先執行定位通報，才可以上傳照片！！", Toast.LENGTH_LONG).show();
				}
				else if("NO".equals(customerStatus))
				{
					Toast.makeText(capture_uploadInspics_Activity.this,"您不是範例產險客戶，無法上傳！！", Toast.LENGTH_LONG).show();
				}
				else if(customerStatus.equals("YES"))
				{
				if(PhoneUtil.isNetworkAvailable(capture_uploadInspics_Activity.this)){
					// preparePhotos shows its own toast when a photo is missing, so an early
					// return needs no further message.
					if (preparePhotos(folderPath)==false) return;
					if (photoCount!=0){
						startUpload(fileName);
					}else {Toast.makeText(capture_uploadInspics_Activity.this,"您目前沒有拍任何照片，無法上傳範例產險", Toast.LENGTH_SHORT).show();}
				
				}else{
					Toast.makeText(capture_uploadInspics_Activity.this,"目前無網路連線，無法送出通報資料", Toast.LENGTH_SHORT).show();	
				}
			   }
				else
				{
					Toast.makeText(capture_uploadInspics_Activity.this,customerStatus, Toast.LENGTH_LONG).show();
				}
			}
		});
		
	}
	
	 @Override
     public String getScreenName() {
         return null;
     }


}
