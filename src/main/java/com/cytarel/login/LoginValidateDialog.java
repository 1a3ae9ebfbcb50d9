/*
 * Shows a full-screen light dialog with the login validation layout, which the back key cannot
 * dismiss.
 */
package com.cytarel.login;

import android.app.Dialog;
import android.content.Context;

import com.cytarel.main.R;

public class LoginValidateDialog extends Dialog {	
    public LoginValidateDialog(Context context) {
		super(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
		setContentView(R.layout.dialog_login_validate);
		setCancelable(false);

    }	
}
