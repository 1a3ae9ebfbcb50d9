/*
 * Lets the user pick a county and a district on two wheels and lists the service centers there. At
 * first it shows the centers found from the caller's center and span values. onCreate parses
 * coordinates from the PARAMS bundle, loads those centers, and takes the starting county and
 * district from the first center, or from the first county on file. It then builds the list and
 * both wheels. A county change reloads the district wheel and refreshes the list for its first
 * district, and a district change refreshes the list directly. The centers field holds the list
 * given to the current adapter, and the item click listener relies on that when it opens
 * ShowInfoActivity.
 */
package com.cytarel.center.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.cytarel.common.BaseDetailActivity;
import com.cytarel.common.widget.RadiusCornerListView;
import com.cytarel.database.ServiceCenterRepository;
import com.cytarel.database.StoreRepository;
import com.cytarel.database.BaseRepository.CenterType;
import com.cytarel.main.R;
import com.cytarel.utils.GeoDistance;
import com.widget.wheel.insb2c.OnWheelChangedListener;
import com.widget.wheel.insb2c.WheelView;
import com.widget.wheel.insb2c.adapter.TextWheelAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CitiesActivity extends BaseDetailActivity
{
    private Context context;
    private StoreRepository storeRepository;
    private ServiceCenterRepository centerRepository;
    /**
     * Rebuilt by every load as one flat list; the adapter and itemClickListener both read it by
     * position, so the two must be replaced together.
     */
    private List<Map> centers;
    private RadiusCornerListView centerList;
    private TextWheelAdapter countyAdapter;

    private WheelView countyWheel;
    private TextWheelAdapter districtAdapter;
    private WheelView districtWheel;
    private List<Map> districts;
    private Bundle params;
    private String countyName;
    private String districtName;
    private double localLat;
    private double localLng;
    /**
     * Row columns pair by index, so name, full address and distance land in text01, text02 and
     * text03.
     */
    private int[] itemViewIds = new int[] {R.id.text01, R.id.text02, R.id.text03};
    private String[] itemKeys = new String[] {"CENTER_NAME", "FULL_ADDRESS", "DISTANCE"};

    /**
     * Reloads the list for the district at currentItem on the given wheel, within the current
     * countyName. It flattens the distance groups from GeoDistance into one list and installs a
     * fresh adapter. A county change calls it with index 0, and a district change calls it with
     * the new index.
     */
    private void refreshCenterList(WheelView wheel, int currentItem)
    {
        districtName = ((TextWheelAdapter) wheel.getViewAdapter()).getItemText(currentItem).toString();
        districts = storeRepository.listDistricts(CenterType.SERVICE_CENTER, countyName);
        centers = centerRepository.listCentersByCounty(countyName, districtName);
        Map<Double, List<Map>> centersMap = GeoDistance.groupByDistance(centers, localLat, localLng);
        Iterator<Map.Entry<Double, List<Map>>> entryIter = centersMap.entrySet().iterator();
        // Each distance key may hold several centers; their lists are appended whole, group after
        // group, in the map's iteration order.
        centers = new ArrayList<Map>();
        while (entryIter.hasNext())
        {
            Map.Entry<Double, List<Map>> entry = entryIter.next();
            centers.addAll(entry.getValue());
        }
        centerList.setAdapter(new CenterListAdapter(this, centers, R.layout.list_item_selected_01, itemKeys,
                itemViewIds));
        centerList.setOnItemClickListener(itemClickListener);
    }

    /**
     * Pulls each row's DISTRICT value in order, so wheel index i matches districts.get(i); an
     * empty list gives an empty array.
     */
    private String[] getDistrictNames(List<Map> districts)
    {
        String[] names = new String[districts.size()];
        for (int i = 0; i < districts.size(); i++)
            names[i] = (String) districts.get(i).get("DISTRICT");
        return names;
    }

    @Override
    public String getScreenName()
    {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.citites_center_layout);
        setButtonAction(getString(R.string.go_back), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CitiesActivity.this.finish();
            }
        });
        setTitle("服務中心列表");
        setSecondButtonHidden(true);
        ((LinearLayout) findViewById(R.id.search_layout)).setVisibility(View.GONE);
        context = this;
        // The caller must supply a PARAMS bundle holding all six coordinate strings read below; a
        // missing one makes parsing throw and the activity fails to start.
        params = getIntent().getBundleExtra("PARAMS");
        storeRepository = new StoreRepository(context);
        centerRepository = new ServiceCenterRepository(context);
        String localLatStr = params.getString("LOCAL_LAT");
        String localLngStr = params.getString("LOCAL_LNG");
        // The user's own position, used as the origin for distance grouping; Double.valueOf
        // accepts decimal text.
        localLat = Double.valueOf(localLatStr);
        localLng = Double.valueOf(localLngStr);

        String latSpanStr = params.getString("LAT_SPAN");
        String lngSpanStr = params.getString("LNG_SPAN");
        String centerLatStr = params.getString("CENTER_LAT");
        String centerLngStr = params.getString("CENTER_LNG");
        // Span and center values go through Integer.valueOf, so they must be whole-number text
        // such as 25033000; text with a decimal point throws NumberFormatException.
        int latSpan = Integer.valueOf(latSpanStr);
        int lngSpan = Integer.valueOf(lngSpanStr);
        int centerLat = Integer.valueOf(centerLatStr);
        int centerLng = Integer.valueOf(centerLngStr);
        centers = centerRepository.searchNearbyCenters(centerLat, centerLng, latSpan, lngSpan);
        Map<Double, List<Map>> centersMap = GeoDistance.groupByDistance(centers, localLat, localLng);
        Iterator<Map.Entry<Double, List<Map>>> entryIter = centersMap.entrySet().iterator();
        centers = new ArrayList<Map>();
        while (entryIter.hasNext())
        {
            Map.Entry<Double, List<Map>> entry = entryIter.next();
            centers.addAll(entry.getValue());
        }

        List<Map> countyMaps = storeRepository.listCounties(CenterType.SERVICE_CENTER);

        // With nearby results, the first center of the flattened list sets the starting county and
        // district, so the wheels open on where that center lies.
        if (centers.size() > 0)
        {
            Map centerMap = centers.get(0);
            countyName = (String) centerMap.get("COUNTY");
            districtName = (String) centerMap.get("DISTRICT");

            districts = storeRepository.listDistricts(CenterType.SERVICE_CENTER, countyName);
        }
        else
        {
            // No nearby center: fall back to the first county on file and its first district; this
            // needs at least one of each, or get(0) throws.
            countyName = (String) countyMaps.get(0).get("COUNTY");
            districts = storeRepository.listDistricts(CenterType.SERVICE_CENTER, countyName);
            districtName = (String) districts.get(0).get("DISTRICT");
        }
        centerList = (RadiusCornerListView) findViewById(R.id.radius_list);
        centerList.setAdapter(new CenterListAdapter(this, centers, R.layout.list_item_selected_01, itemKeys,
                itemViewIds));
        centerList.setOnItemClickListener(itemClickListener);

        String[] counties = new String[countyMaps.size()];
        for (int i = 0; i < countyMaps.size(); i++)
            counties[i] = (String) countyMaps.get(i).get("COUNTY");
        countyWheel = (WheelView) findViewById(R.id.county);
        countyWheel.setVisibleItems(5);
        countyAdapter = new TextWheelAdapter(this.context, counties);
        countyAdapter.setTextSize(20);
        countyWheel.setViewAdapter(countyAdapter);
        // Moves the wheel to the starting county; if no name matches, setCurrentItem is never
        // called.
        for (int i = 0; i < countyMaps.size(); i++)
        {
            if (countyName.equals(countyMaps.get(i).get("COUNTY")))
            {
                countyWheel.setCurrentItem(i);
                break;
            }
        }
        countyWheel.addChangingListener(new OnWheelChangedListener()
        {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue)
            {
                // A new county invalidates the district wheel. Its adapter is rebuilt from that
                // county's districts and set to index 0, and the list is refreshed for that first
                // district.
                TextWheelAdapter wheelAdapter = (TextWheelAdapter) wheel.getViewAdapter();
                CitiesActivity.this.countyName = wheelAdapter.getItemText(newValue).toString();
                CitiesActivity.this.districts = storeRepository.listDistricts(CenterType.SERVICE_CENTER,
                        CitiesActivity.this.countyName);
                CitiesActivity.this.districtAdapter = new TextWheelAdapter(CitiesActivity.this.context, getDistrictNames(districts));
                CitiesActivity.this.districtAdapter.setTextSize(20);
                CitiesActivity.this.districtWheel.setViewAdapter(CitiesActivity.this.districtAdapter);
                CitiesActivity.this.districtWheel.setCurrentItem(0);

                refreshCenterList(CitiesActivity.this.districtWheel, 0);
            }
        });

        districtWheel = (WheelView) findViewById(R.id.dist);
        districtWheel.setVisibleItems(5);
        districtAdapter = new TextWheelAdapter(this.context, getDistrictNames(districts));
        districtAdapter.setTextSize(20);
        districtWheel.setViewAdapter(districtAdapter);
        // Same matching as the county wheel, against the district names of the starting county.
        for (int i = 0; i < districts.size(); i++)
        {
            if (districtName.equals(districts.get(i).get("DISTRICT")))
            {
                districtWheel.setCurrentItem(i);
                break;
            }
        }
        // A district change within the same county only reloads the center list.
        districtWheel.addChangingListener(new OnWheelChangedListener()
        {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue)
            {
                refreshCenterList(wheel, newValue);
            }
        });
    }

    /**
     * Field initialisers run before onCreate, so this listener already exists when onCreate and
     * refreshCenterList attach it.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            Map centerMap = centers.get(position);
            Bundle result = new Bundle();
            Iterator<Map.Entry> iter = centerMap.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry field = iter.next();
                Object value = field.getValue();
                // Only String and Double values are copied into the result; entries of other types
                // and null values are left out, so the detail screen never sees them.
                if (value instanceof String)
                    result.putString((String) field.getKey(), (String) value);
                else if (value instanceof Double)
                    result.putDouble((String) field.getKey(), (Double) value);
            }
            // The launch bundle travels along under PARAMS so the detail screen can read LOCAL_LAT
            // and LOCAL_LNG for route planning.
            result.putBundle("PARAMS", params);
            openActivityWithExtras(ShowInfoActivity.class, result);
        }
    };
}
