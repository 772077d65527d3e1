/*
 * Declares a single query on the Obderel base type: given a Context and a package name,
 * isObderelAssistant returns a boolean answer.
 */
package com.android.server.pm.permission;

import android.content.Context;

import com.obderel.utils.IObderelBase;

public interface IObderelDefaultPermissionGrantPolicy extends IObderelBase {
    boolean isObderelAssistant(Context context, String pkg);
}
