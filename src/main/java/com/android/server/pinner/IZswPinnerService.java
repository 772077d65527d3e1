package com.android.server.pinner;

/**
 * Lets an implementation replace the list of files to pin. The returned array is the list that
 * gets pinned.
 */
public interface IZswPinnerService {

    /**
     * Load list of files.
     *
     * @param fileList is the list of files that need to be pinned
     * @return The list of pinned files
     */
    String[] loadFileList(String[] fileList);
}
