package com.bytedance.radioservice.sns.qoe;

/**
 * 预定义的 QoE 异常事件 ID。
 * 目前仅包含蜂窝 QoE 劣化事件。
 */
public final class QoeEventId {

    private QoeEventId() {
    }

    /**
     * Used as the eventId key of each signal key's event map in CellQoeBucket.
     */
    public static final int CELL_QOE_BAD_EVENT = 1;
}
