/*
 * Immutable pair reporting whether the primary is active and how long residence on the backup
 * still lasts.
 */
package com.bytedance.radioservice.smartdds;

final class BackupResidenceStatus {
    final boolean primaryActive;
    final long remainingResidenceMs;

    BackupResidenceStatus(boolean primaryActive, long remainingResidenceMs) {
        this.primaryActive = primaryActive;
        this.remainingResidenceMs = remainingResidenceMs;
    }
}
