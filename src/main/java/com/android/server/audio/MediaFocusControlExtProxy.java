/*
 * Fans each media focus control hook out to every extension loaded for the given
 * MediaFocusControl, so the owning code holds one object instead of a list. The extension list is
 * fixed at construction. If the loader yields null, every hook becomes a no-op, returning false or
 * null where a result is due. Void hooks call all extensions in list order, while the two value
 * hooks stop at the first extension that claims the call.
 */
package com.android.server.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.FocusOwnerInfo;
import android.media.IAudioFocusDispatcher;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.prometheus.ext.core.ExtLoader;

import java.util.List;
import java.util.Stack;

public class MediaFocusControlExtProxy extends MediaFocusControlExt {

    private final List<MediaFocusControlExt> mMediaFocusControlExts;

    public static MediaFocusControlExtProxy get(MediaFocusControl base) {
        return new MediaFocusControlExtProxy(base);
    }

    public MediaFocusControlExtProxy(MediaFocusControl base) {
        // Every extension is built against the same base, so they share its state; list order
        // decides which one wins in the value hooks below.
        mMediaFocusControlExts = ExtLoader.getAll(MediaFocusControlExt.class, base);
    }

    @Override
    protected void init_onEnd(Context context, Stack<FocusRequester> stack, Object lock,
            Handler handler) {
        if (mMediaFocusControlExts == null) return;
        for (MediaFocusControlExt e : mMediaFocusControlExts) {
            e.init_onEnd(context, stack, lock, handler);
        }
    }

    @Override
    protected void requestAudioFocus_onBegin(AudioAttributes attributes, int focusChangeHint,
            IBinder cb, IAudioFocusDispatcher fd, String clientId, String callingPackageName,
            int flags, int sdk, boolean forceDuck, int uid, boolean sendFocusLoss) {
        if (mMediaFocusControlExts == null) return;
        for (MediaFocusControlExt e : mMediaFocusControlExts) {
            e.requestAudioFocus_onBegin(attributes, focusChangeHint, cb, fd, clientId,
                    callingPackageName, flags, sdk, forceDuck, uid, sendFocusLoss);
        }
    }

    @Override
    protected boolean abandonAudioFocus_onBegin(IAudioFocusDispatcher fd, String clientId,
            AudioAttributes aa, String callingPackageName) {
        if (mMediaFocusControlExts == null) return false;
        for (MediaFocusControlExt e : mMediaFocusControlExts) {
            // Short-circuits: once one extension reports true, later extensions are not called for
            // this abandon request.
            if (e.abandonAudioFocus_onBegin(fd, clientId, aa, callingPackageName)) return true;
        }
        return false;
    }

    @Override
    protected void handleMessage_onEnd(Message msg) {
        if (mMediaFocusControlExts == null) return;
        for (MediaFocusControlExt e : mMediaFocusControlExts) {
            e.handleMessage_onEnd(msg);
        }
    }

    @Override
    public FocusOwnerInfo getTopFocusOwnerInfo() {
        if (mMediaFocusControlExts == null) return null;
        // The first non-null answer in list order is returned, and later extensions are not asked.
        for (MediaFocusControlExt e : mMediaFocusControlExts) {
            FocusOwnerInfo info = e.getTopFocusOwnerInfo();
            if (info != null) {
                return info;
            }
        }
        return null;
    }
}
