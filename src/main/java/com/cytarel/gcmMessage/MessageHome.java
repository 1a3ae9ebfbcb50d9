/*
 * Member hub screen with links to the message list page and channel settings, a login/logout
 * toggle, and a badge with the unread count. Each time it resumes it starts a phone-state
 * permission request. Once that is granted, it binds any user id from the extras to push
 * registration, then loads the message list, whose callback sets the badge. Logged-in means a
 * non-empty token string is stored in shared preferences, and logging out removes it. Push
 * registration goes through GcmTool, guarded by a static flag so a request already in progress is
 * not started again.
 */
package com.cytarel.gcmMessage;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.login.LoginActivity;
import com.cytarel.main.R;
import com.cytarel.utils.LoginStatus;
import com.cytarel.utils.ServiceUrls;

import java.util.ArrayList;

import app.permission.UIComponentPermissionRequest;
import tw.renrelin.gcmmodule.gson.model.MessageInfo;
import tw.renrelin.gcmmodule.gson.model.MessageListResponse;
import tw.renrelin.gcmmodule.gson.model.ReturnCodeResponse;
import tw.renrelin.gcmmodule.msg.MessageListCallback;
import tw.renrelin.gcmmodule.msg.MessageManager;
import tw.renrelin.gcmmodule.gcm.GcmTool;
import tw.renrelin.gcmmodule.gcm.ResultCode;
import tw.renrelin.gcmmodule.gcm.ResultListener;

public class MessageHome extends BaseDetailActivity implements MessageListCallback {
	private Context              context;
    private TextView             loginButton;
	private RelativeLayout       msgCenterLayout;
	private RelativeLayout		 channelsLayout;
    private TextView             badgeView;           // unread message count.
    private SharedPreferences    prefs;
    /**
     * Static, so it is shared by every instance of this screen; set when a registration starts and
     * cleared in its result callback.
     */
    private static boolean       registering = false; // is upload device info now?
	private UIComponentPermissionRequest permissionRequest;
	private String               userId;              // login user id.

