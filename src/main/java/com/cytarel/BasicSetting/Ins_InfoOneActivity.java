/*
 * Lists saved records kept as entries of a named shared preferences file, where each key joins
 * three parts with underscores and the value is a result string. The user can either open a
 * record's details or delete it. The mode comes from the boolean extra "isDelable": onCreate reads
 * it, initViews opens the preferences, and loadRecords sets the toolbar buttons, builds and sorts
 * the rows and hands them to showRecordList. Switching modes, confirming a deletion and cancelling
 * one each restart this activity with the extra set and finish the current instance, so the list
 * is rebuilt from the stored entries.
 */
package com.cytarel.BasicSetting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytarel.PolicyQuery.PolicyQueryTwoActivity;
import com.cytarel.common.BaseDetailActivity;
import com.cytarel.common.widget.RadiusCornerListView;
import com.cytarel.common.widget.StripedAdapter;
import com.cytarel.main.R;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//儲存紀錄

public class Ins_InfoOneActivity extends BaseDetailActivity {

	private LinearLayout listLayout;
	private StripedAdapter adapter;
	/**
	 * Parallel arrays: fromFields[i] is the record key shown in the view whose id is toViews[i];
	 * both are filled in loadRecords before showRecordList runs.
	 */
	private String fromFields[]; 
	private int[] toViews;
	private TextView emptyView;

	private List<Map<String,String>> records;
	
	private SharedPreferences preferences;
	private Context context;
	/**
	 * True in delete mode, false in the default open-details mode.
	 */
	private boolean deletable;

