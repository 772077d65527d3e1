/*
 * Install hook whose default declines the deletion by returning false, so only an override changes
 * behaviour.
 */
package com.android.server.pm;

import com.android.internal.pm.parsing.pkg.ParsedPackage;
import com.obderel.utils.IObderelBase;

public interface IObderelInstallPackageHelper extends IObderelBase {

    default boolean deletePackageForAssist(String packageName, ParsedPackage afterCodeRemove) {
        return false;
    }
}
