/*
 * Turns a ServiceState into a ByteCellServiceCellInfo for the cell serving packet data over the
 * cellular transport, or null. parse checks the PS/WWAN registration and the data state, then
 * hands the CellIdentity to an LTE or NR reader that rejects the unavailable cell id. Results
 * whose TAC or cell id is invalid are then dropped. Any other radio type yields null.
 */
package com.bytedance.radioservice.bytecell;

import android.telephony.AccessNetworkConstants;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.util.Log;

final class ByteCellServiceStateParser {
    private static final String TAG = "ByteCellServiceStateParser";

    private static final String RAT_TAG_LTE = "lte";
    private static final String RAT_TAG_NR = "nr";

    private static final int INVALID_TAC = Integer.MAX_VALUE;
    /**
     * Integer.MAX_VALUE is the unavailable value for an LTE CI; parse checks it for both types, so
     * an NR cell whose NCI equals it is also rejected.
     */
    private static final long INVALID_CELL_ID = Integer.MAX_VALUE;
    private static final long MAX_CI = Integer.MAX_VALUE;
    private static final long MAX_NCI = Long.MAX_VALUE;

    private ByteCellServiceStateParser() {
    }

    /**
     * 解析当前 PS 注册小区信息。
     * 仅返回有效的 cell 信息，否则返回 null。
     */
    public static ByteCellServiceCellInfo parse(ServiceState serviceState) {
        // Null is returned unless data is registered in service on the cellular packet-switched
        // domain with a known cell identity.
        if (serviceState == null) {
            return null;
        }

        NetworkRegistrationInfo regInfo = serviceState.getNetworkRegistrationInfo(
                NetworkRegistrationInfo.DOMAIN_PS,
                AccessNetworkConstants.TRANSPORT_TYPE_WWAN
        );
        if (regInfo == null) {
            return null;
        }

        CellIdentity cellIdentity = regInfo.getCellIdentity();
        if (serviceState.getDataRegState() != ServiceState.STATE_IN_SERVICE
                || cellIdentity == null) {
            return null;
        }

        ByteCellServiceCellInfo cellInfo = parseCellIdentity(cellIdentity);
        if (cellInfo == null) {
            return null;
        }

        // 关键字段无效时不返回。
        if (cellInfo.getTac() <= 0 || cellInfo.getTac() == INVALID_TAC
                || cellInfo.getCellId() == INVALID_CELL_ID) {
            // Example: a TAC of 0, a negative TAC or Integer.MAX_VALUE all end here.
            return null;
        }
        return cellInfo;
    }

    private static ByteCellServiceCellInfo parseCellIdentity(CellIdentity identity) {
        if (identity instanceof CellIdentityLte) {
            return parseLteCellIdentity((CellIdentityLte) identity);
        }
        if (identity instanceof CellIdentityNr) {
            return parseNrCellIdentity((CellIdentityNr) identity);
        }
        // Identities of other radio types, such as GSM or WCDMA, give null.
        return null;
    }

    private static ByteCellServiceCellInfo parseLteCellIdentity(CellIdentityLte lte) {
        long ci = lte.getCi();
        if (ci == MAX_CI) {
            return null;
        }
        return new ByteCellServiceCellInfo(
                ci,
                lte.getTac(),
                RAT_TAG_LTE,
                lte.getMcc(),
                lte.getMnc()
        );
    }

    private static ByteCellServiceCellInfo parseNrCellIdentity(CellIdentityNr nr) {
        long nci = nr.getNci();
        if (nci == MAX_NCI) {
            return null;
        }
        // -1 marks an MCC or MNC that could not be read, and parsing is tried only when both
        // strings are present. Because MCC is parsed first, "310" with "0x" gives mcc 310 and mnc
        // -1.
        int mcc = -1;
        int mnc = -1;
        try {
            if (nr.getMccString() != null && nr.getMncString() != null) {
                mcc = Integer.parseInt(nr.getMccString());
                mnc = Integer.parseInt(nr.getMncString());
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "NR MCC or MNC is not a number", e);
        }

        return new ByteCellServiceCellInfo(
                nci,
                nr.getTac(),
                RAT_TAG_NR,
                mcc,
                mnc
        );
    }
}
