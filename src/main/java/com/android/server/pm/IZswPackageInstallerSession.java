package com.android.server.pm;

import java.io.File;

/**
 * Hooks for writing a package into the stage directory and for recording its verification result.
 */
public interface IZswPackageInstallerSession {

    /**
     * Method that handles writting install package to stage dir.
     */
    void doWriteInstallingPackage(String name, File stageDir, String replacedPackage);

    /**
     * Set installed package verified result.
     */
    void setIntallingPackageVerified(boolean isVerified);
}
