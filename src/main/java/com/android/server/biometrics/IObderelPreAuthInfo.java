/*
 * Extension hook whose default never forces face to be allowed.
 */
package com.android.server.biometrics;

import com.obderel.utils.IObderelBase;

public interface IObderelPreAuthInfo extends IObderelBase {

    default boolean forceAllowFace(int userId, String extraInfo, int flags) {
        return false;
    }
}
