package com.bytedance.radioservice.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.AccessNetworkConstants;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bytedance.phoneinfoservice.phoneinfoproto;
import com.bytedance.radioservice.modemalarm.BufferingLogManager;
import com.bytedance.radioservice.sns.RadioCellInfo;
import com.qti.extphone.BdDiagProto;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Shared helpers of the radio service: logging, tasks, cell and band conversions, device facts. */
public final class RadioUtils {
    private static final String TAG = "RadioService";

    /** LTE channel bandwidths in kHz, by the modem's index (1.4, 3, 5, 10, 15, 20 MHz). */
    private static final int[] LTE_BANDWIDTH_KHZ = {1400, 3000, 5000, 10000, 15000, 20000};
    /** NR channel bandwidths in kHz, by the modem's index (3GPP TS 38.101 list, 5 to 400 MHz). */
    private static final int[] NR_BANDWIDTH_KHZ = {5000, 10000, 15000, 20000, 25000, 30000, 40000,
            50000, 60000, 70000, 80000, 90000, 100000, 200000, 400000};

    private RadioUtils() {
    }

    public static void logd(String tag, String msg) {
        Log.d(tag == null ? TAG : tag, String.valueOf(msg));
    }

    public static void recordInfo(String tag, String msg, boolean recordToBuffer) {
        BufferingLogManager.recordInfo(tag, msg, recordToBuffer);
    }

    public static void recordWarning(String tag, String msg, boolean recordToBuffer) {
        BufferingLogManager.recordWarning(tag, msg, recordToBuffer);
    }

    /** Runs {@code task} on {@code executor}; false when there is no executor or it refuses the task. */
    public static boolean executeTask(String name, Runnable task, RadioTaskExecutor executor) {
        return executor != null && executor.execute(name, task);
    }

    public static int NetworkErrBitMap(int bit) {
        return 1 << bit;
    }

    public static String NSStrategyStateToString(int state) {
        switch (state) {
            case 0: return "IDLE";
            case 1: return "ACTIVE";
            case 2: return "WAITING";
            case 3: return "PROTECTION";
            case 4: return "BLOCKED";
            default: return "UNKNOWN(" + state + ")";
        }
    }

    public static String SrvStatusToString(int regState) {
        switch (regState) {
            case ServiceState.STATE_IN_SERVICE: return "IN_SERVICE";
            case ServiceState.STATE_OUT_OF_SERVICE: return "OUT_OF_SERVICE";
            case ServiceState.STATE_EMERGENCY_ONLY: return "EMERGENCY_ONLY";
            case ServiceState.STATE_POWER_OFF: return "POWER_OFF";
            default: return "UNKNOWN(" + regState + ")";
        }
    }

    /** "B3" gives 3 and "N78" gives 78 (any case, surrounding blanks ignored); anything else -1. */
    public static int parseBandValueFromDiag(String band) {
        if (band == null) {
            return -1;
        }
        String s = band.trim();
        if (s.length() < 2 || "BbNn".indexOf(s.charAt(0)) < 0) {
            return -1;
        }
        try {
            int value = Integer.parseInt(s.substring(1));
            return value > 0 ? value : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The modem's bandwidth index as kHz for the RAT ({@link AccessNetworkConstants.AccessNetworkType});
     * an index outside the RAT's table is returned unchanged.
     */
    public static int convertBandwidthIndexToValue(int rat, int index) {
        int[] table = rat == AccessNetworkConstants.AccessNetworkType.NGRAN ? NR_BANDWIDTH_KHZ
                : rat == AccessNetworkConstants.AccessNetworkType.EUTRAN ? LTE_BANDWIDTH_KHZ : null;
        if (table == null || index < 0 || index >= table.length) {
            return index;
        }
        return table[index];
    }

    /** Band and downlink bandwidth of a diag cell report into {@code info}; values the report lacks stay. */
    public static void applyBandAndBandwidthFromDiag(RadioCellInfo info, BdDiagProto.cellInfo cellInfo) {
        if (info == null || cellInfo == null) {
            return;
        }
        int band = parseBandValueFromDiag(cellInfo.getBand());
        if (band > 0) {
            info.setBand(band);
        }
        if (cellInfo.hasDlBandwidth()) {
            info.setBandwidth(convertBandwidthIndexToValue(info.getRatType(), cellInfo.getDlBandwidth()));
        }
    }

    /** The cell's fields as a phone-info record; unset ({@link RadioCellInfo#INVALID}) values are left out. */
    public static phoneinfoproto.CommonCellInfo.Builder buildCommonCellInfoFromRadioCellInfo(RadioCellInfo cell) {
        phoneinfoproto.CommonCellInfo.Builder b = phoneinfoproto.CommonCellInfo.newBuilder();
        if (cell == null) {
            return b;
        }
        b.setRatType(cell.getRatType()).setNetworkType(cell.getNetworkType())
                .setBand(cell.getBand()).setBandwidth(cell.getBandwidth()).setIsCA(cell.getIsCA());
        if (cell.getCellId() != RadioCellInfo.INVALID) b.setCellId(cell.getCellId());
        if (cell.getPci() != RadioCellInfo.INVALID) b.setPci(cell.getPci());
        if (cell.getFreq() != RadioCellInfo.INVALID) b.setFreq(cell.getFreq());
        if (cell.getTac() != RadioCellInfo.INVALID) b.setTac(cell.getTac());
        if (cell.getMcc() != RadioCellInfo.INVALID) b.setMcc(cell.getMcc());
        if (cell.getMnc() != RadioCellInfo.INVALID) b.setMnc(cell.getMnc());
        if (cell.getRsrp() != RadioCellInfo.INVALID) b.setRsrp(cell.getRsrp());
        if (cell.getRsrq() != RadioCellInfo.INVALID) b.setRsrq(cell.getRsrq());
        if (cell.getSnr() != RadioCellInfo.INVALID) b.setSnr(cell.getSnr());
        return b;
    }

    /** Time of day, "HH:mm:ss.SSS". */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }

    /** Date, "yyyy-MM-dd", as used in file names. */
    public static String getFileNameByTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    public static int getPhoneCount(Context context) {
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        return tm == null ? 0 : tm.getActiveModemCount();
    }

    public static boolean has5GCapabilityOnDevice(Context context) {
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        return tm != null
                && (tm.getSupportedRadioAccessFamily() & TelephonyManager.NETWORK_TYPE_BITMASK_NR) != 0;
    }

    public static boolean isDeviceProvisioned(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0) != 0;
    }
}
