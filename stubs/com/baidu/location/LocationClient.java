// Small stand-in for the Baidu location SDK (com.baidu.location), written for this app over
// Android's LocationManager and Geocoder; called members only.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Location client: asks the device for fixes and hands them to the registered listeners. */
public class LocationClient {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    private final Geocoder geocoder;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private final LocationListener updates = this::deliver;
    private boolean started;

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        geocoder = new Geocoder(context);
    }

    /** Whether the client is started. */
    public boolean isStarted() {
        return started;
    }

    /** Registers a listener. */
    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Unregisters a listener. */
    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    /** Starts: asks the enabled GPS and network providers for fixes. */
    public void start() {
        if (started) {
            return;
        }
        boolean requested = false;
        Location last = null;
        for (String provider : PROVIDERS) {
            try {
                if (!locationManager.isProviderEnabled(provider)) {
                    continue;
                }
                // Fixes keep coming about once a second until stop(), and nothing here can change
                // that; Baidu's client, left at its default scan span, locates only once.
                locationManager.requestLocationUpdates(provider, 1000L, 0f, updates, Looper.getMainLooper());
                requested = true;
                Location known = locationManager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
            } catch (SecurityException ex) {
                // no location permission for this provider: try the next one
            }
        }
        started = requested;
        if (!requested) {
            notifyListeners(new BDLocation(0, 0, null, BDLocation.TypeServerError));
        } else if (last != null) {
            // The last known fix reaches the listeners synchronously, before start() returns;
            // Baidu's client hands its results over later, through its service.
            deliver(last);
        }
    }

    /** Stops asking for fixes. */
    public void stop() {
        started = false;
        locationManager.removeUpdates(updates);
    }

    private void deliver(Location location) {
        if (!started) {
            return;
        }
        int type = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        notifyListeners(new BDLocation(location.getLatitude(), location.getLongitude(),
                addressOf(location), type));
    }

    // First address line the Geocoder knows for the fix, or null.
    private String addressOf(Location location) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (IOException ex) {
            // no address for this fix
        }
        return null;
    }

    private void notifyListeners(BDLocation location) {
        // a copy: listeners may unregister themselves while being called
        for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }
}
