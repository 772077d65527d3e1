/*
 * Defines the single HTTP hook that protocols call; in CarrierCloudClient it returns the response
 * body or null, and redactPayload keeps both bodies out of debug events.
 */
package com.bytedance.radioservice.dedicatedbearer;

import android.net.Network;

import java.util.Map;

import org.json.JSONObject;

interface CarrierQosTransport {
    String execute(String carrierName,
                   String operation,
                   String method,
                   String url,
                   JSONObject body,
                   Map<String, String> headers,
                   Network requiredNetwork,
                   boolean redactPayload);
}
