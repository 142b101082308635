package com.drabetix.clapp.ui.activities;

import android.location.Address;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.drabetix.clapp.Clapp;
import com.drabetix.clapp.R;
import com.drabetix.clapp.data.LatLngBoundry;
import com.drabetix.clapp.data.LocationFormatter;
import com.drabetix.clapp.data.RxUtil;
import com.drabetix.clapp.dataAccess.SearchAreas;
import com.drabetix.clapp.service.DeviceLocation;
import com.drabetix.clapplib.Ad;
import com.drabetix.clapplib.SearchArea;

import rx.Observable;
import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * Shows where an ad is, on the map fragment of its layout: the ad's own coordinates when the page
 * gave them, else the "address" extra (found in the ad's text) looked up near the ad's area.
 */
public class AdMapActivity extends AppCompatActivity {
    /**
     * How far around the centre of the ad's area a looked-up address may lie.
     */
    static final float AREA_RADIUS_MILES = 50;

    TextView placeView;
    Subscription geocodeSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Clapp.setActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_map);

        final Ad ad = Ad.fromBundle(this, getIntent().getExtras());
        final String address = getIntent().getStringExtra("address");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(ad.title());
        toolbar.setSubtitle(ad.location());
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        placeView = (TextView) findViewById(R.id.place);

        if (ad.latitude() != 0.0 || ad.longitude() != 0.0) {
            LatLng position = new LatLng(ad.latitude(), ad.longitude());
            placeView.setText(LocationFormatter.toString(position));
            showOnMap(ad.title(), position);
        } else if (TextUtils.isEmpty(address)) {
            placeView.setText(ad.location());
        } else {
            placeView.setText(address);
            geocodeSubscription = geocode(ad, address)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .toSingle()
                    .subscribe(new SingleSubscriber<Address>() {
                        @Override
                        public void onSuccess(Address found) {
                            if (found != null) {
                                placeView.setText(LocationFormatter.toString(found));
                                showOnMap(ad.title(), new LatLng(found.getLatitude(), found.getLongitude()));
                            }
                        }

                        @Override
                        public void onError(Throwable error) {
                        }
                    });
        }
    }

    /**
     * Once the map is ready, puts a marker titled with the ad's title at the position and moves
     * the camera there.
     */
    void showOnMap(final String title, final LatLng position) {
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                map.addMarker(new MarkerOptions().position(position).title(title));
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
            }
        });
    }

    /**
     * Emits the first match of the address inside the box around the centre of the ad's area,
     * or null when the area or a match is not found.
     */
    static Observable<Address> geocode(final Ad ad, final String address) {
        return Observable.defer(new Func0<Observable<Address>>() {
            @Override
            public Observable<Address> call() {
                SearchArea area = ad.searchArea(Clapp.getApplicationContext());
                LatLng center = (area == null) ? null : SearchAreas.findLocationLatLng(area.getHostName(), area.getArea());
                if (center == null) {
                    return Observable.just(null);
                }

                LatLngBoundry boundry = new LatLngBoundry(center, AREA_RADIUS_MILES);
                LatLngBounds bounds = new LatLngBounds(
                        new LatLng(boundry.getLowerLeftLatitude(), boundry.getLowerLeftLongitude()),
                        new LatLng(boundry.getUpperRightLatitude(), boundry.getUpperRightLongitude()));
                return DeviceLocation.geocodeAddress(address, bounds);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RxUtil.safeUnsubscribe(geocodeSubscription);
    }
}
