/*
 * Keeps cached copies of three global settings and forwards their changes to Handler subscribers.
 * The constructor reads all three values, then registers one ContentObserver for the three setting
 * URIs. The observer runs on the main looper, re-reads the setting whose URI changed and posts the
 * new string to that setting's RegistrantList. Subscribing posts the current cached value at once,
 * so a subscriber learns the state without waiting for a change. release() stops the observer but
 * leaves subscribers registered.
 */
package com.bytedance.radioservice.listener;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RegistrantList;
import android.provider.Settings;

public class UserLocationAwarenessListener {


    /**
     * Setting keys read through Settings.Global; each key has its own cached string and its own
     * subscriber list below.
     */
    public static final String SETTINGS_GLOBAL_USER_LOCATION_CHANGE="user_location_state_change";
    public static final String SETTINGS_GLOBAL_USER_LEARNING_PROGRESS="user_home_company_learning_progress";
    public static final String SETTINGS_GLOBAL_USER_LOCATION_STATE="user_location_state";
    private final Context mContext;
    private final RegistrantList mLocationStateChangeRegistrant = new RegistrantList();
    private final RegistrantList mLearningProgressRegistrant = new RegistrantList();
    private final RegistrantList mLocationStateRegistrant = new RegistrantList();

    /**
     * Cached values are never null, because readSetting turns a missing setting into an empty
     * string.
     */
    private String mLocationStateChange = "";
    private String mLearningProgress = "";
    private String mLocationState = "";

    private final ContentObserver mSettingsObserver;


    /**
     * Subscribes h to the location-change key, which is a different key from the location-state
     * key used by registerForLocationStateChanged; h gets a message with the cached value right
     * away.
     */
    public void registerForLocationStateChange(Handler h,int what,Object obj){
        register(h,what,obj,mLocationStateChangeRegistrant,mLocationStateChange);
    }

    public void unregisterForLocationStateChange(Handler h){
        unregister(h,mLocationStateChangeRegistrant);
    }

    public void registerForLearningProgressChanged(Handler h,int what,Object obj){
        register(h,what,obj,mLearningProgressRegistrant,mLearningProgress);
    }

    public void unregisterForLearningProgressChanged(Handler h){
        unregister(h,mLearningProgressRegistrant);
    }

    public void registerForLocationStateChanged(Handler h,int what,Object obj){
        register(h,what,obj,mLocationStateRegistrant,mLocationState);
    }

    public void unregisterForLocationStateChanged(Handler h){
        unregister(h,mLocationStateRegistrant);
    }

    public UserLocationAwarenessListener(Context context){
        mContext = context;
        // Reads the current values so that the first register call posts real data rather than the
        // empty initial strings.
        mLocationStateChange = readSetting(SETTINGS_GLOBAL_USER_LOCATION_CHANGE);
        mLearningProgress = readSetting(SETTINGS_GLOBAL_USER_LEARNING_PROGRESS);
        mLocationState = readSetting(SETTINGS_GLOBAL_USER_LOCATION_STATE);
        mSettingsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if(uri != null){
                    // A change to the change key also re-reads the location state and notifies
                    // state subscribers only when the value differs from the cache. For example,
                    // with "A" cached, reading "A" sends nothing, while reading "B" stores and
                    // sends "B".
                    if(uri.equals(Settings.Global.getUriFor(SETTINGS_GLOBAL_USER_LOCATION_CHANGE))){
                        mLocationStateChange = readSetting(SETTINGS_GLOBAL_USER_LOCATION_CHANGE);
                        notifyRegistrants(mLocationStateChangeRegistrant,mLocationStateChange);
                        final String locationState = readSetting(SETTINGS_GLOBAL_USER_LOCATION_STATE);
                        if(!locationState.equals(mLocationState)){
                            mLocationState = locationState;
                            notifyRegistrants(mLocationStateRegistrant,mLocationState);
                        }
                    }else if(uri.equals(Settings.Global.getUriFor(SETTINGS_GLOBAL_USER_LEARNING_PROGRESS))){
                        mLearningProgress = readSetting(SETTINGS_GLOBAL_USER_LEARNING_PROGRESS);
                        notifyRegistrants(mLearningProgressRegistrant,mLearningProgress);
                    }else if(uri.equals(Settings.Global.getUriFor(SETTINGS_GLOBAL_USER_LOCATION_STATE))){
                        // A direct state-key change notifies without comparing, so state
                        // subscribers can receive the same value twice if the change-key branch
                        // already delivered it.
                        mLocationState = readSetting(SETTINGS_GLOBAL_USER_LOCATION_STATE);
                        notifyRegistrants(mLocationStateRegistrant,mLocationState);
                    }
                }
            }
        };
        // notifyForDescendants is false, so only changes to these exact URIs reach the observer.
        context.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(SETTINGS_GLOBAL_USER_LOCATION_CHANGE), false, mSettingsObserver);
        context.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(SETTINGS_GLOBAL_USER_LEARNING_PROGRESS), false, mSettingsObserver);
        context.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(SETTINGS_GLOBAL_USER_LOCATION_STATE), false, mSettingsObserver);


    }

    /**
     * After this call the cached values stop updating, and registrants are not cleared.
     */
    public void release(){
        mContext.getContentResolver().unregisterContentObserver(mSettingsObserver);
    }

    private String readSetting(String key) {
        String value = Settings.Global.getString(mContext.getContentResolver(), key);
        return value == null ? "" : value;
    }

    /**
     * The string travels as the AsyncResult result; the user object and the exception are null.
     */
    private static void notifyRegistrants(RegistrantList registrantList,String msg){
        registrantList.notifyRegistrants(new AsyncResult(null,msg,null));
    }

    /**
     * Null handlers are ignored. After adding h, it sends h one message with the given what and an
     * AsyncResult holding obj and the current cached value.
     */
    private static void register(Handler h,int what, Object obj,RegistrantList registrantList,String msg){
        if (h == null) {
            return;
        }
        registrantList.addUnique(h, what, obj);
        h.sendMessage(Message.obtain(null,what,new AsyncResult(obj,msg,null)));
    }
    /**
     * Removal is keyed by handler only, and a null handler is ignored.
     */
    private static void unregister(Handler h,RegistrantList registrantList){
        if( h == null ) {
            return;
        }
        registrantList.remove(h);
    }
}