	/**
	 * One listener serves the three clickable views, told apart by view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent;
			if (v.getId() == R.id.rl_msg_center) {
				intent = new Intent(); // centre
				intent.setClass(context, MessageMainPage.class);
				startActivity(intent);
			} else if (v.getId() == R.id.rl_msg_channels) {
				// channels
				intent = new Intent();
				intent.setClass(context, MessageSettings.class);
				startActivity(intent);
			} else if (v.getId() == R.id.tv_login) {
                // Logging out only removes the stored token. Logging in opens LoginActivity with
                // type 4, and the button text changes later, when onResume runs updateLoginButton
                // on return.
                if (isLoggedIn()) {
                    prefs.edit().remove(getString(R.string.login_SP_login_token_name)).commit();
                    Toast.makeText(context, getResources().getString(R.string.logout), Toast.LENGTH_SHORT).show();
                } else {
                    Intent startIntent = new Intent(MessageHome.this, LoginActivity.class);
					startIntent.putExtra("type", 4);
                    startActivity(startIntent);
                }
                // For logout this shows the new state at once.
                updateLoginButton();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		setContentView(R.layout.gcm_message_center);

		// set up permission request; messages load and user id binds once it is granted.
        requestPermissions();

		setTitle("會員專屬");

		setButtonAction("返回", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		setSecondButtonHidden(true);

        prefs = getPreferences(MODE_PRIVATE);

        // This named preferences file is the one isLoggedIn reads the token from.
        prefs = getSharedPreferences("cathayins_b2c_Preference", Activity.MODE_PRIVATE);

		bindViews();
	}

	// find views and set event handler.
	private void bindViews() {
		msgCenterLayout = (RelativeLayout) findViewById(R.id.rl_msg_center);
		msgCenterLayout.setOnClickListener(this.clickListener);

		channelsLayout = (RelativeLayout) findViewById(R.id.rl_msg_channels);
		channelsLayout.setOnClickListener(this.clickListener);

		loginButton = (TextView) findViewById(R.id.tv_login);
		loginButton.setOnClickListener(this.clickListener);

        badgeView = (TextView) findViewById(R.id.iv_center_badge);
	}

	@Override
	public String getScreenName() {
		return null;
	}

	// update login button text and style.
    private void updateLoginButton() {
		// Still null if called before bindViews has run.
		if (loginButton != null) {
			if (isLoggedIn()) {
				loginButton.setText("按此登出");
				loginButton.setBackground(getResources().getDrawable(R.drawable.btn_center_white));
				loginButton.setTextColor(getResources().getColor(R.color.black));
			} else {
				loginButton.setText("按此登入");
				loginButton.setBackground(this.getResources().getDrawable(R.drawable.login_selector));
				loginButton.setTextColor(getResources().getColor(R.color.white));
			}
		}
    }

    // register push, re-bind push to another user.
    private void resetAndRegister() {
        // reset uploading flag (to signal register method that we want a new register request)
        registering = false;
        // start registration
        registerPush();
    }

    // push registration.
    private void registerPush() {
	    // Registration starts only when GcmTool reports no successful upload yet and no request is
	    // already in flight; otherwise the call does nothing.
	    if (!GcmTool.getInstance().isUploadSuccess() && !registering) {
		    registering = true;
		    Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.notification_unread);
		    // The notification icon is decoded from resources and handed to GcmTool before
		    // register is called.
		    GcmTool.getInstance().saveNotificationIcon(this, iconBitmap);

		    // set sound path.
		    GcmTool.getInstance().setSoundPath(this, getExternalCacheDir().getAbsolutePath());

		    GcmTool.getInstance().register(this, ServiceUrls.getAppNumber(), ServiceUrls.getAccessKey(), ServiceUrls.getSecretKey(),
                MessageHome.class, MessageHome.class, new ResultListener() {
				    @Override
                    public void onResult(ResultCode resultCode, String deviceToken, ReturnCodeResponse response) {
                        // Cleared whatever the result code, so a later call can try again if the
                        // upload did not succeed.
                        registering = false;
					    // set login status.
					    LoginStatus.getInstance().setLoginStatus(context, true);
				    }
			    }
		    );
	    }
    }

    // return login status.
    private boolean isLoggedIn() {
        // access member variable, in case prefs is NULL.
        if (prefs == null) {
            // Falls back to the same named preferences file as onCreate, so the check still works
            // if prefs was not set yet.
            prefs = getPreferences(MODE_PRIVATE);
            prefs = getSharedPreferences("cathayins_b2c_Preference", Activity.MODE_PRIVATE);
        }
        // An absent token reads as "", so missing and empty both count as logged out.
        return !(prefs.getString(getString(R.string.login_SP_login_token_name), "").equals(""));
    }

	// request for permissions.
	private void requestPermissions() {
		final ArrayList<String> permissions = new ArrayList<String>();
		permissions.add(Manifest.permission.READ_PHONE_STATE);

		UIComponentPermissionRequest.UIComponentCallback callback = new UIComponentPermissionRequest.UIComponentCallback() {
			@Override
			public void onCanceled(UIComponentPermissionRequest request) {
				showPermissionDenied();
			}

			@Override
			public void onResult(UIComponentPermissionRequest request, ArrayList<String> permissionGranted, ArrayList<String> permissionDenied) {
				// Handle result
				android.support.v4.util.ArraySet<String> requested = new android.support.v4.util.ArraySet<String>(permissions);
				android.support.v4.util.ArraySet<String> approved = new android.support.v4.util.ArraySet<String>(permissionGranted);
				// Set equality means this branch runs only when READ_PHONE_STATE is in the granted
				// list.
				if (requested.equals(approved)) {
					Bundle bundle = getIntent().getExtras();
					boolean isBind = false;             // true: we need to bind user id now.
					if (bundle != null) {
						// isBind is true only when the user_id extra is present and not empty.
						// With user_id "abc" it is set on GcmTool and registration is reset; with
						// no extra the list still loads.
						isBind = (bundle.getString("user_id") != null) & !"".equals(bundle.getString("user_id"));

						if(isBind) {
							userId = bundle.getString("user_id");

							// set user id to message util.
							GcmTool.getInstance().setUserId(context, userId);

							// re-register push.
							resetAndRegister();
						}
					}

					// load personal message list.
					MessageManager.getInstance().loadMessages(context, MessageHome.this);
				} else {
					showPermissionDenied();
				}
			}

			@Override
			public void onRationaleNeeded(UIComponentPermissionRequest request, String[] permissions) {

			}
		};

		// Kept in a field so onResume can start it and onRequestPermissionsResult can hand it the
		// system's answer.
		permissionRequest = new UIComponentPermissionRequest(this, false, callback);

		// Add permissions for request
		for(String p : permissions) {
			permissionRequest.addPermission(p);
		}
	}

	/**
	 * Each resume restarts the permission request, so the message list and badge reload on every
	 * return to the screen. Any user_id extra is bound again, and the login button is refreshed
	 * afterwards.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Request permissions
		permissionRequest.startRequest(0x0);
        updateLoginButton();
	}

	// Toast user that permission denied and then finish this activity.
	private void showPermissionDenied() {
		Toast.makeText(this, "因您拒絕授予本功能必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch(requestCode) {
			case 0x0: {
				// Unlike the other screens' requests, this handleResult takes no request code;
				// code 0x0 matches the startRequest call in onResume.
				permissionRequest.handleResult(permissions, grantResults);
				break;
			}
			default: {
				break;
			}
		}
	}

	@Override
	public void onResult(ResultCode resultCode, MessageListResponse messageListResponse) {
        // A null response or a null list leaves the badge as it was.
        if ((messageListResponse != null) && (messageListResponse.results != null)) {
            int unreadCount = 0;

            // calculate unread message count.
            for(final MessageInfo info : messageListResponse.results) {
                // A null or blank readDateTime counts as unread.
                if ((info.readDateTime == null) || "".equals(info.readDateTime.trim())) {
                    ++unreadCount;
                }
            }

            // set badge count.
            badgeView.setVisibility(View.VISIBLE);
            // Counts from 1 to 99 show the number padded with a space on each side, so 7 becomes "
            // 7 ". A count of 150 shows "99+", and 0 hides the badge while keeping its space in
            // the layout.
            if ((unreadCount > 0) && (unreadCount <= 99)) {
                badgeView.setText(" " + unreadCount + " ");
            } else if (unreadCount > 99) {
                badgeView.setText("99+");
            } else {
                badgeView.setVisibility(View.INVISIBLE);
            }
        }
	}
}
