/*
 * Contract for applying, releasing and querying RAT suppression on a slot.
 */
package com.bytedance.radioservice.sns.common;

public interface RatControlBackend {
    int applyRatSuppression(int slotId, int rat, boolean isSuppressNr, int subId);
    int releaseCurrentSuppression();
    int getSuppressedSlot();
    int getSuppressedRat();
}
