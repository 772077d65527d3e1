/*
 * Implements both MigrationDelegate callbacks as empty bodies, so creating or upgrading the
 * database leaves this delegate's data untouched.
 */
package com.bytedance.radioservice.db.migration;

import android.database.sqlite.SQLiteDatabase;

public class HsrMigrationDelegate implements MigrationRegistry.MigrationDelegate {

    @Override
    public void onCreate(SQLiteDatabase db) {
        // no-op
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // no-op
    }
}
