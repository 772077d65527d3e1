/*
 * Base for media-focus extension hooks: every method is a no-op or returns a neutral value, so
 * subclasses override only the points they need. The get factory hands construction to
 * MediaFocusControlExtProxy for the given MediaFocusControl.
 */
package com.android.server.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.FocusOwnerInfo;
import android.media.IAudioFocusDispatcher;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.Stack;

/**
 * @hide
 */
public class MediaFocusControlExt {
    public static final String TAG = "MediaFocusControlExt";

    public static MediaFocusControlExt get(MediaFocusControl mc) {
        return MediaFocusControlExtProxy.get(mc);
    }

    /**
     * Gives an extension the focus stack, its lock and the event handler once initialisation ends;
     * the base keeps none of them.
     */
    protected void init_onEnd(Context cxt, Stack<FocusRequester> focusStack, Object focusLock, Handler eventHandler) {}

    protected void requestAudioFocus_onBegin(AudioAttributes aa,
                        int focusChangeHint,
                        IBinder cb,
                        IAudioFocusDispatcher fd,
                        String clientId,
                        String callingPackageName,
                        int flags,
                        int sdk,
                        boolean forceDuck,
                        int uid,
                        boolean fromTest) {

    }

    protected boolean abandonAudioFocus_onBegin(IAudioFocusDispatcher fl,
                        String clientId,
                        AudioAttributes aa,
                        String callingPackageName) {
        // False by default, leaving the abandon request to the normal focus handling.
        return false;
    }

    protected void handleMessage_onEnd(Message msg) {}

    public FocusOwnerInfo getTopFocusOwnerInfo() {
        // Null by default, meaning no focus-owner information is offered.
        return null;
    }
}
