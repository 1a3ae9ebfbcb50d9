/*
 * Lets the user pick a store for handling a claim, then returns that store's fields to the caller.
 * Once location permission is granted, the setup callback builds both repositories, takes a
 * position from the last known fix or a fixed default, and fills a list of stores ranked by
 * distance from it. A county wheel drives a district wheel, and a district change or a text search
 * replaces the shared stores list and the list adapter together. Tapping a row reads stores by
 * position, packs that row's String and Double values into a bundle, and finishes with result code
 * 77.
 */
package com.cytarel.compensation.apply;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.permission.FeaturePermissionRequest;

import com.cytarel.common.widget.RadiusCornerListView;
import com.cytarel.database.BaseRepository.CenterType;
import com.cytarel.database.LocationQuery;
import com.cytarel.database.StoreRepository;
import com.cytarel.main.R;
import com.cytarel.utils.GeoDistance;
import com.widget.wheel.insb2c.OnWheelChangedListener;
import com.widget.wheel.insb2c.WheelView;
import com.widget.wheel.insb2c.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CompensationApplyOneCities extends com.cytarel.common.BaseDetailActivity {

    private static final String TAG = CompensationApplyOneCities.class.getCanonicalName();
    private String countyName, districtName;
    private String[] displayKeys;
    private int[] displayIds;
    /**
     * stores is reassigned before each new list adapter is built from it, because
     * itemClickListener looks rows up in it by position; districts holds the districts of
     * countyName.
     */
    private List<Map> districts, stores;
    private StringWheelAdapter countyAdapter, districtAdapter;
    private RadiusCornerListView resultList;
    private WheelView countyWheel, districtWheel;
    private EditText searchBar;
    private Button searchButton;

    private LocationManager locationManager;
    private String provider;
    private Location lastLocation;
    private Context context;
    private StoreRepository storeDatabase;
    private LocationQuery storeLocator;
    private Bundle params;

    /**
     * userLatitude and userLongitude copy the scaled integer values of latitudeE6 and longitudeE6
     * as doubles, and every distance grouping in this class uses them.
     */
    private double userLatitude, userLongitude;
    private int latitudeE6, longitudeE6;
    private FeaturePermissionRequest permissionHelper;

    private String classCode = "002";
	
	public CompensationApplyOneCities() {
		// displayKeys and displayIds pair up by index, so the store adapter puts COMPANY into
		// text01, NAME into text02 and FULL_ADDRESS into text03. Both arrays must stay the same
		// length.
		displayKeys = new String[] {"COMPANY", "NAME", "FULL_ADDRESS"};
		displayIds = new int[] {R.id.text01, R.id.text02, R.id.text03};
	}

	@Override
	public String getScreenName() {
		return null;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.citites_center_layout);
        
        this.setButtonAction(this.getString(R.string.go_back), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        this.setSecondButtonHidden(true);
        this.setTitle("選擇辦理理賠據點");

        context = this;

        requestLocationPermission();
    }

    /**
     * Builds the helper only on the first call and registers fine and coarse location with it.
     * Every call restarts the request with code 0, which onRequestPermissionsResult routes back to
     * the helper. All screen setup waits for the onResult callback.
     */
    private void requestLocationPermission() {

		if (this.permissionHelper == null) {
			final ArrayList<String> permissions = new ArrayList<String>();
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
			permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			this.permissionHelper = new FeaturePermissionRequest(this, false, new FeaturePermissionRequest.FeatureCallback() {

				@Override
				public void onCanceled(FeaturePermissionRequest request, int reqCode) {
					Log.w(TAG, "Get Line1 Number Request feature permissions request is canceled by user!");
					Toast.makeText(CompensationApplyOneCities.this, "因您拒絕授予必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
					finish();
				}

				@Override
				public void onRationaleNeeded(
					FeaturePermissionRequest request, int reqCode, String[] permissions) {}

				@Override
				public void onResult(FeaturePermissionRequest request, int reqCode,
						ArrayList<String> grantedPermissions, ArrayList<String> deniedPermissions) {
					Set<String> requests = new android.support.v4.util.ArraySet<String>(permissions);
					Set<String> grants = new android.support.v4.util.ArraySet<String>(grantedPermissions);
					if (requests.equals(grants)) {

				        CompensationApplyOneCities.this.params = getIntent().getBundleExtra("PARAMS");

				        storeDatabase = new StoreRepository(context);
				        storeLocator = new LocationQuery(context);
				        // Both classes get their class code from classCode before the first query
				        // below runs.
				        LocationQuery.setClassCode(classCode);
				        StoreRepository.setClassCode(classCode);
				        

				        LinearLayout searchLayout = (LinearLayout)findViewById(R.id.search_layout);
				        searchLayout.setFocusable(true);
				        searchLayout.setFocusableInTouchMode(true);
				      
				        Criteria criteria = new Criteria();
				        criteria.setAccuracy(Criteria.ACCURACY_FINE);
				        criteria.setCostAllowed(true);
				        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);

				        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				        // With enabledOnly set to true, getBestProvider returns only an enabled
				        // provider, or null when none fits, and in that case no last fix is read.
				        provider = locationManager.getBestProvider(criteria, true);

				        if (provider != null) {
				            lastLocation = locationManager.getLastKnownLocation(provider);
				        }
				        // Without a fix, the position falls back to fixed scaled coordinates. A
				        // fix of 25.0374119 degrees becomes 25037411, because the int cast
				        // truncates toward zero.
				        if (lastLocation != null) {
				            latitudeE6 = (int) (lastLocation.getLatitude() * 1e6);
				            longitudeE6 = (int) (lastLocation.getLongitude() * 1e6);
				        } else {
				            latitudeE6 = 25037411;
				            longitudeE6 = 121553521;
				        }
				        
				        userLatitude = latitudeE6;
				        userLongitude = longitudeE6;

				        // groupByDistance returns a map of groups, and the loop below joins each
				        // group's list in the map's iteration order into the flat list used by the
				        // adapter and by clicks.
				        stores = storeLocator.findStoresInBounds(250727520, 121575567, 0, 0);
				        Map rankedStores = GeoDistance.groupByDistance(stores, userLatitude, userLongitude);
				        stores = new ArrayList<Map>();
				        for (Object eachStore : rankedStores.entrySet()) {
				            stores.addAll((List) ((Map.Entry) eachStore).getValue());
				        }
				        
				        final List<Map> counties = storeDatabase.listCounties(CenterType.STORE);
				        
				        
				        // The first ranked store sets the initial county and district. With no
				        // stores, the first county and its first district are used instead, so
				        // both lists must be non-empty or get(0) throws.
				        if (stores.size() > 0) {
				            Map store = stores.get(0);
				            countyName = (String) store.get("COUNTY");
				            districtName = (String) store.get("DISTRICT");
				            districts = storeDatabase.listDistricts(CenterType.STORE, countyName);
				            
				        } else {
				            countyName = (String) counties.get(0).get("COUNTY");
				            districts = storeDatabase.listDistricts(CenterType.STORE, countyName);
				            districtName = (String) districts.get(0).get("DISTRICT");
				        }
				        
				   
				        
				        resultList = (RadiusCornerListView)findViewById(R.id.radius_list); 
				        resultList.setAdapter(new com.cytarel.store.activity.StoreListAdapter(CompensationApplyOneCities.this, stores, R.layout.list_item_selected_02, displayKeys, displayIds));
				        resultList.setOnItemClickListener(itemClickListener);
				        
				        searchBar = (EditText)findViewById(R.id.search_bar_text);
				        searchBar.setHintTextColor(Color.GRAY);
				      
				        searchButton = (Button)findViewById(R.id.search_bar_btn);
				        searchButton.setOnClickListener(new View.OnClickListener() {
				            @Override
				            public void onClick(View v) {
				            	String searchText = searchBar.getText().toString();
				            	
				                // An empty search leaves the current list as it is; a search that
				                // returns results replaces stores and ranks it the same way as the
				                // initial list.
				                if(searchText!=null && !"".equals(searchText)){
					            		stores = storeDatabase.searchClaimStores(searchText);
								        Map rankedStores = GeoDistance.groupByDistance(stores, userLatitude, userLongitude);
								        stores = new ArrayList<Map>();
								        for (Object eachStore : rankedStores.entrySet()) {
								            stores.addAll((List) ((Map.Entry) eachStore).getValue());
								        }
	
								        resultList.setAdapter(new com.cytarel.store.activity.StoreListAdapter(CompensationApplyOneCities.this, stores, R.layout.list_item_selected_02, displayKeys, displayIds));
								        resultList.setOnItemClickListener(itemClickListener);
				            	}
				            }
				        });

				        
				        // Names keep the database order, so wheel row i is counties.get(i).
				        String[] countyNames = new String[counties.size()]; 
				        for (int i=0; i<counties.size(); i++) {
				            countyNames[i] = (String) counties.get(i).get("COUNTY"); 
				        }

				        countyWheel = (WheelView) findViewById(R.id.county);
				        countyWheel.setVisibleItems(3);
				        countyWheel.setBackgroundColor(Color.GREEN);
				        countyAdapter = new StringWheelAdapter(context, countyNames);
				        countyAdapter.setTextSize(20);
				        countyWheel.setViewAdapter(countyAdapter);
				        // Selects the row whose name matches countyName; if no row matches, the
				        // wheel keeps its default row.
				        for (int i=0; i<counties.size(); i++) {
				            if (countyName.equals(counties.get(i).get("COUNTY"))) {
				                countyWheel.setCurrentItem(i);

				                break;
				            }
				        }
				        // The listener is added only after the initial setCurrentItem, so that
				        // selection cannot trigger it while districtWheel is still unassigned. A
				        // county change rebuilds the district wheel, resets it to the first
				        // district and reloads the stores for that district.
				        countyWheel.addChangingListener(new OnWheelChangedListener() {
				            @Override
				            public void onChanged(WheelView wheel, int oldValue, int newValue) {
				                StringWheelAdapter adapter = (StringWheelAdapter) wheel.getViewAdapter();
				                countyName = adapter.getItemText(newValue).toString();
				                districts = storeDatabase.listDistricts(CenterType.STORE, countyName);
				                districtAdapter = new StringWheelAdapter(context, extractDistrictNames(districts));
				                districtAdapter.setTextSize(20);
				                districtWheel.setViewAdapter(districtAdapter);
				                districtWheel.setCurrentItem(0);

				                loadStoresForDistrict(districtWheel, 0);
				            }
				        });
				        
				        districtWheel = (WheelView) findViewById(R.id.dist);
				       
				        districtWheel.setVisibleItems(3);
				         
				        districtAdapter = new StringWheelAdapter(context, extractDistrictNames(districts));
				        districtAdapter.setTextSize(20);
				        districtWheel.setViewAdapter(districtAdapter);
				        // Selects the row that matches districtName, which comes from the nearest
				        // store or from the first district. The district listener is attached
				        // after this, for the same reason as the county listener.
				        for (int i=0; i<districts.size(); i++) {
				            if (districtName.equals(districts.get(i).get("DISTRICT"))) {
				                districtWheel.setCurrentItem(i);
				                break;
				            }
				        }
				        districtWheel.addChangingListener(new OnWheelChangedListener() {
				            @Override
				            public void onChanged(WheelView wheel, int oldValue, int newValue) {
				                loadStoresForDistrict(wheel, newValue);
				            }
				        });

					} else {
						Toast.makeText(CompensationApplyOneCities.this, "因您拒絕授予必需取得之權限，故無法使用本功能。",
								Toast.LENGTH_LONG).show();
						finish();
					}
				}
			});
			for (String permission: permissions) {
				permissionHelper.addPermission(permission);
			}
		}
		permissionHelper.startRequest(0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 0 matches the code given to startRequest, so only those results reach the helper
		// and other codes are ignored.
		switch (requestCode) {
		case 0:
			this.permissionHelper.handleResult(requestCode, permissions, grantResults);
			break;
		default:
			break;
		}
	}

    /**
     * Reads the district name from the wheel's own adapter, refreshes districts for the current
     * countyName, and queries claimable stores for that county and district. It then ranks and
     * flattens them as elsewhere and installs a new list adapter. districtIndex must fall within
     * the adapter's array, since getItemText indexes it directly.
     */
    private void loadStoresForDistrict(WheelView wheel, int districtIndex) {
        StringWheelAdapter adapter = (StringWheelAdapter) wheel.getViewAdapter();
        districtName = adapter.getItemText(districtIndex).toString();
        
        districts = storeDatabase.listDistricts(CenterType.STORE, countyName); 
        stores = storeLocator.findClaimableStores(countyName, districtName);
        Map rankedStores = GeoDistance.groupByDistance(stores, userLatitude, userLongitude);
        stores = new ArrayList<Map>();
        for (Object eachStore : rankedStores.entrySet()) {
            stores.addAll((List) ((Map.Entry) eachStore).getValue());
        }
      
        resultList.setAdapter(new com.cytarel.store.activity.StoreListAdapter(CompensationApplyOneCities.this, stores, R.layout.list_item_selected_02, displayKeys, displayIds));
        resultList.setOnItemClickListener(itemClickListener);
       
    }

    /**
     * Keeps the order of districts, so wheel row i names districts.get(i).
     */
    private String[] extractDistrictNames(List<Map> districts) {
        String districtNames[] = new String[districts.size()];
        for (int i=0; i<districts.size(); i++) {
            districtNames[i] = (String) districts.get(i).get("DISTRICT");
        }
        return districtNames;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View item, int position, long rowid) {
        	
            // position indexes stores, which matches the list behind the current adapter because
            // the two are always replaced together.
            Map map = stores.get(position);
            Bundle bundle = new Bundle();
        	
            // Only String and Double values are copied; entries with null or any other value type
            // are left out of the result bundle.
            for (Map.Entry<String, Object> anEntry : ((Map<String, Object>)map).entrySet()) {
                Object aValue = anEntry.getValue();
                if (aValue instanceof String) {
                    bundle.putString(anEntry.getKey(), (String) aValue);
                } else if (aValue instanceof Double) {
                    bundle.putDouble(anEntry.getKey(),  (Double) aValue);
                }
                
             
            }

            // The caller receives result code 77 with the store's fields. The back button finishes
            // without setting any result.
            setResult(77, new Intent().putExtras(bundle));

            finish();
            
            
        }
    };

    /**
     * Wraps a fixed String array for a WheelView, with the row count equal to the array length.
     */
    private class StringWheelAdapter extends AbstractWheelTextAdapter {
        private String[] items;
        protected StringWheelAdapter(Context context, String[] items) {
            super(context);

            this.items = items;
        }

        @Override
        public int getItemsCount() {
            return items.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return items[index];
        }
    }
}
