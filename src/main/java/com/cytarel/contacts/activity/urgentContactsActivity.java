/*
 * Shows an emergency contact screen with two fixed hotline buttons and six text fields, four of
 * which can be dialed from their own buttons. onCreate picks read-only or edit mode from the
 * "isEditable" intent extra. It forces edit mode when no "contacts" file exists in the app's files
 * directory. Saved values are read from and written to that file as a JSON map keyed by field id
 * name. Modes are never toggled in place: the second title button starts a fresh instance of this
 * activity with the opposite extra and finishes the current one.
 */
package com.cytarel.contacts.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.common.activity.FunctionList;
import com.cytarel.main.R;
import com.cytarel.utils.AppFileStore;
import com.cytarel.utils.PhoneUtil;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class urgentContactsActivity extends BaseDetailActivity {
	/**
	 * Set to this activity at the start of onCreate; trackEvent, dialing and the file path all use
	 * it, so the listeners only work once onCreate has run.
	 */
	private Context context;
	/**
	 * Mode of this instance only, read once from the intent in onCreate and possibly overridden
	 * when nothing has been saved yet.
	 */
	private Boolean editable = false;
	/**
	 * Rebuilt from the six fields on each save; it only carries the values handed to the file
	 * writer.
	 */
	private HashMap<String, String> contacts;

	@Override
	public String getScreenName() {
		return null;
	}

	/**
	 * Sends the event only when EasyTracker.getInstance(context) returns non-null; otherwise the call does nothing.
	 */
	public void trackEvent(String category, String action, String label) {
		Tracker t = EasyTracker.getInstance(context);
		if (t != null) {
			t.send(MapBuilder.createEvent(category, action, label, null).build());
		}
	}

	/**
	 * Back starts the function list as a new activity instead of popping the stack, and finishing
	 * keeps this screen from staying behind it.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(this, FunctionList.class);
		startActivity(intent);
		this.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		// Defaults to read-only when the extra is absent; the missing-file branch below may still
		// switch it to edit mode.
		editable = getIntent().getBooleanExtra("isEditable", false);

		setContentView(R.layout.urgent_contacts);
		setTitle("緊急通訊錄");
		setButtonAction(getString(R.string.back_home), new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				trackEvent("緊急通訊錄", "緊急通訊錄_回主頁", "UrgentContacts_Back");
				openActivity(FunctionList.class);

				finish();
			}
		});

		Button btn_free = (Button) findViewById(R.id.btn_free);
		Button btn_help = (Button) findViewById(R.id.btn_help);
		Button btn_contact1_1 = (Button) findViewById(R.id.btn_contact1_1);
		Button btn_contact1_2 = (Button) findViewById(R.id.btn_contact1_2);
		Button btn_contact2_1 = (Button) findViewById(R.id.btn_contact2_1);
		Button btn_contact2_2 = (Button) findViewById(R.id.btn_contact2_2);

		final EditText contact1 = (EditText) findViewById(R.id.text_contact1);
		final EditText contact2 = (EditText) findViewById(R.id.text_contact2);
		final EditText contact1_1 = (EditText) findViewById(R.id.text_contact1_1);
		final EditText contact1_2 = (EditText) findViewById(R.id.text_contact1_2);
		final EditText contact2_1 = (EditText) findViewById(R.id.text_contact2_1);
		final EditText contact2_2 = (EditText) findViewById(R.id.text_contact2_2);

		// The save handler builds the same path, so loading and saving always use one file.
		File file = new File(context.getFilesDir(), "contacts");

		if (file.exists()) {
			try {
				// The six keys read here must match the keys the save handler writes; renaming a
				// key on only one side breaks the load.
				Map savedContacts = AppFileStore.readJsonFile(file);
				contact1.setText(savedContacts.get("text_contact1").toString());
				contact2.setText(savedContacts.get("text_contact2").toString());
				contact1_1.setText(savedContacts.get("text_contact1_1").toString());
				contact1_2.setText(savedContacts.get("text_contact1_2").toString());
				contact2_1.setText(savedContacts.get("text_contact2_1").toString());
				contact2_2.setText(savedContacts.get("text_contact2_2").toString());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			// nothing saved yet: open the form for editing
			editable = true;
		}

		btn_free.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The hotline buttons dial fixed numbers and do not depend on any text field.
					trackEvent("緊急通訊錄", "緊急通訊錄_撥打000456", "UrgentContacts_Callout599");
					PhoneUtil.dialPhone(context, "0800000456");
				} catch (Exception e) {
					Log.d(className, e.getMessage());
				}
			}
		});

		btn_help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					trackEvent("緊急通訊錄", "緊急通訊錄_撥打000123", "UrgentContacts_Callout345");
					PhoneUtil.dialPhone(context, "0800000123");
				} catch (Exception e) {
					Log.d(className, e.getMessage());
				}
			}
		});

		btn_contact1_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Dials whatever text the field holds at click time, including unsaved edits
					// in edit mode; any exception from the dial call is only logged under
					// className.
					PhoneUtil.dialPhone(context, contact1_1.getText().toString());
				} catch (Exception e) {
					Log.d(className, e.getMessage());
				}
			}
		});

		btn_contact1_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					PhoneUtil.dialPhone(context, contact1_2.getText().toString());
				} catch (Exception e) {
					Log.d(className, e.getMessage());
				}
			}
		});

		btn_contact2_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					PhoneUtil.dialPhone(context, contact2_1.getText().toString());
				} catch (Exception e) {
					Log.d(className, e.getMessage());
				}
			}
		});

		btn_contact2_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					PhoneUtil.dialPhone(context, contact2_2.getText().toString());
				} catch (Exception e) {
					Log.d(className, e.getMessage());
				}
			}
		});

		// Read-only mode disables all six fields and removes their focus so no keyboard opens,
		// while the dial buttons stay active.
		if (!editable) {
			contact1.setEnabled(false);
			contact2.setEnabled(false);
			contact1_1.setEnabled(false);
			contact1_2.setEnabled(false);
			contact2_1.setEnabled(false);
			contact2_2.setEnabled(false);

			contact1.setFocusable(false);
			contact2.setFocusable(false);
			contact1_1.setFocusable(false);
			contact1_2.setFocusable(false);
			contact2_1.setFocusable(false);
			contact2_2.setFocusable(false);

			setSecondButtonAction("編輯", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					trackEvent("緊急通訊錄", "緊急通訊錄_編輯/完成", "UrgentContacts_Edit");

					// reopen this screen in edit mode
					Intent intent = new Intent();
					intent.putExtra("isEditable", true);
					intent.setClass(urgentContactsActivity.this, urgentContactsActivity.class);
					startActivity(intent);

					// Finishing right after the start leaves only the new instance, whose onCreate
					// reloads the saved file into the fields.
					urgentContactsActivity.this.finish();
				}
			});
		} else {
			// Edit mode re-enables the fields but makes no focusability call.
			contact1.setEnabled(true);
			contact2.setEnabled(true);
			contact1_1.setEnabled(true);
			contact1_2.setEnabled(true);
			contact2_1.setEnabled(true);
			contact2_2.setEnabled(true);

			setSecondButtonAction("儲存", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					trackEvent("緊急通訊錄", "緊急通訊錄_編輯/完成", "UrgentContacts_Edit");

					contacts = new HashMap<String, String>();
					File file = new File(context.getFilesDir(), "contacts");
					// Keys mirror the EditText id names and the keys read on load.
					contacts.put("text_contact1", contact1.getText().toString());
					contacts.put("text_contact2", contact2.getText().toString());
					contacts.put("text_contact1_1", contact1_1.getText().toString());
					contacts.put("text_contact1_2", contact1_2.getText().toString());
					contacts.put("text_contact2_1", contact2_1.getText().toString());
					contacts.put("text_contact2_2", contact2_2.getText().toString());

					try {
						// The toast appears only after a successful write; JSON and number format
						// errors are printed and the toast is skipped.
						AppFileStore.writeJsonFile(contacts, file);
						Toast.makeText(context, "儲存成功", Toast.LENGTH_SHORT).show();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// reopen this screen in read-only mode
					Intent intent = new Intent();
					// The switch back to read-only happens even when the write failed, so the
					// reopened screen then shows whatever the file held before.
					intent.putExtra("isEditable", false);
					intent.setClass(urgentContactsActivity.this, urgentContactsActivity.class);
					startActivity(intent);

					urgentContactsActivity.this.finish();
				}
			});
		}
	}
}
