/*
 * Takes a one-time location reading at construction when coarse or fine location permission is
 * granted. It prefers the network provider and falls back to GPS only when the network gives no
 * fix. It registers itself for updates on each provider it queries, but onLocationChanged is
 * empty, so location and the coordinates keep the snapshot from construction. getLatitude and
 * getLongitude read that snapshot, and stopLocationUpdates unregisters the listener. It extends
 * Service, yet it is built directly with a context, and onBind returns null.
 */
package com.brameno.ad.sdk.remote;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

public final class LocationTracker extends Service implements LocationListener
{
	private final Context context;
 
	// Flag for GPS status
    boolean isGPSEnabled = false;
 
    // Flag for network status
    boolean isNetworkEnabled = false;
 
    // Flag for whether any location provider is enabled
    boolean canGetLocation= false;
 
    /**
     * Null until a provider returns a last known fix; the getters then read from it.
     */
    Location location; // Location
    /**
     * Defaults to 0.0, which the getters return when no fix was found.
     */
    double latitude; // Latitude
    double longitude; // Longitude
    
    // Declaring a Location Manager
    protected LocationManager locationManager;
   
    public LocationTracker(Context context) {
    	   	
        this.context = context;
        // Writes the static flag that the next line reads; the returned value itself is not used.
        hasLocationPermission(context);
    	
        if (hasLocationPermission)
        	getLocation();
    }
    
    
    /**
     * Static, so every instance sees the result of the most recent check by any instance.
     */
    private static boolean hasLocationPermission = false;
    private static boolean hasLocationPermission(Context ctx){
    	
    	// Either permission is enough, and a null context counts as no permission.
    	if (ctx != null &&
    			(ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
    			ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
    		hasLocationPermission = true;
    	else
    		hasLocationPermission = false;
    	
    	return hasLocationPermission;
    }
    
    private Location getLocation() {
    	try {
            locationManager = (LocationManager) context
                    .getSystemService(LOCATION_SERVICE);
 
            // getting GPS status
            isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
 
            // getting network status
            isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
 
            // With both providers off, no updates are registered and location stays null.
            if (!isGPSEnabled && !isNetworkEnabled) {
            	canGetLocation=false;
            } else {
                this.canGetLocation = true;
                // First get location from Network Provider
                if (isNetworkEnabled) {
                	// Asks for updates every 500 ms with no minimum distance. Registering without
                	// a Looper uses the calling thread's Looper and throws on a thread without
                	// one; the catch below then leaves location null.
                	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,500, 0,	this);
                    if (locationManager != null) {
                    	location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                             latitude = location.getLatitude();
                             longitude = location.getLongitude();
                        }
                    }
                }
 
                // If GPS enabled, get latitude/longitude using GPS Services
                if (isGPSEnabled) {
                    // GPS is queried only when the network provider gave no last known fix.
                    if (location == null) {
                    	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,500, 0,	this);
                        if (locationManager != null) {
                        	location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }
                        }
                    }
                }
            }
 
        } catch (Exception e) {
            // Also catches the SecurityException thrown if permission is missing when the
            // LocationManager is called. Fields set before the throw keep their values.
            e.printStackTrace();
        }
 
        return location;
    }
    
    /**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app
     * */
    public final void stopLocationUpdates(){
        // Without this call, the registrations made in getLocation stay active.
        if(locationManager != null){
        	locationManager.removeUpdates(LocationTracker.this);
        }       
    }
     
    /**
     * Function to get latitude
     * */
    public final double getLatitude(){
        // Refreshes from the stored Location, which never changes after construction; with no fix
        // the result is 0.0.
        if(location != null){
            latitude = location.getLatitude();
        }
         
        // return latitude
        return latitude;
    }
     
    /**
     * Function to get longitude
     * */
    public final double getLongitude(){
        if(location != null){
            longitude = location.getLongitude();
        }
         
        // return longitude
        return longitude;
    }
    
    @Override
    public final void onLocationChanged(Location location) {
    }
 
    @Override
    public final void onProviderDisabled(String provider) {
    }
 
    @Override
    public final void onProviderEnabled(String provider) {
    }
 
    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
 
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
