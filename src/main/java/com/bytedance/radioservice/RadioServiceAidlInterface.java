/*
 * Keeps one process-wide link to ExtTelephonyManager. make creates the instance and starts the
 * connection, and once the service connects, mServiceCallback registers mCallback and stores the
 * resulting Client in mClient. Each command method goes through submit, which reads mClient once
 * and turns the returned Token into an int. Responses come back later through mCallback, which
 * turns each token and status into a bus event via notifyAck. mDisconnectedBefore, guarded by the
 * instance lock, tells a reconnect apart from the first connect. destroy undoes make, and
 * getInstance returns null outside that window.
 */
package com.bytedance.radioservice;

import android.content.Context;
import android.os.RemoteException;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.bytedance.radioservice.listener.CommandAckInfo;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.scenario.hst.observer.QcHstModelObserver;
import com.bytedance.radioservice.sns.common.HstCommandAckTracker;
import com.bytedance.radioservice.sns.common.HstDataStallController;
import com.qti.extphone.BdDiagInfo;
import com.qti.extphone.CellInfo;
import com.qti.extphone.Client;
import com.qti.extphone.ExtPhoneCallbackBase;
import com.qti.extphone.ExtTelephonyManager;
import com.qti.extphone.ServiceCallback;
import com.qti.extphone.Status;
import com.qti.extphone.Token;

import java.util.Collections;
import java.util.List;

/**
 * The app's access to the vendor's extended telephony service. Commands that return an int return
 * the command's token, or -1 when the submit fails (service not connected or command refused).
 * Every response goes to the bus as a {@link CommandAckInfo}; diagnostic reports go to the bus as
 * they are. Connection changes are told to QcHstModelObserver, HstCommandAckTracker and
 * HstDataStallController; after a reconnect the HST data-stall settings are audited on both slots.
 * RadioService makes it before the bus.
 */
public class RadioServiceAidlInterface {
    private static final String TAG = "RadioServiceAidlInterface";
    /**
     * Returned by submit for each of its three failure paths: no client, a null token, or a
     * RemoteException.
     */
    public static final int INVALID_TOKEN = -1;
    /** ACK names of commands that CommandAckInfo does not name. */
    public static final String SET_CA_DISABLED = "set_ca_disabled";
    public static final String REG_HST_STATE_REPORT = "reg_hst_state_report";
    public static final String GET_HST_STATE = "get_hst_state";
    private static final String DISCONNECT_REASON = "ext_telephony_disconnected";
    private static final String RECONNECT_REASON = "ext_telephony_reconnected";
    /**
     * The HST register and query responses carry no slot, so their acks are tagged with this
     * value.
     */
    private static final int NO_SLOT = -1;

    /**
     * Volatile because getInstance reads it without the class lock that make and destroy hold.
     */
    private static volatile RadioServiceAidlInterface sInstance;

    /**
     * Lets submit do the client lookup, the null-token check and the RemoteException handling in
     * one place for every command.
     */
    private interface Command {
        Token send(Client client) throws RemoteException;
    }

    private final Context mContext;
    private final ExtTelephonyManager mExtTelephonyManager;
    /**
     * Written on the connection callbacks and read by submit from any caller thread; it is null
     * until a connect registers successfully and again after a disconnect or destroy.
     */
    private volatile Client mClient;
    /**
     * Starts false, so the first successful connect is not treated as a reconnect.
     */
    private boolean mDisconnectedBefore;

    /**
     * Each set-style response forwards its slot unchanged and maps to one ack name, the same name
     * submit logs for that command.
     */
    private final ExtPhoneCallbackBase mCallback = new ExtPhoneCallbackBase() {
        @Override
        public void onSetL2NrSelection(int slotId, Token token, Status status) {
            notifyAck(CommandAckInfo.SET_L2_NR_SELECTION, slotId, token, status);
        }

        @Override
        public void onSetCaDisabled(int slotId, Token token, Status status) {
            notifyAck(SET_CA_DISABLED, slotId, token, status);
        }

        @Override
        public void onSetLteDubiousCells(int slotId, Token token, Status status) {
            notifyAck(CommandAckInfo.SET_LTE_DUBIOUS, slotId, token, status);
        }

        @Override
        public void onSetNrDubiousCells(int slotId, Token token, Status status) {
            notifyAck(CommandAckInfo.SET_NR_DUBIOUS, slotId, token, status);
        }

        @Override
        public void onSetDataStall(int slotId, Token token, Status status) {
            notifyAck(CommandAckInfo.SET_DATA_STALL, slotId, token, status);
        }

        @Override
        public void onSetPreferredCellList(int slotId, Token token, Status status) {
            notifyAck(CommandAckInfo.SET_PREFERRED_CELL_LIST, slotId, token, status);
        }

        @Override
        public void onSetSystemSelectionPref(int slotId, Token token, Status status) {
            notifyAck(CommandAckInfo.SET_SYSTEM_SELECTION_PREF, slotId, token, status);
        }

        @Override
        public void onRegHstStateReport(Token token, Status status) {
            // The observer hears the register result before the ack reaches the bus.
            QcHstModelObserver.notifyRegHstStateReportResult(token.get(), isSuccess(status));
            notifyAck(REG_HST_STATE_REPORT, NO_SLOT, token, status);
        }

        @Override
        public void onGetHstState(Token token, Status status, int hstState) {
            // A failed query's hstState is ignored, but the ack is sent either way, so a waiter
            // still learns of the failure.
            if (isSuccess(status)) {
                QcHstModelObserver.notifyQcHstStateReport(hstState);
            }
            notifyAck(GET_HST_STATE, NO_SLOT, token, status);
        }

        @Override
        public void onHstStateReport(int hstState) {
            // An unsolicited report, so there is no token and no ack.
            QcHstModelObserver.notifyQcHstStateReport(hstState);
        }

        @Override
        public void onBdDiagInfo(int slotId, BdDiagInfo info) {
            RadioServiceListener listener = RadioServiceListener.getInstance();
            if (listener != null && info != null) {
                listener.notifyDiagInfoChanged(info);
            }
        }
    };

