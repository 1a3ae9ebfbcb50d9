/*
 * Disclaimer screen: the user agrees or disagrees, and a checkbox decides whether the agreement is
 * remembered. Agreeing opens FunctionList and closes this screen, first writing an empty marker
 * file in app storage when the box is ticked. Disagreeing just closes the screen.
 */
package com.cytarel.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.main.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class AgreementActivity extends BaseDetailActivity{
	
	private Context context;
	private final String tag = "AgreementActivity";
	/**
	 * Mirrors the checkbox and stays false until the user ticks it.
	 */
	private boolean agreed = false;
	
	@Override
	public String loadContent() {
		return null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
				this.setContentView(R.layout.agreement);
				// Both title-bar buttons are hidden, and the screen's own agree and disagree
				// buttons take their place.
				setActionButton1Hidden(true);
				setSecondButtonHidden(true);
				
				setTitle("免責聲明");
				
				context = this;
				((Button)findViewById(R.id.btn_agree)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// An empty "agree" file marks that the agreement was saved
						if(agreed){
							// FileWriter creates the file, or empties an existing one, so it ends
							// up present with no content. A write failure is only printed, and
							// navigation still goes ahead.
							File writeFile = new File(context.getFilesDir(), "agree");
							try{
								BufferedWriter writer = new BufferedWriter(new FileWriter(writeFile));
								writer.flush();
								writer.close();
							}catch(IOException e){
								e.printStackTrace();
							}

						}
						AgreementActivity.this.startActivity(new Intent(AgreementActivity.this, FunctionList.class));
						AgreementActivity.this.finish();
						
					}
				});
				
				((Button)findViewById(R.id.btn_disagree)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AgreementActivity.this.finish();
					}
				});
				
				((CheckBox)findViewById(R.id.save_check)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	
						agreed = isChecked;
					}
				});
	}

	
}
