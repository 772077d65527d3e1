package com.android.server.pm;

import android.content.pm.parsing.PackageLite;

import com.obderel.utils.IObderelBase;

/**
 * A true result forbids the install. The decision is based on the lite package and the request.
 */
public interface IObderelInstallingSession extends IObderelBase{

    /**
     * Returns true if the install should be forbidden
     * **/
    boolean forbidInstall(PackageLite pkgLite, InstallRequest request);
}
