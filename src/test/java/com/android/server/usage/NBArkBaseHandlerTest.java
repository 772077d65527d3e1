/*
 * Drives NBArkBaseHandler against a fake provider that serves both the game launcher's app list
 * and the usage table, then checks which activity sessions become inserted rows. Initialization is
 * queued as a message and run by idling the main looper. Sessions are fed through
 * extractEvents2ArkBase, and any resulting work is flushed the same way. A later content change on
 * the launcher uri makes the handler count a newly listed game.
 */
package com.android.server.usage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents.Event;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NBArkBaseHandlerTest {
    private static final String GAME_SPACE = "cn.nubia.gamelauncher.db.AppAddProvider";
    private static final String ARK_BASE = "cn.nubia.arkbase.provider";

    /** Plays the game launcher's app list and the ArkBase usage table. */
    public static class FakeProvider extends ContentProvider {
        /**
         * Entries returned by every query, as "package,activity" or a bare package; static because
         * both registered authorities share this class.
         */
        static final List<String> sGames = new ArrayList<>();
        /**
         * Every inserted row, in order, from either authority.
         */
        static final List<ContentValues> sRows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            // Uri and selection are ignored, so a query on either authority returns the whole game
            // list; _id is the running row count, giving 0, 1, 2 and so on.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "component"});
            for (String game : sGames) {
                cursor.addRow(new Object[] {cursor.getCount(), game});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            sRows.add(values);
            // Returns the uri with the 1-based row number appended, e.g. .../2 for the second
            // insert.
            return Uri.withAppendedPath(uri, String.valueOf(sRows.size()));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void register(String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        // Creating the provider with this ProviderInfo registers it under the authority, so the
        // content resolver routes that authority to a FakeProvider.
        Robolectric.buildContentProvider(FakeProvider.class).create(info);
    }

    private static Event event(String pkg, int type, long time) {
        Event event = new Event(type, time);
        event.mPackage = pkg;
        // Every event shares instance id 5, so all events of one package look like the same
        // activity instance.
        event.mInstanceId = 5;
        return event;
    }

    @Test
    public void gameSessionsOverHalfAMinuteAreExported() {
        Application app = RuntimeEnvironment.getApplication();
        register(GAME_SPACE);
        register(ARK_BASE);
        FakeProvider.sGames.add("com.example.game,com.example.game.MainActivity");
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.nonLocalizedLabel = "Example Game";
        shadowOf(app.getPackageManager()).installPackage(game);

        NBArkBaseHandler handler = new NBArkBaseHandler(app, Looper.getMainLooper());
        handler.sendEmptyMessage(NBArkBaseHandler.MSG_INIT_DATA_EVENT);
        // Idling runs the queued init message before any event is fed.
        shadowOf(Looper.getMainLooper()).idle();

        handler.extractEvents2ArkBase(event("com.example.game", Event.ACTIVITY_RESUMED, 1000));
        // 40 000 ms in front (1000 to 41 000) is over half a minute, so this pair becomes the one
        // row.
        handler.extractEvents2ArkBase(event("com.example.game", Event.ACTIVITY_PAUSED, 41_000));
        // Too short, not a game, and not an activity event: nothing is written.
        handler.extractEvents2ArkBase(event("com.example.game", Event.ACTIVITY_RESUMED, 50_000));
        handler.extractEvents2ArkBase(event("com.example.game", Event.ACTIVITY_STOPPED, 60_000));
        handler.extractEvents2ArkBase(event("com.example.app", Event.ACTIVITY_RESUMED, 1000));
        handler.extractEvents2ArkBase(event("com.example.app", Event.ACTIVITY_PAUSED, 90_000));
        handler.extractEvents2ArkBase(event("com.example.game", Event.KEYGUARD_SHOWN, 99_000));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, FakeProvider.sRows.size());
        ContentValues row = FakeProvider.sRows.get(0);
        assertEquals("com.example.game", row.getAsString("packageName"));
        // The row's times are the resume and pause timestamps themselves.
        assertEquals(1000L, (long) row.getAsLong("begin_time"));
        assertEquals(41_000L, (long) row.getAsLong("end_time"));
        // The label comes from the installed package's nonLocalizedLabel.
        assertEquals("Example Game", row.getAsString("secondaryLabel"));

        // The game list follows the launcher's changes.
        FakeProvider.sGames.add("com.example.app");
        // FakeProvider ignores the uri's path and query; the change notice makes the handler read
        // the list again, which now holds com.example.app.
        app.getContentResolver().notifyChange(
                Uri.parse("content://" + GAME_SPACE + "/appadd?notify=false"), null);
        shadowOf(Looper.getMainLooper()).idle();
        handler.extractEvents2ArkBase(event("com.example.app", Event.ACTIVITY_RESUMED, 100_000));
        // 100 000 to 140 000 is 40 000 ms, and a stop closes the session as a pause does.
        handler.extractEvents2ArkBase(event("com.example.app", Event.ACTIVITY_STOPPED, 140_000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, FakeProvider.sRows.size());
        // com.example.app was never installed, so its label comes out empty.
        assertEquals("", FakeProvider.sRows.get(1).getAsString("secondaryLabel"));
    }
}
