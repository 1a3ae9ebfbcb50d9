/*
 * Captures a finger-drawn signature and saves it as a JPEG for the claim application.
 * SignatureView stores touch positions in the activity's points list and draws lines between
 * nearby points. The clean button empties that list, and the complete button requires it to be
 * non-empty before calling submitSignature. submitSignature asks for storage read and write
 * access. Once both are granted, it snapshots the signature container and writes it into a folder
 * named from CompensationNewApplyThree.applicationData. It then shrinks the file and returns its
 * path under result code 201. Permission results reach the requester through
 * onRequestPermissionsResult with request code 0.
 */
package com.cytarel.compensation.application;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.util.ArraySet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.permission.FeaturePermissionRequest;
import com.cytarel.InsPicsFileMgr.BitmapUtils;
import com.cytarel.common.BaseDetailActivity;
import com.cytarel.main.R;
import com.cytarel.utils.ImageFileNames;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CompensationApplySignature extends BaseDetailActivity implements View.OnClickListener {
	private static final String TAG = CompensationApplySignature.class.getName();

	private Button completeButton, cleanButton, cancelButton;
	private LinearLayout signatureContainer;
	/**
	 * Shared by onClick and SignatureView: touch samples are appended here, and every redraw walks
	 * the whole list.
	 */
	private List<PointF> points = new ArrayList<PointF>();
	private SignatureView signatureView;
	private Context context;
	private final int resultCode = 201;  //return signature result code

	private FeaturePermissionRequest permissionRequester;

	private void bindViews() {
		this.signatureContainer = (LinearLayout) findViewById(R.id.llySignature);
		this.completeButton = (Button) findViewById(R.id.btnSignatureCompleted);
		this.cleanButton = (Button) findViewById(R.id.btnSignatureClean);
		this.cancelButton = (Button) findViewById(R.id.btnSignatureCancel);
	}

	private void bindListeners() {
		this.completeButton.setOnClickListener(this);
		this.cleanButton.setOnClickListener(this);
		this.cancelButton.setOnClickListener(this);
		this.signatureView = new SignatureView(this);
		// The drawing view is created in code and placed inside llySignature, so a snapshot of
		// that container includes the strokes.
		this.signatureContainer.addView(signatureView);
	}

	private void submitSignature() {
		// The requester and its callback are built once and reused; later taps only restart the
		// request with code 0.
		if (permissionRequester == null) {
			final ArrayList<String> permissions = new ArrayList<String>();

			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

			permissionRequester = new FeaturePermissionRequest(this, false,
					new FeaturePermissionRequest.FeatureCallback() {

						@Override
						public void onResult(FeaturePermissionRequest request, int code, ArrayList<String> grantedPermissions,
								ArrayList<String> deniedPermissions) {
							// Compared as sets, so order does not matter; saving runs only when
							// the granted set equals the two storage permissions.
							if (new ArraySet<String>(permissions).equals(new ArraySet<String>(grantedPermissions))) {
								trackEvent("理賠申請",
										"理賠申請頁面12_理賠申請(3/3)_簽名頁_送出(儲存)按鈕",
										"ClaimsInform_ApplyForm_Sign_Submit");
								//儲存簽名圖檔
								View signatureLayout = findViewById(R.id.llySignature);
								FileOutputStream fos=null;
								// Built from the external storage root, the apply_folder string,
								// the application's folder name, and a file name that
								// ImageFileNames makes from 5 and the car number.
								String path = Environment.getExternalStorageDirectory().getPath() +  getString(R.string.apply_folder) + "/"
														+  CompensationNewApplyThree.applicationData.getFolderName() + "/"
														+ ImageFileNames.buildImageFileName(5, CompensationNewApplyThree.applicationData.getCarNo());
								try {
									// The drawing cache must be on for getDrawingCache to return a
									// bitmap of the container; the finally block turns it off
									// whether or not the write succeeds.
									signatureLayout.setDrawingCacheEnabled(true);
									Bitmap signatureBitmap = signatureLayout.getDrawingCache();
									File imageFile = new File(path);
									if (!imageFile.exists()) {
										imageFile.createNewFile();
									}
									fos=new FileOutputStream(imageFile);
									// Saved at JPEG quality 100, and shrinkImageFile is then run
									// on the saved file.
									signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
									fos.close();
									signatureLayout.invalidate();
									BitmapUtils.shrinkImageFile(path);
								} catch (Exception e) {
									e.printStackTrace();
									// A half-written file would pass for a signature, so it goes and
									// the screen stays open for another try.
									new File(path).delete();
									Toast.makeText(CompensationApplySignature.this, "簽名儲存失敗!!!", Toast.LENGTH_SHORT).show();
									return;
								} finally {
									signatureLayout.setDrawingCacheEnabled(false);
								}

								// Reached only when the write succeeded; the caller receives the
								// path under code 201.
								Bundle result = new Bundle();
								result.putString("path", path);
								setResult(resultCode, new Intent().putExtras(result));// 告訴A頁面，B頁面的資料回傳了
								finish();
							} else {
								Toast.makeText(
										CompensationApplySignature.this,
										"因您拒絕授予必需取得之權限，故無法使用本功能。",
										Toast.LENGTH_LONG).show();
							}
						}

						@Override
						public void onRationaleNeeded(FeaturePermissionRequest request, int code, String[] deniedPermissions) {
						}

						@Override
						public void onCanceled(FeaturePermissionRequest request, int code) {
							Log.w(TAG, "Get External Storage Directory Request feature permissions request is canceled by user!");
							Toast.makeText(
									CompensationApplySignature.this,
									"因您拒絕授予必需取得之權限，故無法使用本功能。",
									Toast.LENGTH_LONG).show();
						}

					});

			for (String permission : permissions) {
				permissionRequester.addPermission(permission);
			}
		}

		permissionRequester.startRequest(0);
	}

	@Override
	public String getScreenName() {
		return null;
	}

	/**
	 * GA追蹤
	 */
	public void trackEvent(String category, String action, String label) {
		final Tracker tracker = EasyTracker.getInstance(context);
		if(tracker != null)
			tracker.send(MapBuilder.createEvent(category, action, label, null).build());
	}

	@Override
	public void onClick(View v) {
		if (v == this.cleanButton) {
			this.points.clear();
			this.signatureView.invalidate();
		} else if (v == this.completeButton) {
			// A cleared or untouched pad has no points, so a blank signature is refused before any
			// permission request.
			if (this.points.size() > 0) {
				submitSignature();
			} else {
				Toast.makeText(this, "簽名不可為空白!!!", Toast.LENGTH_SHORT).show();
			}
		} else if (v == this.cancelButton) {
			this.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.compensationapply_sign);

		setTitle("理賠申請書簽名");

		setButtonAction(getString(R.string.go_back), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CompensationApplySignature.this.finish();
			}
		});

		setSecondButtonHidden(true);
		this.bindViews();
		this.bindListeners();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case 0:
			// Only request code 0, the code startRequest uses, is passed on to the requester.
			permissionRequester.handleResult(requestCode, permissions, grantResults);
		}
	}

	class SignatureView extends View {
		/**
		 * Black stroke, 7 px wide, used for every segment.
		 */
		Paint paint = new Paint();

		public SignatureView(Context context) {
			super(context);
			this.paint.setColor(Color.BLACK);
			this.paint.setStyle(Paint.Style.STROKE);
			this.paint.setStrokeWidth(7);
		}

		@Override
		public void onDraw(Canvas canvas) {
			// Joins each point to the one before it. A jump of 50 px or more on either axis leaves
			// a gap, so starting a new stroke elsewhere draws no connecting line; for example,
			// (10,10) to (40,70) is skipped because y changes by 60.
			for (int i = 1; i < points.size(); i++) {
				PointF lastPoint = points.get(i - 1);
				PointF newPoint = points.get(i);
				if (Math.abs(lastPoint.x - newPoint.x) < 50 && Math.abs(lastPoint.y - newPoint.y) < 50)
					canvas.drawLine(lastPoint.x, lastPoint.y, newPoint.x, newPoint.y, this.paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Stores the event's batched historical samples, not its current x and y. Returning
			// true for every event keeps the view receiving the rest of the gesture after the
			// first touch.
			for (int h = 0; h < event.getHistorySize(); h++) {
				PointF pointF = new PointF(event.getHistoricalX(h), event.getHistoricalY(h));
				points.add(pointF);
			}
			this.invalidate();
			return true;
		}
	}
}
