/*
 * Declares one hook that writes extra state into a proto output stream.
 */
package com.android.server.wm;

import android.pico.utils.IExtBase;
import android.util.proto.ProtoOutputStream;

public interface IExtInsetsSourceProvider extends IExtBase {
    void dumpWriteProto(ProtoOutputStream proto);
}
