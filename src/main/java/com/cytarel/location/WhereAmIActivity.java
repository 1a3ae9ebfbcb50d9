/*
 * Shows a map centred on coordinates passed in as the string extras myLat and myLon, lets the user
 * tap anywhere to drop one marker labelled with a reverse-geocoded address, and opens a
 * bottom-sheet menu for that marker. Location permission is requested on every resume through
 * permissionHelper, and the my-location layer is turned on only after both fine and coarse
 * location are granted; any other outcome closes the screen. Map operations are queued through
 * mapFragment.getMapAsync, so each runs once the map is ready. The marker field holds the current
 * marker and is shared by the map click handler, the marker click handler and the menu callbacks.
 * Confirming in the menu starts Report_Step1Activity with the marker's coordinates and address,
 * while cancelling or going back starts it without them.
 */
package com.cytarel.location;

import android.Manifest;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.ArraySet;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.permission.UIComponentPermissionRequest;

import com.cytarel.Report_Step.Report_Step1Activity;
import com.cytarel.common.BaseActivity;
import com.cytarel.main.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 查看我在哪裡
 */
public class WhereAmIActivity extends BaseActivity {
    private SupportMapFragment mapFragment;
    /**
     * Starting position built from the intent extras in onCreate; the locate button moves the
     * camera back here, not to the last tapped point.
     */
    private LatLng markerPosition;
    private Button locateButton;
    /**
     * Checked when the map is in satellite mode; set from the map type both on click and when the
     * permission grant arrives, never from its own click state alone.
     */
    private ToggleButton satelliteToggle;
    /**
     * Created by initPermissions in onCreate, started in onResume and fed results in
     * onRequestPermissionsResult, so initPermissions must run before the first resume.
     */
    private UIComponentPermissionRequest permissionHelper;
    /**
     * The marker the user dropped, or null before the first successful tap; its tag holds the
     * address text shown in the menu and passed on by the confirm button.
     */
    private Marker marker;


