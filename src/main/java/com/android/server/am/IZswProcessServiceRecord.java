/*
 * One hook that counts a process's service connections for a package.
 */
package com.android.server.am;

public interface IZswProcessServiceRecord {
    public int getConnectionsCountForPackage(ProcessServiceRecord psr, String pkgName);
}