    private final ServiceCallback mServiceCallback = new ServiceCallback() {
        @Override
        public void onConnected() {
            Client client = mExtTelephonyManager.registerCallback(mContext.getPackageName(),
                    mCallback);
            // On failure mClient stays null, so every submit returns -1 and mDisconnectedBefore is
            // left set, which means a later successful connect still counts as a reconnect.
            if (client == null) {
                Log.e(TAG, "ext telephony connected, but callback registration failed");
                return;
            }
            mClient = client;
            boolean reconnected;
            // Reading and clearing under the lock consumes the flag once. For example, a connect,
            // then a disconnect that sets it true, then a connect that reads true resets the HST
            // data-stall state exactly once.
            synchronized (RadioServiceAidlInterface.this) {
                reconnected = mDisconnectedBefore;
                mDisconnectedBefore = false;
            }
            Log.i(TAG, "ext telephony connected, client=" + client);
            QcHstModelObserver.notifyExtTelephonyServiceConnected();
            if (reconnected) {
                HstDataStallController.getInstance().resetAllForHstRecovery(RECONNECT_REASON);
            }
        }

        @Override
        public void onDisconnected() {
            Log.w(TAG, "ext telephony disconnected");
            // Cleared before unregistering, so submits from this point return -1 instead of using
            // a client that is going away.
            mClient = null;
            mExtTelephonyManager.unRegisterCallback(mCallback);
            synchronized (RadioServiceAidlInterface.this) {
                mDisconnectedBefore = true;
            }
            QcHstModelObserver.notifyExtTelephonyServiceDisconnected();
            HstCommandAckTracker.getInstance().onTransportDisconnected(DISCONNECT_REASON);
            HstDataStallController.getInstance().clearLocalStateForRecovery(DISCONNECT_REASON);
        }
    };

    /**
     * Does not connect; make starts the connection only after the instance exists.
     */
    private RadioServiceAidlInterface(Context context) {
        mContext = context;
        mExtTelephonyManager = ExtTelephonyManager.getInstance(context);
    }

    /** Binds to the service; a second call returns the existing instance. */
    public static synchronized RadioServiceAidlInterface make(Context context) {
        // Only the first call's context is used; later calls return the same instance without
        // connecting again.
        if (sInstance == null) {
            sInstance = new RadioServiceAidlInterface(context);
            sInstance.mExtTelephonyManager.connectService(sInstance.mServiceCallback);
        }
        return sInstance;
    }

    /** Null before {@link #make} and after {@link #destroy}. */
    public static RadioServiceAidlInterface getInstance() {
        return sInstance;
    }

    public static synchronized void destroy() {
        RadioServiceAidlInterface instance = sInstance;
        if (instance == null) {
            return;
        }
        // The callback is unregistered before disconnecting, so no response that arrives during
        // teardown reaches notifyAck.
        instance.mExtTelephonyManager.unRegisterCallback(instance.mCallback);
        instance.mExtTelephonyManager.disconnectService(instance.mServiceCallback);
        instance.mClient = null;
        sInstance = null;
        // No ACK reaches the unregistered callback: commands still waiting for one fail now.
        HstCommandAckTracker.getInstance().onTransportDisconnected("radio_service_destroyed");
    }

    public boolean isExtTelephonyReadyForDiagnostics() {
        // Both checks are needed because mClient is only updated when the connection callbacks
        // run.
        return mClient != null && mExtTelephonyManager.isServiceConnected();
    }

