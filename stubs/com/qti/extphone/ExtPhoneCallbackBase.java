package com.qti.extphone;

import android.os.RemoteException;

/**
 * Stand-in for the response and indication callback of the extended telephony service (vendor
 * framework {@code com.qti.extphone}). Every method does nothing unless overridden; a response
 * carries the token its command returned.
 */
public class ExtPhoneCallbackBase {
    public void onSetL2NrSelection(int slotId, Token token, Status status)
            throws RemoteException {
    }

    public void onSetCaDisabled(int slotId, Token token, Status status) throws RemoteException {
    }

    public void onSetLteDubiousCells(int slotId, Token token, Status status)
            throws RemoteException {
    }

    public void onSetNrDubiousCells(int slotId, Token token, Status status)
            throws RemoteException {
    }

    public void onSetDataStall(int slotId, Token token, Status status) throws RemoteException {
    }

    public void onSetPreferredCellList(int slotId, Token token, Status status)
            throws RemoteException {
    }

    public void onSetSystemSelectionPref(int slotId, Token token, Status status)
            throws RemoteException {
    }

    public void onRegHstStateReport(Token token, Status status) throws RemoteException {
    }

    /** The answer to {@code getHstState}: the modem's HST model state. */
    public void onGetHstState(Token token, Status status, int hstState) throws RemoteException {
    }

    /** Unsolicited: the modem's HST model state changed (only while reporting is registered). */
    public void onHstStateReport(int hstState) throws RemoteException {
    }

    /** Unsolicited: a diagnostic report of one slot. */
    public void onBdDiagInfo(int slotId, BdDiagInfo info) throws RemoteException {
    }
}