	/**
	 * The row layout depends on the mode; a new list view is created and appended to listLayout on
	 * every call, and loadRecords calls this once per activity instance.
	 */
	private void showRecordList(final List<? extends Map<String, ?>> list){
        if (deletable) {
            adapter = new StripedAdapter(this, list,
                    R.layout.ins_info1_item_delete, fromFields, toViews);
        }
        else {
            adapter = new StripedAdapter(this, list,
                    R.layout.ins_info1_item_edit, fromFields, toViews);
        }
		final RadiusCornerListView listView = new RadiusCornerListView(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // All four keys are read on every tap; loadRecords puts all four into each record
                // it builds.
                final String insId = list.get(position).get("rInsID").toString();
				final String carTablet = list.get(position).get("rCarTablet").toString();
				final String deadline = list.get(position).get("rInsDeadline").toString();
				String finalResult = list.get(position).get("rFinalResult").toString();
                if (deletable) {
                    //call the confirmation dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("貼心提醒").setMessage("您確定要將: " + carTablet + " 該筆資料刪除嗎?")
                            .setPositiveButton("確定刪除", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int i) {

                                    SharedPreferences.Editor edit = preferences.edit();
                                    // Rebuilds the stored key from its three parts, so a record
                                    // parsed from "K1_P2_D3" removes the entry "K1_P2_D3".
                                    edit.remove(insId + "_" + carTablet + "_" + deadline);
                                    edit.commit();
                                    // reload this list
                                    Intent intent = new Intent();
                                    // After a deletion the screen restarts in open-details mode,
                                    // so the removed entry no longer appears in the rebuilt list.
                                    intent.putExtra("isDelable", false);
                                    intent.setClass(context, Ins_InfoOneActivity.class);
                                    startActivity(intent);
                                    finish();
                                    Toast.makeText(context, "刪除成功", Toast.LENGTH_SHORT).show();
                                }

                            })
                            .setNegativeButton("取消刪除", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // reload this list
                                    dialog.cancel();
                                    // Cancelling also leaves delete mode by restarting in
                                    // open-details mode.
                                    Intent intent = new Intent();
                                    intent.putExtra("isDelable", false);
                                    intent.setClass(context, Ins_InfoOneActivity.class);
                                    startActivity(intent);
                                    finish();

                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else {
                    //進入保單查詢
			    	// record an action when go to query page.
					sendTrackEvent("資料設定", "保單資料明細", "PolicyData_View");
					openPolicyQuery(insId, carTablet, finalResult);
                }
			}
		});

		listLayout.addView(listView);
	}
	
	private void initViews() {
		preferences= this.getPreferences(MODE_PRIVATE);
		preferences= this.getSharedPreferences("cathayins_save_ins_Preference", MODE_PRIVATE);
		records = new ArrayList<Map<String,String>>();

		listLayout = (LinearLayout)findViewById(R.id.main_layout);
		emptyView = (TextView) findViewById(R.id.tv_no_data);
	}
	
	/**
	 * Passes the record's id, plate and result to PolicyQueryTwoActivity with a blank name,
	 * IsQueryPerson true and IsCanSave false; any exception while launching is printed and not
	 * rethrown.
	 */
	private void openPolicyQuery(final String insId, final String carTablet, final String finalResult) {
		try {
			Intent mIntent = new Intent();
			Bundle mBundle = new Bundle();
			mBundle.putString("rInsName", "");
			mBundle.putString("rCarTablet", carTablet);
			mBundle.putString("final_result", finalResult);
			mBundle.putBoolean("IsQueryPerson", true);
			mBundle.putBoolean("IsCanSave", false);
			mBundle.putString("rInsID", insId);
							
			mIntent.putExtras(mBundle);
			mIntent.setClass(this,PolicyQueryTwoActivity.class);
			startActivity(mIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.listlayout);
		setTitle("保單資料列表");
		// A missing extra means open-details mode.
		deletable = this.getIntent().getBooleanExtra("isDelable", false);
		initViews();
		loadRecords();
		// record action when enter this page.
		sendTrackEvent("資料設定", "保單資料列表", "PolicyData_List");
	}
	
	private void loadRecords() {
		listLayout.setPadding(10,10,10,10);
		setButtonAction(getString(R.string.go_back),new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent mIntent = new Intent();
				mIntent.setClass(Ins_InfoOneActivity.this, BasicSettingActivity.class);
				startActivity(mIntent);
				finish();
			}
		});

        // In delete mode the second button ends editing, otherwise it enters delete mode; both
        // restart this activity with the opposite flag.
        if (deletable) {
			setSecondButtonAction(getString(R.string.go_complete), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.putExtra("isDelable", false);
					intent.setClass(context, Ins_InfoOneActivity.class);
					startActivity(intent);
					finish();
				}
			});
		}
		else {
			setSecondButtonAction(getString(R.string.go_edit), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.putExtra("isDelable", true);
					intent.setClass(context, Ins_InfoOneActivity.class);
					startActivity(intent);
					finish();
				}
			});
		}
		
		// Each preference entry becomes one record, except entries whose value is an empty string,
		// which are skipped.
		for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
			
			//檢查所讀取資料
			if (!entry.getValue().toString().isEmpty()) {
				Map<String,String> record = new HashMap<String, String>();
				// Keys must hold at least three underscore-separated parts: "K1_P2_D3" gives id
				// K1, plate P2 and deadline D3, and any further parts are ignored.
				String keyParts[] = entry.getKey().split("_");
				record.put("rInsID", keyParts[0]);
				record.put("rCarTablet", keyParts[1]);
				record.put("rInsDeadline", keyParts[2]);
				record.put("rFinalResult", entry.getValue().toString());
				records.add(record);
			}
		}
		
		//排序功能
		Comparator<Map<String,?>> comparator = 
		new Comparator<Map<String,?>>() {
		    @Override
		    public int compare(Map<String, ?> object1, Map<String, ?> object2) {
		    	String value1 = (String) (object1.get("rInsDeadline"));
		    	String value2 = (String) (object2.get("rInsDeadline"));
		        // Plain string comparison, so deadlines sort by character order rather than
		        // numeric value; for example, "9" sorts after "10".
		        return (value1.compareTo(value2));
		    }
		};

		Collections.sort(records,comparator);

		fromFields = new String[] {"rCarTablet", "rInsDeadline"};

		toViews = new int[] {R.id.text_car_number, R.id.text_ins_deadline};
		
		// With no records the empty-state text is shown and no list view is added.
		if (records.size() >0) {
			emptyView.setVisibility(View.GONE);
			showRecordList(records);
		}else {
			emptyView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public String getScreenName() {
		return null;
	}

	/**
	 * Builds an event map with no numeric value and sends it; when no tracker instance is
	 * available nothing is logged.
	 */
	public void sendTrackEvent(String category, String action, String label) {
		Tracker tracker = EasyTracker.getInstance(context);
		if(tracker != null) {
			Map<String, String> params = MapBuilder.createEvent(
					category, action, label, null).build();
			tracker.send(params);
		}
	}
	
	@Override
	public void onBackPressed() {
		Intent mIntent = new Intent();
		mIntent.setClass(this,BasicSettingActivity.class);
		startActivity(mIntent);
		this.finish();         
	}

}
