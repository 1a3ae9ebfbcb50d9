/*
 * Lists stores for a map region and lets the user narrow them with county and district wheels or
 * with a text search. Every path fills stores the same way. It queries the repository, regroups
 * the rows with GeoDistance.groupByDistance around the user's position, flattens the groups in
 * iteration order, drops stores past their end period and sets a fresh StoreListAdapter. The
 * shared itemClickListener indexes stores, so each replacement of stores is followed by a new
 * adapter over that same list. Tapping a store opens ShowInfoActivity with the row's text and
 * number values plus the incoming parameters.
 */
package com.cytarel.store.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cytarel.center.activity.ShowInfoActivity;
import com.cytarel.common.BaseDetailActivity;
import com.cytarel.common.widget.RadiusCornerListView;
import com.cytarel.database.BaseRepository.CenterType;
import com.cytarel.database.LocationQuery;
import com.cytarel.database.StoreRepository;
import com.cytarel.main.R;
import com.cytarel.utils.GeoDistance;
import com.widget.wheel.insb2c.OnWheelChangedListener;
import com.widget.wheel.insb2c.WheelView;
import com.widget.wheel.insb2c.adapters.AbstractWheelTextAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StoreCitiesActivity extends BaseDetailActivity {
	
	private Context context;
	private StoreRepository storeRepository;
	private LocationQuery locationQuery;
	private StringWheelAdapter countyAdapter;
	private StringWheelAdapter districtAdapter;
	private EditText searchBox;
	private Button searchButton;
	private RadiusCornerListView listView;
	/**
	 * The list currently shown. onCreate, the search button and refreshStoreList each replace it
	 * whole; only removeExpiredStores edits it in place.
	 */
	private List<Map> stores;
	private List<Map> districts;
	private WheelView countyWheel, districtWheel;
	/**
	 * Current wheel selections as names; county must be set before refreshStoreList, which queries
	 * by both.
	 */
	private String county, district;
	private double localLat, localLng;
	private Bundle params;
    /**
     * Parallel arrays: the value under each key is shown in the view with the id at the same
     * position, e.g. DISTANCE in text04.
     */
    private String[] columnKeys = new String[]{ "COMPANY", "NAME", "FULL_ADDRESS", "DISTANCE" };
	private int[] columnIds = new int[]{ R.id.text01, R.id.text02, R.id.text03, R.id.text04 };
	
	/**
	 * Wheel adapter over a fixed name array; the wheel position passed to getItemText is bounded
	 * by names.length.
	 */
	private class StringWheelAdapter extends AbstractWheelTextAdapter {

		private String[] names;
		
		protected StringWheelAdapter(Context context,String[] names) {
			super(context);
			this.names = names;
		}

		@Override
		public int getItemsCount() {
			return this.names.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return names[index];
		}
		
	}
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.citites_center_layout);
		setButtonAction(getString(R.string.go_back), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		setSecondButtonHidden(true);
		setTitle("據點列表搜尋");
		context = this;
		
		// PARAMS carries the user position and the map bounds as strings. LOCAL_LAT and LOCAL_LNG
		// are parsed as doubles, while the center and span values are parsed as integers below, so
		// they must be whole-number text.
		params = this.getIntent().getBundleExtra("PARAMS");
		localLat= Double.valueOf(params.getString("LOCAL_LAT"));
		localLng = Double.valueOf(params.getString("LOCAL_LNG"));
		String latSpan = params.getString("LAT_SPAN");
		String lngSpan = params.getString("LNG_SPAN");
		String centerLat = params.getString("CENTER_LAT");
		String centerLng = params.getString("CENTER_LNG");
			
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
		// A SHOW_BGFLAG of "1" picks bg6; any other value picks bg4.
		mainLayout.setBackgroundResource("1".equals(params.getString("SHOW_BGFLAG")) ? R.drawable.bg6 : R.drawable.bg4 );
		
		storeRepository = new StoreRepository(context);
		
		locationQuery = new LocationQuery(context);
		
		stores = locationQuery.findStoresInBounds(Integer.valueOf(centerLat), Integer.valueOf(centerLng), Integer.valueOf(latSpan), Integer.valueOf(lngSpan));
		// Flatten the distance groups back into one list
		Iterator groups = GeoDistance.groupByDistance(stores, localLat, localLng).entrySet().iterator();
		// A new list is built so the flattened groups keep the iteration order of the grouping
		// map.
		stores = new ArrayList<Map>();
		while (groups.hasNext()) {
			stores.addAll((List) ((Map.Entry) groups.next()).getValue());
		}
		removeExpiredStores();
						
		List<Map> countyMaps = storeRepository
				.listCounties(CenterType.STORE);
		
		// The first flattened store sets the starting county and district; with no store in range,
		// the first county and its first district are used instead.
		if( stores.size() > 0 ) {
			Map nearestStore = stores.get(0);	
			county =  (String) nearestStore.get("COUNTY");
			district = (String) nearestStore.get("DISTRICT");	
			districts = storeRepository
					.listDistricts(CenterType.STORE,
							county);
		}else {
			county =  (String) countyMaps.get(0).get("COUNTY");
			districts = storeRepository
					.listDistricts(CenterType.STORE,
							county);
			district = (String) districts.get(0).get("DISTRICT");
		}
		
		
		listView = (RadiusCornerListView) findViewById(R.id.radius_list);
		listView.setAdapter(new StoreListAdapter(this, stores,R.layout.list_item_selected_02,columnKeys,columnIds));		
		listView.setOnItemClickListener(itemClickListener);
		
		searchBox = (EditText) findViewById(R.id.search_bar_text);
		searchBox.setHintTextColor(Color.GRAY);
		searchButton = (Button) findViewById(R.id.search_bar_btn);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String searchPattern = searchBox.getText().toString();
				// Empty input leaves the current list unchanged. A search covers all stores, not
				// just the chosen district, and does not move the wheels.
				if( searchPattern != null && !"".equals(searchPattern) ) {
	    	    	stores = storeRepository.searchStores(searchPattern);
	    	    	Iterator groups = GeoDistance.groupByDistance(stores, localLat, localLng).entrySet().iterator();
	    	    	stores = new ArrayList<Map>();
	    	    	while (groups.hasNext()) {
	    	    		stores.addAll((List) ((Map.Entry) groups.next()).getValue());
	    	    	}
	    	    	removeExpiredStores();
	    	    	listView.setAdapter(new StoreListAdapter(StoreCitiesActivity.this, stores,R.layout.list_item_selected_02,columnKeys,columnIds));
	        		listView.setOnItemClickListener(itemClickListener);
				}
				
			}
			
		});
		
		// Wheel positions match countyMaps positions, which the loop below relies on to find the
		// starting county.
		String[] countiesArray = new String[countyMaps.size()];
		for(int i=0;i<countyMaps.size();i++) {
			Map map = countyMaps.get(i);
			countiesArray[i] = (String) map.get("COUNTY");
		}
		
		countyWheel = (WheelView) findViewById(R.id.county);
		countyWheel.setVisibleItems(3);
		countyWheel.setBackgroundColor(Color.GREEN);
		countyAdapter = new StringWheelAdapter(context,countiesArray);
		countyAdapter.setTextSize(20);
		countyWheel.setViewAdapter(countyAdapter);
		
		// The start position is set before the listener is added, so it does not trigger a reload
		// that would replace the initial list. If county matches no entry, the wheel keeps its
		// default item.
		for(int i=0;i<countyMaps.size() ;i++){
			if( county.equals(countyMaps.get(i).get("COUNTY")) ) {
				countyWheel.setCurrentItem(i);
				break;
			}
		}
		
		OnWheelChangedListener countyChangedListener = new OnWheelChangedListener() {
			  @Override
			  public void onChanged(WheelView wheel, int oldValue, int newValue) {
				    Log.d(className,"countyWheel onChange");
					StringWheelAdapter currentAdapter = (StringWheelAdapter) wheel.getViewAdapter();
				  	// The name is read from the wheel's adapter, so the displayed text is what
				  	// gets queried.
				  	county = currentAdapter.getItemText(newValue).toString();
				  	districts = storeRepository
							.listDistricts(CenterType.STORE,
								county);
				  	districtAdapter = new StringWheelAdapter(context,getDistrictNames(districts));
					districtAdapter.setTextSize(20);
					
					districtWheel.setViewAdapter(districtAdapter);
					// A new county resets the district wheel to its first entry, and
					// refreshStoreList is called directly to load that district's stores.
					districtWheel.setCurrentItem(0);
					refreshStoreList(districtWheel,0);
			  	
			  }
		};
		// districtWheel is assigned just below; the listener uses it only when the county wheel
		// changes later.
		countyWheel.addChangingListener(countyChangedListener);
		
		districtWheel = (WheelView) findViewById(R.id.dist);
		districtWheel.setVisibleItems(3);
		districtAdapter = new StringWheelAdapter(context,getDistrictNames(districts));
		districtAdapter.setTextSize(20);
		districtWheel.setViewAdapter(districtAdapter);
		for(int i=0;i<districts.size();i++){
			if( district.equals(districts.get(i).get("DISTRICT")) ) {							
				districtWheel.setCurrentItem(i);
				break;		
			}
		}
		
		OnWheelChangedListener districtChangedListener = new OnWheelChangedListener() {
			  @Override
			  public void onChanged(WheelView wheel, int oldValue, int newValue) {
				    refreshStoreList(wheel,newValue);
			  }
		};
		districtWheel.addChangingListener(districtChangedListener);
		
		
		
	}
	
	/**
	 * Reads the district name at the new position, loads that district's stores for the current
	 * county and rebuilds the list the same way as onCreate.
	 */
	private void refreshStoreList(WheelView wheel,int newValue) {
		StringWheelAdapter currentAdapter = (StringWheelAdapter) wheel.getViewAdapter();
		district = currentAdapter.getItemText(newValue).toString();

		// Reloading districts keeps them consistent with county; the district wheel's adapter is
		// not rebuilt here.
		districts = storeRepository
				.listDistricts(CenterType.STORE,
						county);
		stores = locationQuery.findStoresByDistrict(county, district);
		Iterator groups = GeoDistance.groupByDistance(stores, localLat, localLng).entrySet().iterator();
		stores = new ArrayList<Map>();
		while (groups.hasNext()) {
			stores.addAll((List) ((Map.Entry) groups.next()).getValue());
		}
		removeExpiredStores();
		
		listView.setAdapter(new StoreListAdapter(StoreCitiesActivity.this, stores,R.layout.list_item_selected_02,columnKeys,columnIds));
		listView.setOnItemClickListener(itemClickListener);
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view,
				int position, long id) {
			// position indexes stores directly, which holds because the adapter was built over
			// this same list.
			Map map = stores.get(position);
			
			Bundle bundle = new Bundle();
			for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry column = (Map.Entry) iterator.next();
				Object value = column.getValue();
				// Only String and Double values reach the bundle; values of other types, and null
				// values, are left out.
				if( value instanceof String ) {
					bundle.putString((String) column.getKey(),
							(String) value);
				}
				else if( value instanceof Double ) {
					bundle.putDouble((String) column.getKey(),
							(Double) value);
				}
              
			}
			
			// The incoming PARAMS are passed on as a nested bundle, so the detail screen has the
			// user position and bounds.
			bundle.putBundle("PARAMS", params);
            openActivityWithExtras(ShowInfoActivity.class, bundle);
	        
		}
	};
	
	private String[] getDistrictNames(List<Map> districts) {
		String[] districtArray = new String[districts.size()];
		for(int i=0;i<districts.size();i++) {
			Map map = districts.get(i);
			districtArray[i] = (String) map.get("DISTRICT");
		}
		return districtArray;
	}
	
	/**
	 * Dates are compared as yyyyMMdd integers, whose numeric order follows calendar order. A store
	 * whose end period is today stays, and one that ended before today is removed.
	 */
	private void removeExpiredStores() {
		if( stores.size() > 0 ) {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
			Date date = new Date();
			String today = fmt.format(date);
			try {
				int intToday = Integer.parseInt(today);
				for(Iterator iterator = stores.iterator();iterator.hasNext();) {
					Map store = (Map) iterator.next();
					// A missing or non-numeric ENDPERIOD throws and ends the pass, so the stores
					// after it stay in the list unfiltered.
					int intEndPeriod = Integer.parseInt((String)store.get("ENDPERIOD"));
					if( intToday > intEndPeriod ) {
						iterator.remove();
					}
				}
				
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * This activity reports no screen name.
	 */
	@Override
	public String getScreenName() {
	    return null;
	}
}
