/*
 * Service-side Stub implementation whose only call delegates to ModemInfoRecordManager and logs
 * how many records it returns.
 */
package com.bytedance.radioservice.modemrecord;

import android.util.Log;

import java.util.List;

/**
 * Binder service implementation for modem record queries.
 *
 */
public final class ModemInfoRecordBinderService extends IModemInfoRecordService.Stub {
    private static final String TAG = "ModemInfoRecordService";

    @Override
    public List<ModemCellRecord> getCellRecordList() {
        // Not a pure read: each query first records the current cell into the shared history.
        List<ModemCellRecord> cellRecordList =
                ModemInfoRecordManager.getInstance().recordCurrentCellAndGetList();
        Log.d(TAG, "getCellRecordList size=" + (cellRecordList != null ? cellRecordList.size() : 0));
        return cellRecordList;
    }
}
