/*
 * Delegates database creation and upgrade to ElevatorTrajectoryDbSchema. On upgrade it keeps the
 * existing tables when they are already compatible or can be migrated, then makes sure the indexes
 * exist. Otherwise it falls back to a rebuild.
 */
package com.bytedance.radioservice.db.migration;

import android.database.sqlite.SQLiteDatabase;

import com.bytedance.radioservice.sns.elevator.trajectory.ElevatorTrajectoryDbSchema;

public class ElevatorTrajectoryMigrationDelegate implements MigrationRegistry.MigrationDelegate {

    @Override
    public void onCreate(SQLiteDatabase db) {
        ElevatorTrajectoryDbSchema.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // migrateLegacySchema runs only when isSchemaCompatible returns false, because of the
        // short-circuit.
        if (ElevatorTrajectoryDbSchema.isSchemaCompatible(db)
                || ElevatorTrajectoryDbSchema.migrateLegacySchema(db)) {
            ElevatorTrajectoryDbSchema.ensureIndexes(db);
            return;
        }
        ElevatorTrajectoryDbSchema.rebuildElevatorTablesOnly(db);
    }
}
