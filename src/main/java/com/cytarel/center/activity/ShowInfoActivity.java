/*
 * Shows one center's details taken from the intent extras: name, address and phone with bold
 * labels, discount terms, and a map with a marker at the center. Whether the center name contains
 * a fixed marker string decides the title, logo, marker icon and the analytics labels that
 * trackEvent sends. Tapping the phone icon goes through requestCallPermission, which builds a
 * FeaturePermissionRequest once and starts it with request code 0. onRequestPermissionsResult
 * hands code 0 back to that request, and onResult calls callCenter only when every requested
 * permission was granted. The route button opens directions in whatever app handles the URL, and
 * when discount text exists a button swaps between the discount panel and the map.
 */
package com.cytarel.center.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.ArraySet;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.permission.FeaturePermissionRequest;
import com.cytarel.common.BaseFragmentActivity;
import com.cytarel.main.R;
import com.cytarel.utils.PhoneUtil;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class ShowInfoActivity extends BaseFragmentActivity
{
    private Context context;
    private SupportMapFragment mapFragment;
    /**
     * Zoom level used once, when the camera first moves to the center.
     */
    private final int zoomLevel = 14;
    /**
     * Destination coordinates as micro-degree text; read both by the route button and by
     * onMapReady, which runs later.
     */
    private String longitude;
    private String latitude;
    private ImageButton zoomButton;
    private TextView phoneText;
    private TextView beginPeriodText;
    private TextView endPeriodText;
    private TextView discountText;
    private TextView restrictionText;

    private View dividerLine;
    private FrameLayout mapContainer;
    private FrameLayout moreInfoContainer;
    /**
     * Start point for route planning, taken from the nested PARAMS bundle; it must be whole-number
     * text because the route button parses it with Integer.valueOf.
     */
    private String localLat;
    private String localLng;

    /**
     * Set in onCreate from whether CENTER_NAME contains the fixed marker string; it chooses the
     * analytics labels for calls and routes.
     */
    boolean isCathayCenter;
    /**
     * Must be decided before the more-button block at the end of onCreate, which reads it to
     * choose the panel layout.
     */
    boolean hasDiscount = false;
    private String logTag = ShowInfoActivity.class.getName();

    /**
     * Logs the call event first, then dials the text shown in phoneText; any exception on the way
     * is caught and only logged at debug level.
     */
    private void callCenter()
    {
        try
        {
            String action;
            String label;

            if(isCathayCenter){
                action = "服務據點明細_撥打電話";
                label = "ServiceSite_AcmeDetail_Callout";
            }
            else{
                action = "特約車廠明細_撥打電話";
                label = "ServiceSite_MaintainDetail_Callout";
            }
            this.trackEvent("服務及維修", action, label);

            PhoneUtil.callPhone(context, phoneText.getText().toString());
        }
        catch (Exception e)
        {
            Log.d("SHOWINFO", e.getMessage());
        }
    }

    private FeaturePermissionRequest permissionRequest;
    /**
     * Builds the request only on first use and reuses it afterwards, so its callback and
     * permission list are set up once; startRequest still runs on every tap.
     */
    private void requestCallPermission()
    {
        if (permissionRequest == null)
        {
            final ArrayList<String> permissions = new ArrayList<String>();
            permissions.add("android.permission.CALL_PHONE");

            permissionRequest = new FeaturePermissionRequest(this, false, new FeaturePermissionRequest.FeatureCallback()
            {
                @Override
                public void onRationaleNeeded(FeaturePermissionRequest request, int requestCode, String[] permissions)
                {
                }

                @Override
                public void onResult(FeaturePermissionRequest request, int requestCode, ArrayList<String> grantedPermissions,
                        ArrayList<String> deniedPermissions)
                {
                    // Sets ignore order, and the call goes ahead only when granted equals
                    // requested; for example, requested {CALL_PHONE} with granted {} shows the
                    // refusal toast instead.
                    ArraySet<String> requestedSet = new ArraySet<String>(permissions);
                    ArraySet<String> grantedSet = new ArraySet<String>(grantedPermissions);
                    if (requestedSet.equals(grantedSet))
                    {
                        callCenter();
                    }
                    else
                    {
                        Toast.makeText(ShowInfoActivity.this, "因您拒絕授予撥號之權限，故無法撥打。", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onCanceled(FeaturePermissionRequest request, int requestCode)
                {
                    Log.w(logTag, "Call Phone Request feature permissions request is canceled by user!");
                    Toast.makeText(ShowInfoActivity.this, "因您拒絕授予撥號之權限，故無法撥打。", Toast.LENGTH_LONG).show();
                }
            });
            for (String permission : permissions)
            {
                permissionRequest.addPermission(permission);
            }
        }
        // Code 0 must match the case handled in onRequestPermissionsResult, or the result never
        // reaches this request.
        permissionRequest.startRequest(0);
    }

    /**
     * Sends one analytics event with category page, action item, label eventTitle and no value; if
     * EasyTracker gives no tracker, nothing is sent.
     */
    public void trackEvent(String page, String item, String eventTitle)
    {
        Tracker tracker = EasyTracker.getInstance(context);
        if (tracker != null)
        {
            tracker.send(MapBuilder.createEvent(page, item, eventTitle, null).build());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.center_info);
        setButtonAction(getString(R.string.go_back), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ShowInfoActivity.this.finish();
            }
        });
        hideSecondButton();

        context = this;

        // The center fields come from the extras bundle built by the list screen; CENTER_NAME must
        // be present, since indexOf on a null name throws.
        final Bundle params = this.getIntent().getExtras();
        TextView logoText = (TextView) findViewById(R.id.center_logo);
        // -1 means the marker string is absent; any other position, even 0, counts as a match.
        int cathayIndex = params.getString("CENTER_NAME").indexOf("範例產險");

        if (cathayIndex != -1)
        {
            logoText.setText("服務據點");
            logoText.setBackgroundResource(R.drawable.scenter_title);

            setTitle("服務據點明細");
            trackEvent("服務及維修", "服務據點明細", "ServiceSite_AcmeDetail");
            isCathayCenter = true;
        }
        else
        {
            setTitle("特約修車廠明細");
            trackEvent("服務及維修", "特約車廠明細", "ServiceSite_MaintainDetail");
            isCathayCenter = false;
        }

        TextView centerNameText;
        TextView centerAddressText;

        centerAddressText = (TextView) findViewById(R.id.centerAddress);
        phoneText = (TextView) findViewById(R.id.centerPhone);

        beginPeriodText = (TextView) findViewById(R.id.moreInfoBeginPeriod);
        endPeriodText = (TextView) findViewById(R.id.moreInfoEndPeriod);
        discountText = (TextView) findViewById(R.id.moreInfoDiscount);
        restrictionText = (TextView) findViewById(R.id.moreInfoRestriction);
        centerNameText = (TextView) findViewById(R.id.centerName);

        // Each discount field is set even when it is missing; a null string leaves the view empty.
        beginPeriodText.setText(params.getString("BEGINPERIOD"));
        endPeriodText.setText(params.getString("ENDPERIOD"));
        discountText.setText(params.getString("DISCOUNT"));
        restrictionText.setText(params.getString("RESTRICTION"));

        String discount = params.getString("DISCOUNT");
        // Whitespace-only text counts as no discount; for example, "  " trims to length 0.
        if (discount != null && discount.trim().length() > 0)
        {
            hasDiscount = true;
        }

        // Html.fromHtml turns the label prefix into bold blue text, followed by the plain value.
        Spanned centerName = Html.fromHtml("<b><font color=\"blue\">店名：</b></font>"
                + params.getString("CENTER_NAME").toString());
        centerNameText.setText(centerName);

        Spanned centerAddress = Html.fromHtml("<b><font color=\"blue\">地址：</b></font>"
                + params.getString("FULL_ADDRESS").toString());
        centerAddressText.setText(centerAddress);

        Spanned phone = Html.fromHtml("<b><font color=\"blue\">電話：</b></font>" + params.getString("PHONE"));
        phoneText.setText(phone);

        // The nested PARAMS bundle carries the user's own position; without it the reads below
        // throw.
        Bundle bundle = getIntent().getBundleExtra("PARAMS");
        zoomButton = (ImageButton) findViewById(R.id.btn_zoom);
        zoomButton.setVisibility(View.GONE);

        localLat = bundle.getString("LOCAL_LAT");
        localLng = bundle.getString("LOCAL_LNG");

        latitude = params.getString("LATITUDE");
        longitude = params.getString("LONGITUDE");

        ((ImageView) findViewById(R.id.telphone)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                requestCallPermission();
            }
        });

        ((ImageView) findViewById(R.id.routeBtn)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String action;
                String label;
                if(isCathayCenter){
                    action = "服務據點明細_Google路線規劃\t";
                    label = "ServiceSite_AcmeDetail_Google";
                }
                else{
                    action = "特約車廠明細_Google路線規劃\t";
                    label = "ServiceSite_MaintainDetail_Google";
                }
                trackEvent("服務及維修", action, label);

                // Coordinates are stored as integer micro-degrees
                double slat = Integer.valueOf(localLat).intValue() / 1e6;
                double slon = Integer.valueOf(localLng).intValue() / 1e6;
                // Destination text may carry a fraction, so it is parsed as a double and
                // truncated: "121565400.7" becomes 121565400, then 121.5654 degrees. Start text
                // must be whole, since Integer.valueOf rejects a decimal point.
                double dlat = Double.valueOf(latitude).intValue() / 1e6;
                double dlon = Double.valueOf(longitude).intValue() / 1e6;

                // Builds a Google Maps directions URL from start saddr to destination daddr, for
                // example ...&saddr=25.033,121.5654&daddr=25.04,121.52&hl=tw.
                StringBuffer routeUrl = new StringBuffer("http://maps.google.com/maps?f=d");
                routeUrl.append("&saddr=").append(slat).append(",").append(slon);
                routeUrl.append("&daddr=").append(dlat).append(",").append(dlon);
                routeUrl.append("&hl=tw");
                Uri route = Uri.parse(routeUrl.toString());
                // ACTION_VIEW lets the system pick an app that handles the URL; if none does,
                // startActivity throws.
                Intent intent = new Intent(Intent.ACTION_VIEW, route);
                ShowInfoActivity.this.startActivity(intent);
            }
        });
        mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.myGMap));
        // The map loads asynchronously; the callback may run after onCreate has returned and reads
        // the coordinate fields set above.
        mapFragment.getMapAsync(new OnMapReadyCallback()
        {

            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                googleMap.setTrafficEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setCompassEnabled(false);

                // Here the full double is kept, unlike in the route button: "25033964.5" gives
                // 25.0339645.
                final LatLng center = new LatLng(Double.valueOf(latitude) / 1e6, Double.valueOf(longitude) / 1e6);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, zoomLevel));

                int imageId;
                String centerName = params.getString("CENTER_NAME");
                // The same name test as in onCreate picks the marker icon.
                if (centerName.indexOf("範例產險") != -1)
                {
                    imageId = R.drawable.icon_overlay2;
                }
                else
                {
                    imageId = R.drawable.icon_overlay1;
                }

                MarkerOptions centerMarker = new MarkerOptions().position(center)
                        .icon(BitmapDescriptorFactory.fromResource(imageId));
                googleMap.addMarker(centerMarker);
            }
        });

        ImageView moreButton = (ImageView) findViewById(R.id.moreBtn);
        // Without a discount the button is hidden but keeps its space (INVISIBLE, not GONE), and
        // the map panel stays as laid out.
        if (!hasDiscount)
        {
            moreButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            // With a discount the screen opens on the discount panel: the map and divider are
            // hidden and the panel is shown.
            mapContainer = (FrameLayout) findViewById(R.id.mapInclude);
            mapContainer.setVisibility(View.GONE);

            moreInfoContainer = (FrameLayout) findViewById(R.id.moreinfoInclude);
            moreInfoContainer.setVisibility(View.VISIBLE);

            dividerLine = findViewById(R.id.devideLine03);
            dividerLine.setVisibility(View.GONE);

            moreButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // The map container's visibility is the toggle state: GONE means the discount
                    // panel is showing, so a tap switches to the map and the next tap switches
                    // back.
                    if (mapContainer.getVisibility() == View.GONE)
                    {
                        trackEvent("服務及維修", "特約車廠明細_看地圖(i)", "ServiceSite_MaintainDetail_Map");

                        mapContainer.setVisibility(View.VISIBLE);
                        dividerLine.setVisibility(View.VISIBLE);
                        moreInfoContainer.setVisibility(View.GONE);
                    }
                    else
                    {
                        mapContainer.setVisibility(View.GONE);
                        dividerLine.setVisibility(View.GONE);
                        moreInfoContainer.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 0 belongs to permissionRequest; other codes get just the superclass handling.
        // An instance recreated (e.g. by rotation) while the dialog was shown has no permissionRequest:
        // a request without a callback takes the result, so the permission queue goes on.
        switch(requestCode)
        {
            case 0:
                if (permissionRequest != null)
                {
                    permissionRequest.handleResult(requestCode, permissions, grantResults);
                }
                else
                {
                    new FeaturePermissionRequest(this, false, null).handleResult(requestCode, permissions, grantResults);
                }
                break;
        }
    }
}
