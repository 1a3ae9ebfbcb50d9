/*
 * Lets the user pick a location on a map and hands it back to the calling screen as an activity
 * result instead of starting a new screen. The map opens at the myLat and myLon string extras;
 * tapping the map reverse-geocodes the point, replaces the current marker and opens the option
 * menu. Confirming sets result code 99 with NOW_LAT, NOW_LON and MOD_ADDR and finishes, while back
 * and cancel just finish, so the caller gets the default canceled result. Location permissions are
 * requested on each resume, and the my-location layer is enabled only once both fine and coarse
 * location are granted, otherwise the screen closes. Map work is queued through
 * mapFragment.getMapAsync.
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

public class WhereAmIForRoadSideLocationActivity extends BaseActivity {
    /**
     * Map host; map operations here are queued through its getMapAsync and run once the map is
     * ready.
     */
    private SupportMapFragment mapFragment;
    /**
     * Start point parsed from the extras; the locate button returns the camera here.
     */
    private LatLng markerPosition;
    private Button locateButton;
    /**
     * Reflects the map type, checked for satellite; updated from the map both on click and when
     * permissions are granted.
     */
    private ToggleButton satelliteToggle;
    /**
     * Built in onCreate, started in onResume and given results in onRequestPermissionsResult.
     */
    private UIComponentPermissionRequest permissionHelper;
    /**
     * Current user-placed marker, null until the first successful tap; its tag carries the
     * geocoded address sent back on confirm.
     */
    private Marker marker;

    /**
     * Each call creates a new menu; its listeners read the marker field when clicked, so they act
     * on whichever marker is current then.
     */
    private void showMarkerMenu(final String addr) {
        final WhereAmIOptionMenuFragment optionMenu = new WhereAmIOptionMenuFragment();
        optionMenu.setAddress(addr);
        optionMenu.setStreetViewListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Street View opens at the marker's latitude and longitude, joined by a comma
                // after cbll=, with the rest of the query text fixed.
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
                // The caller reads these three extras back; the coordinates travel as doubles,
                // unlike the string extras this screen receives.
                bundle.putDouble("NOW_LAT",marker.getPosition().latitude);
                bundle.putDouble("NOW_LON",marker.getPosition().longitude);
                bundle.putString("MOD_ADDR", (String)marker.getTag());
                intent.putExtras(bundle);
                //statecode 99: 獲得編修地址
                WhereAmIForRoadSideLocationActivity.this.setResult(99,intent);
                finish();
            }
        });

        optionMenu.show(getSupportFragmentManager(), "MARKER_OPTION_MENU");
    }

    /**
     * Sets up the request without starting it; the list is final so the result callback compares
     * against exactly these two permissions.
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
                // Equal sets mean both permissions were granted; if only one is, the one-element
                // granted set differs from the two-element request and the screen exits.
                if (permSet.equals(grantSet)) {
                    mapFragment.getMapAsync(new OnMapReadyCallback() {

                        @Override
                        public void onMapReady(GoogleMap mMap) {
                            // Unlike the report-step map, the compass is hidden here too; the
                            // my-location layer is enabled only after the grant because the Maps
                            // API throws a SecurityException without location permission.
                            mMap.getUiSettings().setCompassEnabled(false);
                            mMap.setMyLocationEnabled(true);
                            mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
                            mMap.getUiSettings().setMyLocationButtonEnabled(true);

                            // Aligns the toggle with the map's current type whenever this grant
                            // result arrives.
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

            // Empty, so nothing is shown when a rationale is needed.
            @Override
            public void onRationaleNeeded(UIComponentPermissionRequest helper, String[] perms) {
            }
        };
        // Permissions are added one at a time and must all be in place before onResume starts the
        // request.
        permissionHelper = new UIComponentPermissionRequest(this, false, callback);
        for (String perm : permissions) {
            permissionHelper.addPermission(perm);
        }
    }

    /**
     * Shared by cancellation and a partial grant: a long toast, then the screen closes without a
     * result.
     */
    private void exitWithoutPermission() {
        Toast.makeText(this, "因您拒絕授予本功能必需取得之權限，故無法使用本功能。", Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Back only finishes, so the caller receives no location data.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.where_am_i_map);

        // Must run here, before onResume calls startRequest on the helper.
        initPermissions();
        setTitle("查看我在哪裡");
        // If an extra is missing or its string is not numeric, parsing throws and the activity
        // does not start.
        Bundle extras = getIntent().getExtras();
        final double markerLat = Double.parseDouble(extras.getString("myLat"));
        final double markerLon = Double.parseDouble(extras.getString("myLon"));

        // Cancel matches back: it closes without calling setResult.
        setTitleBarButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        initTitleBar();
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.myGMap);
        satelliteToggle = (ToggleButton) findViewById(R.id.satelliteBTN);
        locateButton = (Button) findViewById(R.id.getLocbutton1);
        // One listener handles both buttons, choosing the map action by view id; any other id
        // leaves callback null and nothing is queued.
        View.OnClickListener btnOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnMapReadyCallback callback = null;
                switch (v.getId()) {
                    case R.id.getLocbutton1:
                        callback = new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap mMap) {
                                // Instant jump to the start point, keeping the current zoom.
                                CameraUpdate cu = CameraUpdateFactory.newLatLng(markerPosition);
                                mMap.moveCamera(cu);

                            }
                        };
                        break;
                    case R.id.satelliteBTN:
                        callback = new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap mMap) {
                                // Switches between normal and satellite and sets the toggle from
                                // the resulting type.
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
        satelliteToggle.setOnClickListener(btnOnClickListener);
        locateButton.setOnClickListener(btnOnClickListener);


        // Assigned before the getMapAsync below, whose callback reads it.
        markerPosition = (new LatLng(markerLat, markerLon));
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap mMap) {
                // Animates to zoom 16 on the start point; no marker exists until the user taps.
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(markerPosition, 16);
                mMap.animateCamera(cu);

                // Returning true consumes the click, skipping the map's default centring and info
                // window; the menu opens only for a marker whose tag equals the current marker's.
                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {

                        if (marker.getTag().equals(WhereAmIForRoadSideLocationActivity.this.marker.getTag())) {
                            showMarkerMenu((String) marker.getTag());
                        }

                        return true;
                    }
                });
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                    @Override
                    public void onMapClick(final LatLng latlng) {
                        mapFragment.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap innerMap) {
                                try {
                                    // The old marker goes before the lookup, so at most one marker
                                    // is on the map, and it stays gone if the lookup fails.
                                    if (marker != null) {
                                        WhereAmIForRoadSideLocationActivity.this.marker.hideInfoWindow();
                                        WhereAmIForRoadSideLocationActivity.this.marker.remove();
                                    }
                                    // At most one Traditional Chinese result is requested; an
                                    // empty list makes get(0) throw IndexOutOfBoundsException,
                                    // caught like an I/O failure.
                                    List<Address> addresses = new Geocoder(WhereAmIForRoadSideLocationActivity.this, Locale.TRADITIONAL_CHINESE).getFromLocation(latlng.latitude, latlng.longitude, 1);
                                    Address address = addresses.get(0);
                                    // The first address line becomes both the marker tag and the
                                    // menu text.
                                    final String addressText = address.getAddressLine(0);

                                    marker = innerMap.addMarker(new MarkerOptions()
                                            .position(latlng)
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_purple)));
                                    marker.setTag(addressText);
                                    // Here the jump to the tap is instant and the 50-pixel
                                    // vertical scroll is animated, the reverse of the report-step
                                    // map.
                                    CameraUpdate cu = CameraUpdateFactory.newLatLng(latlng);
                                    innerMap.moveCamera(cu);
                                    cu = CameraUpdateFactory.scrollBy(0, 50);
                                    innerMap.animateCamera(cu);
                                    showMarkerMenu(addressText);
                                } catch (IOException | IndexOutOfBoundsException e) {
                                    // When the lookup fails or finds no address, no marker is added
                                    // and no menu opens. The toast shows the raw coordinates.
                                    Toast.makeText(WhereAmIForRoadSideLocationActivity.this, String.valueOf(latlng.latitude) + "\n" + String.valueOf(latlng.longitude) + "\n" + "網路連線過慢，google找不到地址", Toast.LENGTH_SHORT).show();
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
        // Disables the my-location layer and button while paused; the grant callback re-enables
        // them after resume.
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
        // Only code 0 reaches the helper; any other code gets just the superclass handling.
        switch (requestCode) {
            case 0:
                permissionHelper.handleResult(permissions, grantResults);
                break;
        }
    }
}
