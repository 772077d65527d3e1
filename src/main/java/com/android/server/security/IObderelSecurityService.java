/*
 * Security hook contract whose start and boot-phase callbacks default to doing nothing.
 */
package com.android.server.security;

import android.content.Context;

import com.obderel.utils.IObderelBase;

public interface IObderelSecurityService extends IObderelBase {
    default void start(Context context) {}
    default void bootPhase(int phase) {}
}
