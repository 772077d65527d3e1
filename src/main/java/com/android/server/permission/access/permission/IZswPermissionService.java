/*
 * One check of a calling uid against a context, returning a boolean.
 */
package com.android.server.permission.access.permission;

import android.content.Context;

public interface IZswPermissionService {
    boolean isHSCallingUid(Context context, int callingUid);
}
