package com.qti.extphone;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the vendor's extended telephony service (vendor framework {@code com.qti.extphone}):
 * its client-side manager together with the service and modem behind it. It keeps what each
 * command set per slot, answers every accepted command later on the main looper with the token the
 * command returned, and lets a test play the device: take the service down and up
 * ({@link #setServiceUp}), make the modem refuse the next command of a kind
 * ({@link #failNextCommand}), and send HST state reports and diagnostic reports
 * ({@link #injectHstState}, {@link #injectDiagInfo}).
 */
public class ExtTelephonyManager {
    private static final String TAG = "ExtTelephonyManager";

    private static ExtTelephonyManager sInstance;

    /** What the modem holds for one slot. */
    private static final class SlotState {
        boolean caDisabled;
        List<CellInfo> lteDubious = Collections.emptyList();
        List<CellInfo> nrDubious = Collections.emptyList();
        int[] dataStall;
        List<int[]> preferredCells = Collections.emptyList();
        int[] systemSelectionPref;
        int l2NrSelections;
    }

    private interface Apply {
        void to(SlotState state);
    }

    private interface Response {
        void send(ExtPhoneCallbackBase callback, Token token, Status status)
                throws RemoteException;
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<ServiceCallback> mServiceCallbacks = new ArrayList<>();
    private final List<Client> mClients = new ArrayList<>();
    private final Map<Integer, SlotState> mSlots = new HashMap<>();
    private final Set<String> mFailNext = new HashSet<>();
    private final List<String> mCommands = new ArrayList<>();
    private boolean mServiceUp = true;
    private boolean mHstReportEnabled;
    private int mHstState;
    private int mNextToken = 1;
    private int mNextClientId = 1;

    private ExtTelephonyManager() {
    }

    public static synchronized ExtTelephonyManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ExtTelephonyManager();
        }
        return sInstance;
    }

    /** Test hook: forgets the device state, so the next getInstance starts from a fresh one. */
    public static synchronized void reset() {
        sInstance = null;
    }

    /** Binds; the callback hears onConnected later if the service is up, and every later change. */
    public synchronized boolean connectService(ServiceCallback callback) {
        if (callback == null) {
            return false;
        }
        if (!mServiceCallbacks.contains(callback)) {
            mServiceCallbacks.add(callback);
        }
        if (mServiceUp) {
            mHandler.post(callback::onConnected);
        }
        return mServiceUp;
    }

    public synchronized void disconnectService(ServiceCallback callback) {
        mServiceCallbacks.remove(callback);
    }

    public synchronized boolean isServiceConnected() {
        return mServiceUp;
    }

    /** Null while the service is down. */
    public synchronized Client registerCallback(String packageName, ExtPhoneCallbackBase callback) {
        if (!mServiceUp || callback == null) {
            return null;
        }
        Client client = new Client(mNextClientId++, packageName, callback);
        mClients.add(client);
        return client;
    }

    public synchronized void unRegisterCallback(ExtPhoneCallbackBase callback) {
        mClients.removeIf(client -> client.mCallback == callback);
    }

    public Token setL2NrSelection(int slotId, Client client) throws RemoteException {
        return submit("setL2NrSelection", slotId, client, s -> s.l2NrSelections++,
                (cb, token, status) -> cb.onSetL2NrSelection(slotId, token, status));
    }

    public Token setCaDisabled(int slotId, boolean disabled, Client client)
            throws RemoteException {
        return submit("setCaDisabled", slotId, client, s -> s.caDisabled = disabled,
                (cb, token, status) -> cb.onSetCaDisabled(slotId, token, status));
    }

    /** An empty list clears the slot's LTE dubious cells. */
    public Token setLteDubiousCells(int slotId, List<CellInfo> cells, Client client)
            throws RemoteException {
        List<CellInfo> copy = new ArrayList<>(cells);
        return submit("setLteDubiousCells", slotId, client, s -> s.lteDubious = copy,
                (cb, token, status) -> cb.onSetLteDubiousCells(slotId, token, status));
    }

    /** An empty list clears the slot's NR dubious cells. */
    public Token setNrDubiousCells(int slotId, List<CellInfo> cells, Client client)
            throws RemoteException {
        List<CellInfo> copy = new ArrayList<>(cells);
        return submit("setNrDubiousCells", slotId, client, s -> s.nrDubious = copy,
                (cb, token, status) -> cb.onSetNrDubiousCells(slotId, token, status));
    }

    public Token setDataStall(int slotId, int enable, int param, boolean restartSafetyTimer,
            Client client) throws RemoteException {
        int[] setting = {enable, param, restartSafetyTimer ? 1 : 0};
        return submit("setDataStall", slotId, client, s -> s.dataStall = setting,
                (cb, token, status) -> cb.onSetDataStall(slotId, token, status));
    }

    /**
     * Each cell is {sysMode, freq, mcc, mnc}; an empty list clears the preference. autoRelease
     * is passed on as given.
     */
    public Token setPreferredCellList(int slotId, List<int[]> cells, int autoRelease,
            Client client) throws RemoteException {
        List<int[]> copy = new ArrayList<>();
        for (int[] cell : cells) {
            copy.add(cell.clone());
        }
        return submit("setPreferredCellList", slotId, client, s -> s.preferredCells = copy,
                (cb, token, status) -> cb.onSetPreferredCellList(slotId, token, status));
    }

    public Token setSystemSelectionPref(int slotId, int rat, boolean suppress, int autoRelease,
            Client client) throws RemoteException {
        int[] setting = {rat, suppress ? 1 : 0, autoRelease};
        return submit("setSystemSelectionPref", slotId, client,
                s -> s.systemSelectionPref = setting,
                (cb, token, status) -> cb.onSetSystemSelectionPref(slotId, token, status));
    }

    public Token regHstStateReport(int enable, Client client) throws RemoteException {
        final Token token;
        synchronized (this) {
            token = accept("regHstStateReport", -1, client);
            if (token == null) {
                return null;
            }
            boolean ok = !mFailNext.remove("regHstStateReport");
            if (ok) {
                mHstReportEnabled = enable == 1;
            }
            respond(client, cb -> cb.onRegHstStateReport(token, status(ok)));
        }
        return token;
    }

    public Token getHstState(Client client) throws RemoteException {
        final Token token;
        synchronized (this) {
            token = accept("getHstState", -1, client);
            if (token == null) {
                return null;
            }
            int state = mHstState;
            boolean ok = !mFailNext.remove("getHstState");
            respond(client, cb -> cb.onGetHstState(token, status(ok), state));
        }
        return token;
    }

    // ---- Test hooks: the device side ----

    /** Down: the service dies and forgets its clients. Up: it comes back. Callbacks hear both. */
    public synchronized void setServiceUp(boolean up) {
        if (mServiceUp == up) {
            return;
        }
        mServiceUp = up;
        if (!up) {
            mClients.clear();
            mHstReportEnabled = false;
        }
        for (ServiceCallback callback : new ArrayList<>(mServiceCallbacks)) {
            mHandler.post(up ? callback::onConnected : callback::onDisconnected);
        }
    }

    /** The modem refuses the next command of this name (the method name), answering FAILURE. */
    public synchronized void failNextCommand(String command) {
        mFailNext.add(command);
    }

    /** The modem's HST model moves to this state; registered clients hear it if reporting is on. */
    public synchronized void injectHstState(int hstState) {
        mHstState = hstState;
        if (mHstReportEnabled) {
            for (Client client : new ArrayList<>(mClients)) {
                respond(client, cb -> cb.onHstStateReport(hstState));
            }
        }
    }

    /** The modem sends a diagnostic report of one slot to every registered client. */
    public synchronized void injectDiagInfo(int slotId, BdDiagInfo info) {
        for (Client client : new ArrayList<>(mClients)) {
            respond(client, cb -> cb.onBdDiagInfo(slotId, info));
        }
    }

    // ---- Test hooks: what the modem holds ----

    public synchronized List<String> getCommands() {
        return new ArrayList<>(mCommands);
    }

    public synchronized boolean isCaDisabled(int slotId) {
        return slot(slotId).caDisabled;
    }

    public synchronized List<CellInfo> getLteDubiousCells(int slotId) {
        return slot(slotId).lteDubious;
    }

    public synchronized List<CellInfo> getNrDubiousCells(int slotId) {
        return slot(slotId).nrDubious;
    }

    /** {enable, param, restartSafetyTimer ? 1 : 0}, or null if never set. */
    public synchronized int[] getDataStall(int slotId) {
        return slot(slotId).dataStall;
    }

    public synchronized List<int[]> getPreferredCells(int slotId) {
        return slot(slotId).preferredCells;
    }

    /** {rat, suppress ? 1 : 0, autoRelease}, or null if never set. */
    public synchronized int[] getSystemSelectionPref(int slotId) {
        return slot(slotId).systemSelectionPref;
    }

    public synchronized int getL2NrSelectionCount(int slotId) {
        return slot(slotId).l2NrSelections;
    }

    public synchronized boolean isHstReportEnabled() {
        return mHstReportEnabled;
    }

    // ---- Internals ----

    private Token submit(String command, int slotId, Client client, Apply apply,
            Response response) throws RemoteException {
        synchronized (this) {
            Token token = accept(command, slotId, client);
            if (token == null) {
                return null;
            }
            boolean ok = !mFailNext.remove(command);
            if (ok) {
                apply.to(slot(slotId));
            }
            Status status = status(ok);
            respond(client, cb -> response.send(cb, token, status));
            return token;
        }
    }

    /** Throws while the service is down; null for a client the service does not know. */
    private Token accept(String command, int slotId, Client client) throws RemoteException {
        if (!mServiceUp) {
            throw new RemoteException("extended telephony service is not connected");
        }
        if (client == null || !mClients.contains(client)) {
            Log.w(TAG, command + " refused: unknown client " + client);
            return null;
        }
        mCommands.add(command + "(" + slotId + ")");
        return new Token(mNextToken++);
    }

    private interface Delivery {
        void to(ExtPhoneCallbackBase callback) throws RemoteException;
    }

    private void respond(Client client, Delivery delivery) {
        mHandler.post(() -> {
            synchronized (ExtTelephonyManager.this) {
                if (!mClients.contains(client)) {
                    return;
                }
            }
            try {
                delivery.to(client.mCallback);
            } catch (RemoteException e) {
                Log.w(TAG, "callback failed", e);
            }
        });
    }

    private SlotState slot(int slotId) {
        SlotState state = mSlots.get(slotId);
        if (state == null) {
            state = new SlotState();
            mSlots.put(slotId, state);
        }
        return state;
    }

    private static Status status(boolean ok) {
        return new Status(ok ? Status.SUCCESS : Status.FAILURE);
    }
}
