/*
 * Follows activity starts and stops through lifecycle callbacks that Caldavio.setContext
 * registers. When a stop leaves no activity started, it saves Partner state to the
 * "com.caldavio.caldavioLib" preferences and stops the CaldavioOverlay service.
 */
package me.caldavio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashMap;

import me.caldavio.model.Partner;

/**
 * Tracks each activity instance, with 1 for started and 0 for stopped. When no entry is 1,
 * the app is treated as being in the background.
 */
public class CaldavioApplicationCallbackListener implements Application.ActivityLifecycleCallbacks {
    /**
     * Maps each key() string to 1 or 0. An entry lives from the activity's first start until it is
     * destroyed.
     */
    HashMap<String,Integer> activities = new HashMap<>();
    CaldavioApplicationCallbackListener() {
        super();
    }
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Keyed by instance, so two instances of the same activity class have an entry each.
        activities.put( key(activity), 1 );
        applicationStatus(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A stopped activity keeps its entry at 0 until it is destroyed, so it no longer counts as
        // being in the foreground.
        activities.put(key(activity), 0);
        applicationStatus(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Removing the entry on destroy keeps the map from growing with each new instance.
        activities.remove(key(activity));

    }
    private static String key(Activity activity) {
        return activity.getLocalClassName() + "@" + System.identityHashCode(activity);
    }
    /**
     * An empty map also counts as background, for example before any activity has started.
     */
    private boolean isBackGround(){
        for (String key : activities.keySet()) {
            if(activities.get(key) == 1)
                return false;
        }
        return true;
    }
    private void applicationStatus(Activity activity){
        if(isBackGround()){
            // Runs each time the last started activity stops. Stopping the overlay service hides
            // its alert windows, so they do not stay over other apps.
            SharedPreferences uData = activity.getSharedPreferences("com.caldavio.caldavioLib", Context.MODE_PRIVATE);
            Partner.getInstance().saveToPhone(uData);


            Intent stopIntent = new Intent(activity, CaldavioOverlay.class );
            activity.stopService(stopIntent);
        }
    }
}
