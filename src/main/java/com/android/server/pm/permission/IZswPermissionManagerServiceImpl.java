/*
 * Declares two boolean queries, one on a calling uid with a Context and one on a package name.
 */
package com.android.server.pm.permission;

import android.content.Context;

public interface IZswPermissionManagerServiceImpl {
    boolean isHSCallingUid(Context context, int callingUid);
    boolean isHeartyServicePackage(String pkgName);
}
