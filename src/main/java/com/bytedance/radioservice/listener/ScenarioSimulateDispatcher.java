/*
 * Feeds simulated scenario states from broadcasts into a
 * RadioServiceListener.phoneListenerCallback. registerReceiver subscribes a caller-supplied
 * receiver to eight actions, accepting only senders that hold the scenario simulation permission.
 * handleIntent maps an intent's action and extras onto a callback call, or onto an
 * AirportStatsUtils request. It returns true for any of the eight actions and false otherwise,
 * leaving other intents to the caller.
 */
package com.bytedance.radioservice.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.bytedance.radioservice.sns.airport.AirportStatsUtils;

/**
 * Holds static helpers only; the private constructor prevents instantiation.
 */
final class ScenarioSimulateDispatcher {
    private ScenarioSimulateDispatcher() {
    }

    static void registerReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bytedance.radioservice.SIMULATE_ELEVATOR_MODE");
        intentFilter.addAction("com.bytedance.radioservice.SCENARIO_DEBUG_POPUP_CHANGED");
        intentFilter.addAction("com.bytedance.radioservice.SIMULATE_SUBWAY_MODE");
        intentFilter.addAction("com.bytedance.radioservice.SIMULATE_HST_STATE");
        intentFilter.addAction("com.bytedance.radioservice.SIMULATE_AIRPORT_MODE");
        intentFilter.addAction("com.bytedance.radioservice.REQUEST_LATEST_AIRPORT_STATS");
        intentFilter.addAction("com.bytedance.radioservice.SIMULATE_AIRPORT_QCOM_MODE");
        intentFilter.addAction("com.bytedance.radioservice.SIMULATE_AIRPORT_LOCATION");
        // RECEIVER_EXPORTED lets other apps send these actions, limited by the broadcastPermission
        // argument. With a null scheduler, onReceive runs on the main thread.
        context.registerReceiver(
                receiver,
                intentFilter,
                "com.bytedance.radioservice.permission.SCENARIO_SIMULATE",
                null,
                Context.RECEIVER_EXPORTED);
    }

    /**
     * The intent must be non-null. With a null callback, the state actions are still consumed and
     * return true, but nothing is notified.
     */
    static boolean handleIntent(Context context, Intent intent, RadioServiceListener.phoneListenerCallback callback) {
        String action = intent.getAction();
        if ("com.bytedance.radioservice.SIMULATE_HST_STATE".equals(action)) {
            // A missing extra defaults to 0 for the HST and elevator actions.
            int hstState = intent.getIntExtra("hst_state", 0);
            if (callback != null) {
                callback.notifyHstStateChanged(hstState);
            }
            return true;
        }
        if ("com.bytedance.radioservice.SIMULATE_ELEVATOR_MODE".equals(action)) {
            int state = intent.getIntExtra("elevator_state", 0);
            if (callback != null) {
                callback.notifyElevatorSensorStateChanged(state);
            }
            return true;
        }
        if ("com.bytedance.radioservice.SCENARIO_DEBUG_POPUP_CHANGED".equals(action)) {
            boolean popupVisible = intent.getBooleanExtra("scenario_debug_popup", false);
            if (callback != null) {
                callback.notifyScenarioDebugPopupChanged(popupVisible);
            }
            return true;
        }
        if ("com.bytedance.radioservice.SIMULATE_SUBWAY_MODE".equals(action)) {
            // A missing subway_state defaults to -1. State 2 maps to fence 1, and every other
            // value, including -1, maps to fence 0. The raw state is then forwarded, so state 2
            // gives notifyFenceChanged(1) followed by notifySensorStateChanged(2).
            int state = intent.getIntExtra("subway_state", -1);
            if (callback != null) {
                if (state == 2) {
                    callback.notifyFenceChanged(1);
                } else {
                    callback.notifyFenceChanged(0);
                }
                callback.notifySensorStateChanged(state);
            }
            return true;
        }
        if ("com.bytedance.radioservice.SIMULATE_AIRPORT_MODE".equals(action)) {
            int state = intent.getIntExtra("airport_state", -1);
            if (callback != null) {
                // A missing airport_state gives -1; the event is stamped with the current
                // wall-clock time and the flag true.
                callback.notifyAirportSensorStateChanged(new AirportStatsUtils.SensorStateEvent(
                        state,
                        System.currentTimeMillis(),
                        true
                ));
            }
            return true;
        }
        if ("com.bytedance.radioservice.REQUEST_LATEST_AIRPORT_STATS".equals(action)) {
            // Runs whether or not a callback exists, sending the stats through AirportStatsUtils
            // with a fixed source tag.
            AirportStatsUtils.sendLatestAirportStatsToModemDebug(context, "dashboard_request");
            return true;
        }
        if ("com.bytedance.radioservice.SIMULATE_AIRPORT_QCOM_MODE".equals(action)) {
            // Unlike the airport action above, a missing extra defaults to 0 here.
            int state = intent.getIntExtra(
                    "qcom_airport_state",
                    0
            );
            if (callback != null) {
                callback.notifyQcomAirportSensorStateChanged(new AirportStatsUtils.SensorStateEvent(
                        state,
                        System.currentTimeMillis(),
                        true
                ));
            }
            return true;
        }
        if ("com.bytedance.radioservice.SIMULATE_AIRPORT_LOCATION".equals(action)) {
            if (callback != null) {
                // The coordinates are passed on as raw strings without parsing; a missing extra is
                // stored as null under its key.
                Bundle locationData = new Bundle();
                locationData.putString(
                        "airport_latitude",
                        intent.getStringExtra("airport_latitude")
                );
                locationData.putString(
                        "airport_longitude",
                        intent.getStringExtra("airport_longitude")
                );
                callback.notifySimulatedAirportLocationChanged(locationData);
            }
            return true;
        }
        // Unrecognized actions return false so the caller can handle them elsewhere.
        return false;
    }
}
