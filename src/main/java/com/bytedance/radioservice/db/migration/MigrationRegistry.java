/*
 * Fans SQLiteDatabase creation and upgrade callbacks out to a fixed list of delegates. Each call
 * reaches the delegates in registration order, with the same database and version numbers. None of
 * the four registered delegates reads the version numbers. An exception from one delegate stops
 * the loop, so later delegates are not run.
 */
package com.bytedance.radioservice.db.migration;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public final class MigrationRegistry {

    public interface MigrationDelegate {
        void onCreate(SQLiteDatabase db);

        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private final List<MigrationDelegate> mDelegates;

    /**
     * Subway runs first and ElevatorTrajectory runs last. Reordering these calls changes the order
     * of schema changes inside a single upgrade.
     */
    public MigrationRegistry() {
        mDelegates = new ArrayList<>();
        register(new SubwayMigrationDelegate());
        register(new HsrMigrationDelegate());
        register(new AirportMigrationDelegate());
        register(new ElevatorTrajectoryMigrationDelegate());
    }

    public void onCreate(SQLiteDatabase db) {
        for (MigrationDelegate delegate : mDelegates) {
            delegate.onCreate(db);
        }
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (MigrationDelegate delegate : mDelegates) {
            delegate.onUpgrade(db, oldVersion, newVersion);
        }
    }

    private void register(MigrationDelegate delegate) {
        // A null delegate is skipped silently, so the loops never have to check for null.
        if (delegate != null) {
            mDelegates.add(delegate);
        }
    }
}