    /** Disables (or enables again) carrier aggregation on the default data slot. */
    public void disableCa(boolean disable) {
        int slot = getDefaultDataSlot();
        // getSlotIndex gives a negative value when the default data subscription maps to no slot.
        if (slot < 0) {
            Log.w(TAG, "disableCa skipped, no default data slot");
            return;
        }
        // The token is discarded, but the response still reaches the bus through onSetCaDisabled.
        submit(SET_CA_DISABLED, client -> mExtTelephonyManager.setCaDisabled(slot, disable,
                client));
    }

    /**
     * Sets both dubious-cell lists of the default data slot; a null or empty list clears that
     * list. netId is the id the cells carry.
     */
    public void setDubiousCellList(int netId, List<CellInfo> lteCells, List<CellInfo> nrCells) {
        int slot = getDefaultDataSlot();
        if (slot < 0) {
            Log.w(TAG, "setDubiousCellList skipped, no default data slot, netId=" + netId);
            return;
        }
        // These are two separate commands with separate tokens and acks, so one can fail while the
        // other succeeds, and this method ignores both results.
        setLteDubious(slot, lteCells);
        setNrDubious(slot, nrCells);
    }

    public int setLteDubious(int slot, List<CellInfo> cells) {
        // A null list is sent as an empty list, so null still clears the modem's list rather than
        // being skipped.
        List<CellInfo> list = cells == null ? Collections.emptyList() : cells;
        return submit(CommandAckInfo.SET_LTE_DUBIOUS,
                client -> mExtTelephonyManager.setLteDubiousCells(slot, list, client));
    }

    public int setNrDubious(int slot, List<CellInfo> cells) {
        List<CellInfo> list = cells == null ? Collections.emptyList() : cells;
        return submit(CommandAckInfo.SET_NR_DUBIOUS,
                client -> mExtTelephonyManager.setNrDubiousCells(slot, list, client));
    }

    public int setDataStall(int slot, int enable, int param, boolean restartSafetyTimer) {
        return submit(CommandAckInfo.SET_DATA_STALL, client -> mExtTelephonyManager.setDataStall(
                slot, enable, param, restartSafetyTimer, client));
    }

    public int regHstStateReport(int enable) {
        return submit(REG_HST_STATE_REPORT,
                client -> mExtTelephonyManager.regHstStateReport(enable, client));
    }

    /** The state arrives later, as an HST state report to QcHstModelObserver. */
    public int getHstState() {
        // The method reference fits Command because getHstState takes a Client and returns a
        // Token.
        return submit(GET_HST_STATE, mExtTelephonyManager::getHstState);
    }

    /** Each target is {sysMode, freq, mcc, mnc}; an empty list clears the preference. */
    public int setPreferredCellList(int slot, List<int[]> targets, int autoRelease) {
        // A null list is replaced by an empty one, so null also clears the preference.
        List<int[]> list = targets == null ? Collections.emptyList() : targets;
        return submit(CommandAckInfo.SET_PREFERRED_CELL_LIST, client ->
                mExtTelephonyManager.setPreferredCellList(slot, list, autoRelease, client));
    }

    public int setSystemSelectionPref(int slot, int rat, boolean suppress, int autoRelease) {
        return submit(CommandAckInfo.SET_SYSTEM_SELECTION_PREF, client ->
                mExtTelephonyManager.setSystemSelectionPref(slot, rat, suppress, autoRelease,
                        client));
    }

    public int setL2NrSelection(int slot) {
        return submit(CommandAckInfo.SET_L2_NR_SELECTION,
                client -> mExtTelephonyManager.setL2NrSelection(slot, client));
    }

    private int submit(String command, Command call) {
        // Reads the volatile field once, so a disconnect in the middle of the call cannot swap the
        // client between the null check and the send.
        Client client = mClient;
        if (client == null) {
            Log.w(TAG, command + " not sent, ext telephony not connected");
            return INVALID_TOKEN;
        }
        try {
            Token token = call.send(client);
            if (token == null) {
                Log.w(TAG, command + " refused");
                return INVALID_TOKEN;
            }
            // The int handed back here is the value the later ack carries, which lets a caller
            // match the two.
            return token.get();
        } catch (RemoteException e) {
            Log.e(TAG, command + " failed", e);
            return INVALID_TOKEN;
        }
    }

    private static void notifyAck(String command, int slotId, Token token, Status status) {
        RadioServiceListener listener = RadioServiceListener.getInstance();
        // Without a bus nothing can be told, and without a token the ack could not be matched to
        // its command, so both cases are dropped.
        if (listener == null || token == null) {
            return;
        }
        listener.notifyCommandAck(new CommandAckInfo(command, slotId, token.get(),
                isSuccess(status)));
    }

    private static boolean isSuccess(Status status) {
        // A null status counts as failure.
        return status != null && status.get() == Status.SUCCESS;
    }

    private static int getDefaultDataSlot() {
        // Maps the default data subscription to a slot and returns a negative value when there is
        // none, which the callers check.
        return SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultDataSubscriptionId());
    }
}
