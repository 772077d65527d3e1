package com.bytedance.radioservice.repository;

import com.bytedance.radioservice.db.RadioServiceDatabaseManager;

// HSR repository giving access to the radio service database manager
public class HsrRepository {
    private final RadioServiceDatabaseManager mDatabaseManager;

    /**
     * Stores the given manager as is; a null argument is not rejected.
     */
    public HsrRepository(RadioServiceDatabaseManager databaseManager) {
        mDatabaseManager = databaseManager;
    }

    public RadioServiceDatabaseManager getDatabaseManager() {
        return mDatabaseManager;
    }

}
