/*
 * Checks the sticky broadcasts that BdDataStallRecoveryManager sends from its
 * DataNetworkController callback. A ContextWrapper collects sticky intents instead of sending
 * them. Mocks supply the phone, controller and managers the constructor uses. A captor then takes
 * the callback the manager registered last. That callback receives a validation change and then a
 * series of connected-network sets, and the test checks the order, actions and extras of the
 * collected intents.
 */
package com.android.internal.telephony.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.content.ContextWrapper;
import android.content.Intent;
import android.net.NetworkAgent;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.UserHandle;

import com.android.internal.telephony.CommandsInterface;
import com.android.internal.telephony.Phone;
import com.android.internal.telephony.flags.FeatureFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BdDataStallRecoveryManagerTest {

    @Test
    public void validationAndConnectionChangesAreBroadcastSticky() {
        List<Intent> sticky = new ArrayList<>();
        // Records each sticky intent in order so the assertions can index them; nothing is
        // actually broadcast.
        ContextWrapper context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public void sendStickyBroadcastAsUser(Intent intent, UserHandle user) {
                sticky.add(intent);
            }
        };
        Phone phone = mock(Phone.class);
        // Mockito does not stub fields, so mCi is assigned by hand rather than left null.
        phone.mCi = mock(CommandsInterface.class);
        when(phone.getContext()).thenReturn(context);
        when(phone.getPhoneId()).thenReturn(1);
        DataNetworkController controller = mock(DataNetworkController.class);
        when(controller.getDataConfigManager()).thenReturn(mock(DataConfigManager.class));
        when(controller.getDataSettingsManager()).thenReturn(mock(DataSettingsManager.class));

        new BdDataStallRecoveryManager(phone, controller, mock(DataServiceManager.class),
                mock(FeatureFlags.class), Looper.getMainLooper(),
                mock(DataStallRecoveryManager.DataStallRecoveryManagerCallback.class));
        ArgumentCaptor<DataNetworkController.DataNetworkControllerCallback> captor =
                ArgumentCaptor.forClass(DataNetworkController.DataNetworkControllerCallback.class);
        // atLeastOnce accepts any number of registrations, because the base class registers as
        // well.
        verify(controller, atLeastOnce()).registerDataNetworkControllerCallback(captor.capture());
        List<DataNetworkController.DataNetworkControllerCallback> all = captor.getAllValues();
        // The base class registers its own callback first; the added one comes last.
        assertTrue(all.size() >= 2);
        // Picks the last registered callback, relying on the added one being registered after the
        // base class's.
        DataNetworkController.DataNetworkControllerCallback cb = all.get(all.size() - 1);

        cb.onInternetDataNetworkValidationStatusChanged(
                NetworkAgent.VALIDATION_STATUS_VALID);
        // The validation change is the first sticky intent; it carries phone id 1 from the mocked
        // getPhoneId and the status passed in.
        Intent valid = sticky.get(0);
        assertEquals("com.android.internal.telephony.network.VALID_STATUS", valid.getAction());
        assertEquals("com.bytedance.radioservice", valid.getPackage());
        assertEquals(1, valid.getIntExtra("phone_id", -1));
        assertEquals(NetworkAgent.VALIDATION_STATUS_VALID, valid.getIntExtra("valid", -1));

        DataNetwork internet = mock(DataNetwork.class);
        when(internet.getNetworkCapabilities()).thenReturn(new NetworkCapabilities.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build());
        // This network lacks NOT_VPN, so it does not count as a plain internet network.
        DataNetwork vpn = mock(DataNetwork.class);
        when(vpn.getNetworkCapabilities()).thenReturn(new NetworkCapabilities.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build());

        cb.onConnectedInternetDataNetworksChanged(Set.of(vpn));
        // A set holding only the VPN network sends nothing, so the count stays at the one
        // validation intent.
        assertEquals(1, sticky.size());
        cb.onConnectedInternetDataNetworksChanged(Set.of(vpn, internet));
        cb.onConnectedInternetDataNetworksChanged(Set.of(internet));
        cb.onConnectedInternetDataNetworksChanged(Collections.emptySet());
        // The three calls add exactly two intents, connected then disconnected, so repeating a
        // connected state adds none.
        assertEquals(3, sticky.size());
        Intent up = sticky.get(1);
        assertEquals("com.android.internal.telephony.network.NETWORK_CONNECTED", up.getAction());
        assertTrue(up.getBooleanExtra("network_connected", false));
        assertFalse(sticky.get(2).getBooleanExtra("network_connected", true));
    }
}