    /**
     * Creates a fresh menu on every call; the address argument only sets the displayed text, while
     * all three button listeners read the marker field at click time.
     */
    private void showMarkerMenu(final String addr) {
        final WhereAmIOptionMenuFragment optionMenu = new WhereAmIOptionMenuFragment();
        optionMenu.setAddress(addr);
        optionMenu.setStreetViewListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Street View is opened at the marker's position: a marker at 25.03, 121.56 gives
                // cbll=25.03,121.56 followed by the fixed trailing query text.
                Uri gmmIntentUri = Uri.parse("google.streetview:cbll=" + String.valueOf(marker.getPosition().latitude) + "," + String.valueOf(marker.getPosition().longitude) + "& cbp=1,yaw,,pitch,zoom&mz=mapZoom");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                startActivity(mapIntent);
            }
        });
        optionMenu.setRemoveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss() on the menu runs before a() on the marker, both on the same click.
                optionMenu.dismiss();
                marker.remove();
            }
        });
        optionMenu.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent();
                Bundle bundle=new Bundle();
                // The coordinates go out as doubles under NOW_LAT and NOW_LON and the tag, the
                // geocoded address, under MOD_ADDR; finish() afterwards takes this map off the
                // back stack.
                bundle.putDouble("NOW_LAT",marker.getPosition().latitude);
                bundle.putDouble("NOW_LON",marker.getPosition().longitude);
                bundle.putString("MOD_ADDR", (String)marker.getTag());
                intent.putExtras(bundle);
                intent.setClass(WhereAmIActivity.this,Report_Step1Activity.class);
                startActivity(intent);
                finish();
            }
        });

        optionMenu.show(getSupportFragmentManager(), "MARKER_OPTION_MENU");
    }

    /**
     * Prepares the request without starting it; onResume starts it. The permissions list is
     * captured by the callback so the granted set can be compared with exactly what was asked for.
     */
    private void initPermissions() {
        final ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        UIComponentPermissionRequest.UIComponentCallback callback = new UIComponentPermissionRequest.UIComponentCallback() {
            @Override
            public void onCanceled(UIComponentPermissionRequest helper) {
                exitWithoutPermission();
            }

            @Override
            public void onResult(UIComponentPermissionRequest helper, ArrayList<String> granted, ArrayList<String> denied) {
                ArraySet<String> permSet = new ArraySet<>(permissions);
                ArraySet<String> grantSet = new ArraySet<>(granted);
                // Set equality means every requested permission was granted; granting only coarse
                // location gives a one-element set that differs from the two-element request set,
                // and the activity exits.
                if (permSet.equals(grantSet)) {
                    mapFragment.getMapAsync(new OnMapReadyCallback() {

                        @Override
                        public void onMapReady(GoogleMap mMap) {
                            // Done only after the grant, because the Maps API throws a
                            // SecurityException when the my-location layer is enabled without
                            // location permission.
                            mMap.setMyLocationEnabled(true);
                            mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
                            mMap.getUiSettings().setMyLocationButtonEnabled(true);

                            // Brings the toggle in line with the map's current type each time this
                            // grant result arrives.
                            if (mMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
                                satelliteToggle.setChecked(true);
                            } else {
                                satelliteToggle.setChecked(false);
                            }
                        }
                    });
                } else {
                    exitWithoutPermission();
                }
            }

            // Left empty, so no explanation is shown when a rationale is needed.
            @Override
            public void onRationaleNeeded(UIComponentPermissionRequest helper, String[] perms) {
            }
        };
        // Each permission must be added to the helper before startRequest runs in onResume.
        permissionHelper = new UIComponentPermissionRequest(this, false, callback);
        for (String perm : permissions) {
            permissionHelper.addPermission(perm);
        }
    }

    /**
     * Used for both cancellation and a partial grant: a long toast explains the feature needs the
     * permissions, then the screen closes.
     */
    private void exitWithoutPermission() {
        Toast.makeText(this, "因您拒絕授予本功能必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back does not simply pop this screen: it starts Report_Step1Activity with no extras and
        // finishes, so no location reaches the report step this way.
        Intent intent=new Intent();
        intent.setClass(this,Report_Step1Activity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.where_am_i_map);
        // Runs before onResume so permissionHelper exists when startRequest is called.
        initPermissions();
        setTitle("查看我在哪裡");

        // The title bar cancel button behaves like back: start the report step without extras and
        // close.
        setTitleBarButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent();
                intent.setClass(WhereAmIActivity.this,Report_Step1Activity.class);
                startActivity(intent);
                finish();
            }
        });
        initTitleBar();

        // The coordinates arrive as strings; if either extra is missing or not numeric, parsing
        // throws and the activity fails to start.
        Bundle extras = getIntent().getExtras();
        final double markerLat=Double.parseDouble(extras.getString("myLat"));
        final double markerLon=Double.parseDouble(extras.getString("myLon"));

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.myGMap);

        // One listener serves both buttons and picks a map action by view id; an id matching
        // neither case leaves callback null and nothing is queued.
        View.OnClickListener btnOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnMapReadyCallback callback = null;
                switch (v.getId()) {
                    case R.id.getLocbutton1:
                        callback = new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap mMap) {

                                // Jumps to the starting coordinates at the current zoom, without
                                // animation.
                                CameraUpdate cu = CameraUpdateFactory.newLatLng(markerPosition);
                                mMap.moveCamera(cu);
                            }
                        };
                        break;
                    case R.id.satelliteBTN:
                        callback = new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap mMap) {
                                // Flips between normal and satellite and sets the toggle from the
                                // new type, so a toggle that is out of step is corrected on the
                                // next click.
                                if (mMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
                                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                    satelliteToggle.setChecked(false);
                                } else {
                                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                                    satelliteToggle.setChecked(true);
                                }

                            }
                        };
                        break;
                }
                if (callback != null) {
                    mapFragment.getMapAsync(callback);
                }
            }
        };
        // The views are looked up after the listener is built; the listener only reads
        // satelliteToggle when clicked, by which point it is set.
        satelliteToggle = (ToggleButton) findViewById(R.id.satelliteBTN);
        satelliteToggle.setOnClickListener(btnOnClickListener);
        locateButton = (Button) findViewById(R.id.getLocbutton1);
        locateButton.setOnClickListener(btnOnClickListener);


        // Must be assigned before the getMapAsync call below, whose callback reads it.
        markerPosition = (new LatLng(markerLat, markerLon));
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap mMap) {
                // Opens at zoom 16 on the passed coordinates; no marker is placed there, so the
                // first marker comes only from a map tap.
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(markerPosition, 16);
                mMap.moveCamera(cu);
                // Returning true consumes every marker click, so the map's default centring and
                // info window are skipped; the menu opens only when the tapped marker's tag equals
                // the current marker's tag.
                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {

                        if (marker.getTag().equals(WhereAmIActivity.this.marker.getTag())) {
                            showMarkerMenu((String) marker.getTag());
                        }
                        return true;
                    }
                });
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                    @Override
                    public void onMapClick(final LatLng latlng) {
                        // clear previously added marker

                        mapFragment.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap innerMap) {
                                // The previous marker is removed before the lookup, keeping at
                                // most one marker on the map, and it stays removed even if the
                                // lookup then fails.
                                try {
                                    if (marker != null) {
                                        WhereAmIActivity.this.marker.hideInfoWindow();
                                        WhereAmIActivity.this.marker.remove();
                                    }
                                    // Asks for at most one result in Traditional Chinese; an empty
                                    // list makes get(0) throw IndexOutOfBoundsException, which the
                                    // catch handles like a network failure.
                                    List<Address> addresses = new Geocoder(WhereAmIActivity.this, Locale.TRADITIONAL_CHINESE).getFromLocation(latlng.latitude, latlng.longitude, 1);
                                    Address address = addresses.get(0);
                                    // Only the first address line is kept; it becomes both the
                                    // marker tag and the menu text.
                                    final String addressText = address.getAddressLine(0);

                                    marker = innerMap.addMarker(new MarkerOptions()
                                            .position(latlng)
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_purple)));
                                    marker.setTag(addressText);
                                    // The camera animates to the tapped point, then a 50-pixel
                                    // vertical scroll offsets that point from the screen centre.
                                    CameraUpdate cu = CameraUpdateFactory.newLatLng(latlng);
                                    innerMap.animateCamera(cu);
                                    cu = CameraUpdateFactory.scrollBy(0, 50);
                                    innerMap.moveCamera(cu);
                                    showMarkerMenu(addressText);
                                } catch (IOException | IndexOutOfBoundsException e) {
                                    // When the lookup fails or finds no address, no marker is added
                                    // and no menu opens. The toast shows the raw coordinates instead.
                                    Toast.makeText(WhereAmIActivity.this, String.valueOf(latlng.latitude) + "\n" + String.valueOf(latlng.longitude) + "\n" + "網路連線過慢，google找不到地址", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Request code 0 must match the case forwarded in onRequestPermissionsResult.
        permissionHelper.startRequest(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turns the my-location layer and its button off while paused; the grant callback turns
        // them back on after the next resume's request.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                mMap.setMyLocationEnabled(false);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 0 is forwarded to the helper; other codes get just the superclass
        // call.
        switch (requestCode) {
            case 0:
                permissionHelper.handleResult(permissions, grantResults);
                break;
        }
    }
}
