package com.bytedance.radioservice.phoneinfo;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.EventsUtils;
import android.util.Log;
import android.util.SparseArray;

import com.bytedance.phoneinfoservice.phoneinfoproto;
import com.bytedance.radioservice.util.RadioUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * One handler per SIM slot, each on its own thread, that writes the app's phone-info reports:
 * every record is wrapped into a {@code PhoneInfoList} and written as event 92 through
 * {@link EventsUtils#writePbEvent}. Callers post data-info (game latency, live QoE) and
 * network-info (overdue SIM, message 104) records, SAR power-level changes and TX-boost switches.
 * The slot-0 handler also keeps how long the device spent at each SAR power level and writes that
 * distribution once a day.
 */
public final class PhoneInfoHandler extends Handler {
    private static final String TAG = "PhoneInfoHandler";

    static final int PHONE_INFO_EVENT_ID = 92;

    static final int EVENT_DATA_INFO_REPORT = 103;
    /** Sent by OverdueSimState with a NetworkInfo.Builder. */
    static final int EVENT_NETWORK_INFO_REPORT = 104;
    static final int EVENT_DEVICE_STATE_CHANGED = 105;
    static final int EVENT_DSI_STATE_CHANGED = 106;
    static final int EVENT_DSI_DISTRIBUTION_REPORT = 107;
    static final int EVENT_TX_BOOST_REPORT = 108;

    /** How often the SAR level distribution is written. */
    static final long DSI_REPORT_INTERVAL_MS = 24L * 60L * 60L * 1000L;

    private static final SparseArray<PhoneInfoHandler> sHandlers = new SparseArray<>();

    private final int mSlotId;
    private final HandlerThread mThread;

    // SAR level distribution, touched on this handler's thread only.
    private int mDsiLevel = -1;
    private long mDsiSinceElapsedMs;
    private final Map<Integer, Long> mDsiDurations = new TreeMap<>();

    private PhoneInfoHandler(int slotId, HandlerThread thread) {
        super(thread.getLooper());
        mSlotId = slotId;
        mThread = thread;
    }

    /** Makes one handler per active modem slot; slots that have one keep it. */
    public static void init(Context context) {
        final int count = Math.max(1, RadioUtils.getPhoneCount(context));
        synchronized (sHandlers) {
            for (int slot = 0; slot < count; slot++) {
                if (sHandlers.get(slot) != null) {
                    continue;
                }
                final HandlerThread thread = new HandlerThread(TAG + slot);
                thread.start();
                final PhoneInfoHandler handler = new PhoneInfoHandler(slot, thread);
                sHandlers.put(slot, handler);
                if (slot == 0) {
                    handler.sendEmptyMessageDelayed(EVENT_DSI_DISTRIBUTION_REPORT, DSI_REPORT_INTERVAL_MS);
                }
            }
        }
    }

    /** Stops every handler's thread; queued records are dropped. */
    public static void destroy() {
        synchronized (sHandlers) {
            for (int i = 0; i < sHandlers.size(); i++) {
                final PhoneInfoHandler handler = sHandlers.valueAt(i);
                handler.removeCallbacksAndMessages(null);
                handler.mThread.quitSafely();
            }
            sHandlers.clear();
        }
    }

    /** The handler of {@code slotId}, or null when there is none. */
    public static PhoneInfoHandler getInstance(int slotId) {
        synchronized (sHandlers) {
            return sHandlers.get(slotId);
        }
    }

    /** Queues a data-info record; false when it could not be queued. */
    public boolean reportDataInfo(phoneinfoproto.DataInfo.Builder dataInfo) {
        return dataInfo != null && sendMessage(obtainMessage(EVENT_DATA_INFO_REPORT, dataInfo));
    }

    /** The SAR power level changed while this slot carries data. */
    public void onDeviceStateChanged(int powerLevel) {
        sendMessage(obtainMessage(EVENT_DEVICE_STATE_CHANGED, powerLevel, 0));
    }

    /** The SAR power level changed; counts towards the daily level distribution. */
    public void updateDsiDistributionState(int powerLevel) {
        sendMessage(obtainMessage(EVENT_DSI_STATE_CHANGED, powerLevel, 0));
    }

    public void recordTxBoostEvent(int slot, int rat, int band, boolean enabled, float blerBefore,
            float blerAfter, float blerBest, float rsrp, float snr, float puschTxPower, float mtpl,
            int mode, String reason) {
        final phoneinfoproto.TxBoostInfo.Builder info = phoneinfoproto.TxBoostInfo.newBuilder()
                .setSlotId(slot)
                .setTime(System.currentTimeMillis())
                .setRat(rat)
                .setBand(band)
                .setEnabled(enabled)
                .setBlerBefore(blerBefore)
                .setBlerAfter(blerAfter)
                .setBlerBest(blerBest)
                .setRsrp(rsrp)
                .setSnr(snr)
                .setPuschTxPower(puschTxPower)
                .setMtpl(mtpl)
                .setMode(mode);
        if (reason != null) {
            info.setReason(reason);
        }
        sendMessage(obtainMessage(EVENT_TX_BOOST_REPORT, info));
    }

    @Override
    public void handleMessage(Message msg) {
        final phoneinfoproto.PhoneInfoList.Builder list = phoneinfoproto.PhoneInfoList.newBuilder();
        switch (msg.what) {
            case EVENT_DATA_INFO_REPORT:
                list.addDataInfo((phoneinfoproto.DataInfo.Builder) msg.obj);
                break;
            case EVENT_NETWORK_INFO_REPORT:
                list.addNetworkInfo((phoneinfoproto.NetworkInfo.Builder) msg.obj);
                break;
            case EVENT_DEVICE_STATE_CHANGED:
                list.addSarInfo(phoneinfoproto.SarInfo.newBuilder()
                        .setSlotId(mSlotId)
                        .setTime(System.currentTimeMillis())
                        .setPowerLevel(msg.arg1));
                break;
            case EVENT_TX_BOOST_REPORT:
                list.addTxBoostInfo((phoneinfoproto.TxBoostInfo.Builder) msg.obj);
                break;
            case EVENT_DSI_STATE_CHANGED:
                closeDsiInterval();
                mDsiLevel = msg.arg1;
                return;
            case EVENT_DSI_DISTRIBUTION_REPORT:
                sendEmptyMessageDelayed(EVENT_DSI_DISTRIBUTION_REPORT, DSI_REPORT_INTERVAL_MS);
                closeDsiInterval();
                if (mDsiDurations.isEmpty()) {
                    return;
                }
                final phoneinfoproto.SarInfo.Builder sar = phoneinfoproto.SarInfo.newBuilder()
                        .setSlotId(mSlotId)
                        .setTime(System.currentTimeMillis());
                for (Map.Entry<Integer, Long> e : mDsiDurations.entrySet()) {
                    sar.addLevelDurations(phoneinfoproto.SarLevelDuration.newBuilder()
                            .setPowerLevel(e.getKey())
                            .setDurationMs(e.getValue()));
                }
                mDsiDurations.clear();
                list.addSarInfo(sar);
                break;
            default:
                Log.w(TAG, "slot " + mSlotId + ": unknown message " + msg.what);
                return;
        }
        write(list.build());
    }

    /** Adds the time at the current level up to now and starts a new interval. */
    private void closeDsiInterval() {
        final long now = SystemClock.elapsedRealtime();
        if (mDsiLevel >= 0) {
            mDsiDurations.merge(mDsiLevel, now - mDsiSinceElapsedMs, Long::sum);
        }
        mDsiSinceElapsedMs = now;
    }

    private void write(phoneinfoproto.PhoneInfoList list) {
        final int result = EventsUtils.writePbEvent(System.currentTimeMillis(), PHONE_INFO_EVENT_ID,
                list.toByteArray());
        if (result < 0) {
            Log.e(TAG, "slot " + mSlotId + ": phone-info event not written, result=" + result);
        }
    }
}
