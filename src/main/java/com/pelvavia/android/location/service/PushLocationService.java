/*
 * Tracks the device location for the push library and turns fixes into geofence enter and exit
 * events. A repeating alarm broadcasts to singleUpdateReceiver, which asks LocationManager for one
 * fix; that fix returns to the same receiver. Each accepted fix goes through
 * handleLocationChanged, then isBetterLocation, then handleNewLocation. handleNewLocation checks
 * it against every stored fence in mServiceHashMap, toggles each fence's trigger type when it is
 * crossed and persists the fence. The static mLocation holds the last accepted fix. The
 * satellite-status counter is shared by the GPS listener, the connectivity receiver and the fence
 * logic.
 */
package com.pelvavia.android.location.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Messenger;
import android.os.SystemClock;

import com.pelvavia.android.common.PushStatusCodes;
import com.pelvavia.android.http.NetworkStatus;
import com.pelvavia.android.location.PushGeofencePreference;
import com.pelvavia.android.location.PushLocation;
import com.pelvavia.android.location.PushLocationManager;
import com.pelvavia.android.location.geofence.PushGeofence;
import com.pelvavia.android.location.geofence.RoundGeofence;
import com.pelvavia.android.log.LogUtil;
import com.pelvavia.android.util.StrUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class PushLocationService extends GeoLocationService {
    public static final String ACTION_EXTRA_GEOLOCATION = "push-geolocation";
    /**
     * Sixty seconds in milliseconds; isBetterLocation treats a time gap beyond this as decisive.
     */
    private static final int TIME_DEVIATION = 1000 * 60;
    /**
     * Accuracy threshold in metres: a candidate whose accuracy radius is more than this much worse
     * counts as significantly less accurate.
     */
    private static final int MIN_DISTANCE = 200;
    /**
     * Ten minutes in milliseconds, used both as the first delay and as the repeat period of the
     * location alarm.
     */
    private static final int TIME_DEVIATION_MAX = 1000 * 60 * 10;
    /**
     * Number of consecutive qualifying fixes needed before a fence fires; with 1, the first
     * qualifying fix fires it.
     */
    private static final int LOCATION_TRIGGER_CHANCES = 1;
    public static enum LocationType
    {
        LocationTypeGPS,
        LocationTypeNetwork
    } 
    /**
     * Counts satellite-status events since GPS started or since the last reset; cleared by a GPS
     * fix, by the limit below and by removeGpsListener.
     */
    private int mGpsSearchCount = 0;
    private static final int GPS_SEARCH_COUNT_MAX = 30;
    private static final int MIN_DISTANCE_TO_STOP_GPS = 5000;
    
    /**
     * Last accepted fix, compared against each new candidate; static, so it is shared by every
     * instance of the service.
     */
    private static Location mLocation = null;
    private static LocationManager mLocationManager = null;
    
    private PushLocation mCurrentLocation;
    /**
     * While positive, handleNewLocation counts it down once per accepted fix; reaching zero clears
     * every fence's haveTriggerTime.
     */
    private int mTriggerTimer = 0;
    /**
     * One action serves both the alarm broadcast and the single-update location broadcast, so the
     * same receiver handles both.
     */
    private static final String SINGLE_LOCATION_UPDATE_ACTION = "com.pelvavia.android.location";

	@Override
    public void onCreate() {
	    LogUtil.info("com.pelvavia.android.service.geolocationservice", "onCreate:" + this);

	    // Messenger that clients use to send requests to this service through IncomingHandler.
	    mMessenger = new Messenger(new IncomingHandler(this));
        
        mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // The GPS status listener must be added here because onDestroy removes it.
        mLocationManager.addGpsStatusListener(mGpsStatusListener);
        
        IntentFilter filter = new IntentFilter();  
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);  
        getApplicationContext().registerReceiver(mConnectivityChanged, filter);
        
        IntentFilter locIntentFilter = new IntentFilter(SINGLE_LOCATION_UPDATE_ACTION);
        // Both receivers are registered on the application context and must be unregistered in
        // onDestroy, or the context keeps them alive.
        getApplicationContext().registerReceiver(singleUpdateReceiver,locIntentFilter);
        
        
        // The first alarm fires ten minutes after creation and repeats every ten minutes after
        // that; a fix is requested only when an alarm fires.
        scheduleSingleLocationUpdate(true,TIME_DEVIATION_MAX);
	    super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.debug("com.pelvavia.android.push.pushservice", "onStartCommand started, pid: " + android.os.Process.myPid());
        // A sticky restart delivers a null intent
        Object object = (intent != null && intent.getExtras() != null) ? intent.getExtras().get("location") : null;
        if(object != null){
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
    
            // Passing false considers every provider, including disabled ones.
            String provider = mLocationManager.getBestProvider(criteria, false);
            if (provider == null) {
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                provider = mLocationManager.getBestProvider(criteria, true);
                LogUtil.debug("com.pelvavia.android.service.geolocationservice", "No location provider found!");
            }else{
                Location location = (Location) object;
                // The supplied Location is pushed into the chosen provider as a test fix.
                setMockLocation(provider, location);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is why
        // the intent can be null above.
        return START_STICKY;
    }

	@Override
    public void onDestroy() {
	    super.onDestroy();
	    // Cancels the repeating alarm; the cancel matches the PendingIntent built with the same
	    // action and request code 0 in onCreate.
	    scheduleSingleLocationUpdate(false,TIME_DEVIATION_MAX);
	    mLocationManager.removeGpsStatusListener(mGpsStatusListener);
	    getApplicationContext().unregisterReceiver(mConnectivityChanged);
	    getApplicationContext().unregisterReceiver(singleUpdateReceiver);
    }
    
    @Override
    protected void addGeofence(PushGeofence pushGeofence, String packageName) {
        super.addGeofence(pushGeofence, packageName);
        // Confirms to the client with SUCCESS once the base class has stored the fence.
        sendMessageWithStatusCodeToClient(PushLocationManager.MESSAGE_WHAT_ADD, pushGeofence.getId(), PushStatusCodes.SUCCESS);
    }
	
    @Override
	protected void onAllGeofencesReceived() {
    	super.onAllGeofencesReceived();
    	// Checks fences against the freshest last known fix at once, rather than waiting up to ten
    	// minutes for the alarm.
    	handleLocationChanged(getLastBestLocation(new Date().getTime()));
	}
    

    private void scheduleSingleLocationUpdate(boolean on,long interval) {
        Intent i = new Intent(SINGLE_LOCATION_UPDATE_ACTION);
        // The same action and request code resolve to the same PendingIntent every call, so the
        // off branch can cancel the alarm set by the on branch.
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, i, 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        if(on){
            // ELAPSED_REALTIME_WAKEUP wakes the device, so fixes are still requested while the
            // screen is off.
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+interval, interval, pi);
        }else{
            alarmMgr.cancel(pi);
        }
    }
    
    private final BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {  
        public void onReceive(Context context, Intent intent) {
            try {
                LogUtil.debug("com.pelvavia.android.location", "get broadcast with action:" + intent.getAction());
                // Only a Wi-Fi connection resets the GPS search counter; other connectivity
                // changes do nothing.
                if(NetworkStatus.isConnectedAsWifi(context)){
                    removeGpsListener();
                }
            } catch (Exception e) {
            }
        }  
    };  
    
    private void handleNewLocation(Location location){
        LogUtil.info("com.pelvavia.android.service.geolocationservice", "Get new location: " + location + "  mfence:" + mServiceHashMap);
        double minDistanceToFence = Double.MAX_VALUE;
        double distanceToFence = 0;
        // An empty in-memory map is reloaded from preferences, so fences survive the service being
        // recreated.
        if(mServiceHashMap.size() <= 0){
            mServiceHashMap = PushGeofencePreference.instance().retriveData();
            LogUtil.debug("com.pelvavia.android.service.geolocationservice", "retrive data:" + mServiceHashMap);
        }
        mCurrentLocation = new PushLocation(location.getLatitude(), location.getLongitude());
        List<String> removeId = new ArrayList<String>();
        Iterator<String> iterator = mServiceHashMap.keySet().iterator();
        // Counts down once per accepted fix; when the count hits zero, partial trigger progress on
        // every fence is discarded.
        if(mTriggerTimer > 0){
            
            mTriggerTimer--;
            LogUtil.debug("com.pelvavia.android.service.geolocationservice", "mTriggerTimer:" + mTriggerTimer);
            if(mTriggerTimer == 0){
                removeGpsListener();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    PushGeofence fence = mServiceHashMap.get(key);
                    fence.haveTriggerTime = 0;
                }
            }
        }
        // Expired fences are collected and skipped; the rest feed the nearest-fence distance and
        // the enter or exit test.
        while (iterator.hasNext()) {
            String key = iterator.next();
            PushGeofence fence = mServiceHashMap.get(key);
            // The map key encodes the owning package together with the fence id, and
            // StrUtil.decodeAfter recovers the package part.
            String packageName = StrUtil.decodeAfter(key, fence.getId());
            if(!fence.isValid(new Date())){
                LogUtil.info("com.pelvavia.android.service.geolocationservice", "remove fence :" + fence + "  which is expired!");
                removeId.add(key);
                continue;
            }
            distanceToFence = fence.distanceToOrigin(mCurrentLocation);
            if(distanceToFence < minDistanceToFence){
                minDistanceToFence = distanceToFence;
            }
            // A distance equal to the radius counts as inside.
            if(!(distanceToFence > fence.getRadius())){
                
                // Inside the fence, it fires only if the last reported event was not ENTER; for
                // example, a fence last reported EXIT, now 80 from its origin with radius 100,
                // fires an enter.
                if(fence.haveTriggerType != PushGeofence.PUSH_GEOFENCE_TRIGGER_ENTER ){
                    LogUtil.info("com.pelvavia.android.service.geolocationservice", "the location will in a fence:" + fence.getId());
                    willGeofenceTriggered(fence, packageName , key,location);
                }
            }else{
                // Outside the fence, it fires only if the last reported event was ENTER, so
                // repeated fixes outside do not fire again.
                if(fence.haveTriggerType == PushGeofence.PUSH_GEOFENCE_TRIGGER_ENTER){
                    LogUtil.debug("com.pelvavia.android.service.geolocationservice", "the location will out of this fence:" + fence.getId());
                    willGeofenceTriggered(fence, packageName , key,location);
                }
            }
        }
        // If the nearest valid fence is farther than 5000, the GPS counter is reset; with no valid
        // fences the minimum stays Double.MAX_VALUE, so this always runs.
        if(minDistanceToFence > MIN_DISTANCE_TO_STOP_GPS){
            removeGpsListener();
        }
        // Removal happens after the loop, so the key set is not changed while it is being
        // iterated; each removed fence is dropped from both memory and storage.
        for (int i = 0; i < removeId.size(); i++) {
            String fenceid = removeId.get(i);
            mServiceHashMap.remove(fenceid);
            PushGeofencePreference.instance().removeGeofenceFromStored(fenceid);
        }
        // Clients receive every accepted fix, whether or not any fence fired.
        notifyClientLocation(location);
    }
    
    private void willGeofenceTriggered(PushGeofence fence,String packageName,String key,Location location){
        // Each call counts one qualifying fix; a fence fires once the count reaches
        // LOCATION_TRIGGER_CHANCES.
        fence.haveTriggerTime++;
        LogUtil.debug("com.pelvavia.android.service.geolocationservice", "willGeofenceTriggered id: " + fence.getId() + "  havetriggerType:" + fence.haveTriggerType + "  haveTriggerTime:"+fence.haveTriggerTime);
        if(fence.haveTriggerTime >= LOCATION_TRIGGER_CHANCES){
            didGeofenceTriggered(fence, packageName, key,location);
        }
    }
    
    private void didGeofenceTriggered(PushGeofence fence,String packageName,String key,Location location){
        // Firing any fence cancels the countdown and resets the GPS counter before the fence's
        // state changes.
        mTriggerTimer = 0;
        removeGpsListener();
        //得到新的tiggerType
        fence.haveTriggerTime = 0;
        LogUtil.info("com.pelvavia.android.service.geolocationservice", "didGeofenceTriggered id: " + fence.getId() + "  havetriggerType:" + fence.haveTriggerType);
        // The stored type flips on every firing, so events for one fence alternate between ENTER
        // and EXIT.
        if(fence.haveTriggerType == PushGeofence.PUSH_GEOFENCE_TRIGGER_ENTER){
            fence.haveTriggerType = PushGeofence.PUSH_GEOFENCE_TRIGGER_EXIT;
            geofenceTriggered(fence, PushGeofence.PUSH_GEOFENCE_TRIGGER_EXIT, packageName,location);
        }else{
            fence.haveTriggerType = PushGeofence.PUSH_GEOFENCE_TRIGGER_ENTER;
            geofenceTriggered(fence, PushGeofence.PUSH_GEOFENCE_TRIGGER_ENTER, packageName,location);
        }
        // The new trigger type is persisted, so after a restart the next event is still the
        // opposite one.
        PushGeofencePreference.instance().storeGeofence(fence, packageName ,key);
    }
    
    
	private final GpsStatus.Listener mGpsStatusListener = new GpsStatus.Listener() {  
        @Override  
        public void onGpsStatusChanged(int event) {  
            LogUtil.info("com.pelvavia.android.location", event + "");
            switch(event){   
            case GpsStatus.GPS_EVENT_STARTED:   
                // A fresh GPS session starts counting satellite updates from zero.
                mGpsSearchCount = 0;  
                break;   
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:  
                mGpsSearchCount++;   
                // After 31 satellite updates with no GPS fix in between, the counter resets and
                // starts over.
                if(mGpsSearchCount > GPS_SEARCH_COUNT_MAX){
                    mGpsSearchCount = 0;
                    removeGpsListener();
                }
                break;  
            case GpsStatus.GPS_EVENT_STOPPED:   
                removeGpsListener();
                break;  
            }  
        }  
    };
    
    /**
     * Decides whether a candidate fix should replace the current best. For example, with the
     * candidate 30 s newer and accuracy 250 m against 30 m, the delta is 220, which exceeds 200,
     * so it is rejected. A candidate 90 s newer is accepted whatever its accuracy.
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        // With no previous fix, any candidate is accepted.
        if (currentBestLocation == null) {
            return true;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TIME_DEVIATION;
        boolean isSignificantlyOlder = timeDelta < -TIME_DEVIATION;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // The cast to int truncates fractional metres, so a difference of 0.6 m counts as equal
        // accuracy.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > MIN_DISTANCE;

        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // A more accurate fix wins even when it is up to a minute older.
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    private boolean isSameProvider(String provider1, String provider2) {
        // Null-tolerant comparison: two null provider names count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    @SuppressLint("SimpleDateFormat")
    private String locationDescription(Location location){
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        if(location == null){
            // With no fix, only the current wall-clock time is shown.
            return "Time: " + format.format(new Date());
        }else{
            // Note that the coordinates are printed longitude first, then latitude.
            return "Time: " + format.format(new Date(location.getTime())) +" Provider: " + location.getProvider() + " ("+location.getLongitude()+","+location.getLatitude()+")";
        }
    }
    
    private void handleLocationChanged(Location location) {
        try {
            if (location == null) {
                return;
            }
            // Any GPS fix clears the satellite-status counter, so the 30-update limit counts only
            // updates without a fix.
            if(StrUtil.isEqual(location.getProvider(), LocationManager.GPS_PROVIDER)){
                mGpsSearchCount = 0;
            }
            // Rejected fixes are dropped entirely: they are not forwarded, stored or checked
            // against fences.
            if (isBetterLocation(location, mLocation)) {
                sendLocationToPushService(location);
                sendLocationToApplication(location);
                
                // A copy is stored, so later changes to the caller's Location object do not alter
                // the comparison baseline.
                mLocation = new Location(location);
                LogUtil.info("com.pelvavia.android.location", "new Location: " + locationDescription(mLocation));
                
                handleNewLocation(location);
            }
        } catch (Exception e) {
            LogUtil.error("com.pelvavia.android.location", "exception occured when get location listner StatusChanged", e);
        }
    }

    @Override
    protected void removeAll() {
        // The in-memory map and the stored copy are both cleared before the client is told
        // SUCCESS.
        if(mServiceHashMap != null){
            mServiceHashMap.clear();
        }
        PushGeofencePreference.instance().clear();
        sendMessageWithStatusCodeToClient(PushLocationManager.MESSAGE_WHAT_REMOVE_ALL, null, PushStatusCodes.SUCCESS);
    }
    
    private void notifyClientLocation(Location location){
        List<String> geofenceIdStrings = new ArrayList<String>();
        List<String> distanceStrings = new ArrayList<String>();
        Iterator<String> keyIterator = mServiceHashMap.keySet().iterator();
        while (keyIterator.hasNext()) {
            String keyString = keyIterator.next();
            // Every stored fence must be a RoundGeofence, or this cast throws ClassCastException.
            RoundGeofence fence = (RoundGeofence) mServiceHashMap.get(keyString);
            geofenceIdStrings.add(StrUtil.decodeThird(fence.getId()) + " lat:" + fence.getOrigin().getLatitude() + " lon:" + fence.getOrigin().getLongitude() + " radius:" + fence.getRadius());
            double distance = PushLocation.distanceBetween(location.getLatitude(), location.getLongitude(), fence.getOrigin().getLatitude(), fence.getOrigin().getLongitude());
            distanceStrings.add(String.valueOf(distance));
        } 
        Bundle data = new Bundle();
        data.putParcelable("location", location);
        // Fence descriptions and distances are built in the same map order, so the two lists line
        // up entry by entry.
        data.putString("push-geofence-id",  StrUtil.getStringFromList(geofenceIdStrings));
        data.putString("distance", StrUtil.getStringFromList(distanceStrings));
        sendMessageToClient(PushLocationManager.MESSAGE_WHAT_LOCATION, data);
    }

    private void setMockLocation(String provider,Location location){
        if(mLocationManager != null){
            // Registers the provider as a test provider; this needs mock-location access on the
            // device, or LocationManager throws SecurityException.
            mLocationManager.addTestProvider(provider, false, false, false, false, false, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
            mLocationManager.setTestProviderLocation(provider, location);
        }
    }
    
    /**
     * Only clears the satellite-status counter; nothing else is changed.
     */
    private void removeGpsListener(){
        mGpsSearchCount = 0;
    }
    
    
    /**
     * Picks among every provider's last known fix. A fix newer than minTime wins by best accuracy.
     * Failing that, the newest older fix wins. For example, with minTime set to now, GPS 5 min old
     * at 10 m and network 1 min old at 500 m, both are older, so network wins. A fix stamped
     * exactly at minTime is never chosen; returns null if no provider has a fix.
     */
    private Location getLastBestLocation(long minTime) {
        Location bestResult = null;
        float bestAccuracy = Float.MAX_VALUE;
        long bestTime = Long.MIN_VALUE;

        List<String> matchingProviders = mLocationManager.getAllProviders();
        for (String provider : matchingProviders) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null) {
                float accuracy = location.getAccuracy();
                long time = location.getTime();

                if (time > minTime && accuracy < bestAccuracy) {
                    bestResult = location;
                    bestAccuracy = accuracy;
                    bestTime = time;
                }else if(time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime){
                    bestResult = location;
                    bestTime = time;
                }
            }
        }
        return bestResult;
     }
    protected BroadcastReceiver singleUpdateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Location updates delivered through a PendingIntent carry the fix under this key.
            String key = LocationManager.KEY_LOCATION_CHANGED;
            // The alarm broadcast carries no extras; only location updates do
            Location location = intent.getExtras() == null ? null : (Location)intent.getExtras().get(key);
            // No fix means the alarm fired, so one fine, low-power fix is requested and delivered
            // back to this same receiver.
            if(location == null){
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                mLocationManager.requestSingleUpdate(criteria, getSingleUpdateLocationPendingIntent());
            }else{
                handleLocationChanged(location);
                LogUtil.debug("com.pelvavia.android.location", "get single update location" + locationDescription(location));
                // Drops the single-update registration tied to this PendingIntent once its fix has
                // been handled.
                mLocationManager.removeUpdates(getSingleUpdateLocationPendingIntent());
            }
        }
    };
    private PendingIntent getSingleUpdateLocationPendingIntent(){
        Intent intent = new Intent(SINGLE_LOCATION_UPDATE_ACTION);
        // FLAG_UPDATE_CURRENT keeps the one PendingIntent for this action and request code and
        // refreshes its extras, so request and removeUpdates refer to the same registration.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
