/*
 * Two container hooks whose defaults return no focused display content and report false for the
 * virtual-display check.
 */
package com.android.server.wm;

import com.obderel.utils.IObderelBase;

public interface IObderelWindowContainer extends IObderelBase {
    default DisplayContent getTopFocusedDisplayContent(int inputDisplayId) {
        return null;
    }
    default boolean inObderelVirtualDisplay() { return false; }
}
