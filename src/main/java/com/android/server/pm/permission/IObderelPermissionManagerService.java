/*
 * Extends the Obderel base type with one permission check, checkObderelAssistPermission, whose
 * default body returns false for every package and permission name.
 */
package com.android.server.pm.permission;

import com.android.server.pm.pkg.AndroidPackage;
import com.obderel.utils.IObderelBase;

public interface IObderelPermissionManagerService extends IObderelBase {
    default public boolean checkObderelAssistPermission(AndroidPackage pkg, String permName) {
        return false;
    }
}
