/*
 * Implements the MigrationDelegate callbacks with empty bodies, so neither database creation nor
 * upgrade changes anything for this delegate.
 */
package com.bytedance.radioservice.db.migration;

import android.database.sqlite.SQLiteDatabase;

public class AirportMigrationDelegate implements MigrationRegistry.MigrationDelegate {

    @Override
    public void onCreate(SQLiteDatabase db) {
        // no-op
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // no-op
    }
}
