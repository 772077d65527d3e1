/*
 * Extends the data stall recovery manager with two sticky broadcasts sent to the single package
 * named by PACKAGE_SEND_BROADCAST. After the base constructor has made its own registrations, this
 * class registers one more DataNetworkController callback, which runs on this handler's looper.
 * Every internet validation status change is forwarded unchanged along with the phone id. Changes
 * to the set of connected internet networks are reduced to one boolean, which is broadcast only
 * when it flips.
 */
package com.android.internal.telephony.data;

import android.annotation.NonNull;
import android.content.Intent;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.UserHandle;

import com.android.internal.telephony.flags.FeatureFlags;
import com.android.internal.telephony.Phone;
import com.android.telephony.Rlog;

import java.util.Set;

public class BdDataStallRecoveryManager extends DataStallRecoveryManager {
    private static final String TAG = "BdDataStallRecoveryManager";
    private static final String PACKAGE_SEND_BROADCAST = "com.bytedance.radioservice";
    private static final String ACTION_NETWORK_CONNECTED_STATUS =
            "com.android.internal.telephony.network.NETWORK_CONNECTED";
    /**
     * Extra keys: NETWORK_CONNECTED carries a boolean, VALID carries the validation status int,
     * and PHONE_ID carries the phone id.
     */
    private static final String NETWORK_CONNECTED = "network_connected";
    private static final String ACTION_NETWORK_VALID_STATUS =
            "com.android.internal.telephony.network.VALID_STATUS";
    private static final String VALID = "valid";
    private static final String PHONE_ID = "phone_id";
    // The base class keeps these private, so this class holds its own.
    private final Phone mPhone;
    private final DataNetworkController mDataNetworkController;
    /**
     * Holds the last broadcast connected state. It starts false, so no connected broadcast is sent
     * until a qualifying network first appears. It is read and written only from the callback.
     */
    private boolean mIsInternetNetworkConnected;

    public BdDataStallRecoveryManager(@NonNull Phone phone,
            @NonNull DataNetworkController dataNetworkController,
            @NonNull DataServiceManager dataServiceManager,
            @NonNull FeatureFlags featureFlags,
            @NonNull Looper looper, @NonNull DataStallRecoveryManagerCallback callback) {
        super(phone, dataNetworkController, dataServiceManager, featureFlags, looper, callback);
        mPhone = phone;
        mDataNetworkController = dataNetworkController;
        // Must run after the fields are assigned, because the callback reads mPhone and
        // mDataNetworkController.
        registerBdEvents();
    }

    // Added to the base class's own registrations, which its constructor makes.
    private void registerBdEvents() {
        mDataNetworkController.registerDataNetworkControllerCallback(
                new DataNetworkController.DataNetworkControllerCallback(this::post) {
            @Override
            public void onInternetDataNetworkValidationStatusChanged(int state) {
                Rlog.e(TAG, "onInternetDataNetworkValidationStatusChanged "
                        + "state = " + DataUtils.validationStatusToString(state));
                Intent intent = new Intent(ACTION_NETWORK_VALID_STATUS);
                intent.putExtra(VALID, state);
                intent.putExtra(PHONE_ID, mPhone.getPhoneId());
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                intent.setPackage(PACKAGE_SEND_BROADCAST);
                mPhone.getContext().sendStickyBroadcastAsUser(intent, UserHandle.ALL);
            }

            @Override
            public void onConnectedInternetDataNetworksChanged(
                    Set<DataNetwork> internetDataNetworks) {
                // A network counts only if it has all three capabilities: not-restricted, trusted
                // and not-VPN. An empty set yields false.
                boolean isInternetDataNetworkConnected = internetDataNetworks.stream()
                        .anyMatch(nc -> {
                            NetworkCapabilities caps = nc.getNetworkCapabilities();
                            return caps.hasCapability(
                                    NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                                    && caps.hasCapability(
                                    NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                                    && caps.hasCapability(
                                    NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
                        });
                // Broadcasts only on a transition. The flag is updated first, so the extra
                // carries the new value.
                if (mIsInternetNetworkConnected != isInternetDataNetworkConnected) {
                    mIsInternetNetworkConnected = isInternetDataNetworkConnected;

                    Intent intent = new Intent(ACTION_NETWORK_CONNECTED_STATUS);
                    intent.putExtra(NETWORK_CONNECTED, mIsInternetNetworkConnected);
                    intent.putExtra(PHONE_ID, mPhone.getPhoneId());
                    intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                    intent.setPackage(PACKAGE_SEND_BROADCAST);
                    mPhone.getContext().sendStickyBroadcastAsUser(intent, UserHandle.ALL);

                    Rlog.e(TAG, mIsInternetNetworkConnected ? "At Least One "
                            + "InternetDataNetwork Connected" : "All InternetDataNetwork "
                            + "Disconnected");
                }
            }
        });
    }
}
