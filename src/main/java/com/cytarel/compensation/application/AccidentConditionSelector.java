/*
 * Lets the user tick accident conditions in a list grouped by FIELD_NO and PRODUCT_CODE, then
 * returns them to the caller. loadConditions uses a list passed in the PARAMS bundle; if none is
 * passed, it loads options from the repository and marks each one unchecked. It gives the adapter
 * a title entry before each new group. A tap flips the Checked flag in the adapter's item maps.
 * The confirm button reads those flags after validateSelection demands at least one own-vehicle,
 * one own-person and one opposite-person choice. The result goes back under code 129, with the
 * comma-joined names and the item list under the key loadConditions reads.
 */
package com.cytarel.compensation.application;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.database.OptionRepository;
import com.cytarel.main.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AccidentConditionSelector extends BaseDetailActivity {

	/**
	 * Built along with the activity. This class indexes items by list position and skips any index
	 * found in titlePositions.
	 */
	private AccidentConditionAdapter adapter = new AccidentConditionAdapter(this);
	private ListView listView;
	private OptionRepository optionRepository;
	private Context context;
	private List<Map> conditions;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.accident_condition_layout);

		setButtonAction("取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AccidentConditionSelector.this.finish();
			}
		});
		setSecondButtonAction("確定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Until the selection passes validation, nothing is returned and the screen stays
				// open.
				if (!validateSelection())
					return;
				String displayResult = "";
				ArrayList<Map> list = new ArrayList<Map>();
				for (int i = 0; i < adapter.items.size(); i++) {
					// Title rows are skipped, so they never appear in the names or in the returned
					// list.
					if (adapter.titlePositions.contains(i))
						continue;
					String checked = adapter.items.get(i).get("Checked").toString();
					if (Boolean.valueOf(checked)) {
						if (displayResult.isEmpty()) {
							displayResult = adapter.items.get(i).get("FIELD_NAME").toString();
						} else {
							displayResult = displayResult + "," + adapter.items.get(i).get("FIELD_NAME").toString();
						}
					}
					// Every option row is returned, ticked or not, so each row's Checked flag goes
					// back with the list.
					list.add(adapter.items.get(i));

				}
				Bundle result = new Bundle();
				result.putString("display_result", displayResult);
				result.putSerializable("arrayConditionList", list);
				setResult(129, new Intent().putExtras(result));
				finish();
			}
		});		
		setTitle("選擇事故樣態");
		initViews();
		// initViews must run first because it creates optionRepository, which loadConditions needs
		// when no list is passed in.
		loadConditions();
		
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}


	private void initViews() {
		context = AccidentConditionSelector.this;
		optionRepository = new OptionRepository(context);
		listView = (ListView) findViewById(R.id.listview);
		listView.setFastScrollEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long itemId) {
				// Taps on title rows are ignored.
				if (adapter.titlePositions.contains(position))
					return;
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_item);
				boolean checkedNow = checkBox.isChecked();
				boolean checkedNew = !checkedNow;
				checkBox.setChecked(checkedNew);
				// The map is updated as well, because validation and the confirm button read its
				// Checked flag, not the checkbox.
				adapter.items.get(position).put("Checked", checkedNew);
			}
		});
	}
	
	private void loadConditions() {
		// A non-empty list passed in is used as it is; only an absent or empty one causes a fresh
		// load with every row unchecked.
		Bundle bundle = getIntent().getBundleExtra("PARAMS");
		if (bundle != null)
			conditions = ((List<Map>) bundle.getSerializable("arrayConditionList"));
		if (conditions == null || conditions.size() == 0) {
			conditions = optionRepository.listHurtConditionOptions();
			
			String lastProductCode = "";
			String lastFieldNo = "";
			for (int i = 0; i < conditions.size(); i++) {
				Map item = conditions.get(i);
				item.put("Checked", false);
				// ID joins FIELD_NO and SEQ_NO with an underscore; for example, FIELD_NO A with
				// SEQ_NO 3 gives A_3.
				item.put("ID", conditions.get(i).get("FIELD_NO") + "_" + conditions.get(i).get("SEQ_NO"));
			
				String fieldNo = conditions.get(i).get("FIELD_NO").toString();
				String productCode = conditions.get(i).get("PRODUCT_CODE").toString();
				// A title is added whenever FIELD_NO or PRODUCT_CODE differs from the previous
				// row. Grouping therefore relies on the row order, and a pair that reappears later
				// starts a second group.
				if (!lastFieldNo.equals(fieldNo) || !lastProductCode.equals(productCode)) {
					// The title gets the group's first option map, and addItem below adds that
					// same map again as an option.
					adapter.addTitleItem(item);
					lastFieldNo = conditions.get(i).get("FIELD_NO").toString();
					lastProductCode = conditions.get(i).get("PRODUCT_CODE").toString();
				}
				adapter.addItem(item);
			}
		} else {
			String lastProductCode = "";
			String lastFieldNo = "";
			for (int i = 0; i < conditions.size(); i++) {
				Map item = conditions.get(i);
				String fieldNo = conditions.get(i).get("FIELD_NO").toString();
				String productCode = conditions.get(i).get("PRODUCT_CODE").toString();
				if (!lastFieldNo.equals(fieldNo) || !lastProductCode.equals(productCode)) {
					adapter.addTitleItem(item);
					lastFieldNo = conditions.get(i).get("FIELD_NO").toString();
					lastProductCode = conditions.get(i).get("PRODUCT_CODE").toString();
				}
				adapter.addItem(item);
			}
		}
		adjustListHeight();
	}
	
	private void adjustListHeight() {
		// Sets the adapter first, then sizes the ListView so that it fits every row without
		// scrolling its own content.
		listView.setAdapter(adapter);
		ListAdapter listAdapter = listView.getAdapter();
		if (listView == null) {
			return;
		}
		// Height is the sum of all row heights plus one divider between each pair; for example,
		// three rows of 100 px with 2 px dividers give 300 + 2·2 = 304.
		int totalHeight = 0;
		int count = listAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED specs, so each row takes its natural size.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}	
	
	/**
	 * 檢查是否有選取足夠的事故樣態
	 * 1.一個我方車輛事故樣態
	 * 2.一個我方人員事故樣態
	 * 3.一個對方人員事故樣態
	 */
	private boolean validateSelection() {
		// Only ticked option rows are counted. A row adds to a counter only on an exact FIELD_NO
		// and PRODUCT_CODE match, and any other pair counts toward none. The checks below run in
		// order, so only the first missing category is shown.
		int selfLoseCount = 0, selfPersonCount = 0, oppoPersonCount = 0;
		for (int i = 0; i < adapter.items.size(); i++) {
			if (adapter.titlePositions.contains(i))
				continue;
			String checked = adapter.items.get(i).get("Checked").toString();
			if (!Boolean.valueOf(checked))
				continue;
			String fieldNo = adapter.items.get(i).get("FIELD_NO").toString();
			String productCode = adapter.items.get(i).get("PRODUCT_CODE").toString();
			
			if (fieldNo.equals("HURT_CONDITON_SELF") && productCode.equals("LOSE"))
				selfLoseCount++;
			else if (fieldNo.equals("HURT_CONDITON_SELF") && productCode.equals("PERSON"))
				selfPersonCount++;
			else if (fieldNo.equals("HURT_CONDITON_OPPOSITE") && productCode.equals("PERSON"))
				oppoPersonCount++;
		}
		
		if (selfLoseCount == 0) {
			showToast("請選擇至少一個我方車輛的事故樣態!!!");
			return false;
		}
		if (selfPersonCount == 0) {
			showToast("請選擇至少一個我方人員的事故樣態!!!");
			return false;
		}
		if (oppoPersonCount == 0) {
			showToast("請選擇至少一個對方人員的事故樣態!!!");
			return false;
		}

		return true;
	}
	
	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}


	@Override
	public String getScreenName() {
		return null;
	}

}
