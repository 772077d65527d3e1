/*
 * Checks the answers NoDisturbUtils gives for rules, the on switch, the chosen SIM and the time
 * window, all read from Settings.Secure and from two content providers. It also checks the
 * block-status mappings, the game no-disturb check and the framework drawable lookup. One provider
 * class is installed under both the no-disturb authority and the contacts authority and returns
 * fixed rows for fixed numbers. Each rule type can then be told apart by which numbers fit it.
 */
package com.android.internal.telephony.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.Time;

import com.android.internal.telephony.BlockCheckStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NoDisturbUtilsTest {

    /** The no-disturb app's whitelist and the contacts (10010, starred in data15). */
    public static class ListProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            // The cursor has whatever columns were asked for, and a query that matches nothing
            // yields an empty cursor rather than null.
            MatrixCursor c = new MatrixCursor(projection);
            if ("com.android.contacts".equals(uri.getAuthority())) {
                // Contact 10010 returns two rows, 0 and then 1, so it exists as a contact and one
                // of its rows holds 1 in the data15 column.
                if ("10010".equals(args[0])) {
                    c.addRow(new Object[] {0});
                    c.addRow(new Object[] {1});
                }
            } else if ("13800000000".equals(uri.getLastPathSegment()) && "0".equals(args[0])) {
                c.addRow(new Object[] {7});
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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

    private Application mApp;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        // Points NoDisturbUtils at the application, so its settings and provider reads go through
        // Robolectric's resolver.
        NoDisturbUtils.init(mApp);
    }

    @Test
    public void rulesAnswerFromSettingsAndProviders() {
        Robolectric.setupContentProvider(ListProvider.class, "com.obderel.nodisturb.provider");
        Robolectric.setupContentProvider(ListProvider.class, "com.android.contacts");

        // With SPECIALTYPE not yet written, any number fits, here 999.
        assertTrue(NoDisturbUtils.isFitRule("999"));
        Settings.Secure.putInt(mResolver, NoDisturbUtils.SPECIALTYPE, NoDisturbUtils.IN_SPECIFY);
        assertTrue(NoDisturbUtils.isFitRule("13800000000"));
        assertFalse(NoDisturbUtils.isFitRule("13900000000"));
        // The same number is not on the game no-disturb list, because the provider returns a row
        // for one uri and argument pair only.
        assertFalse(NoDisturbUtils.isSpecifyList("13800000000",
                NoDisturbUtils.SPECIAL_LIST_GAME_NO_DISTURB));
        Settings.Secure.putInt(mResolver, NoDisturbUtils.SPECIALTYPE, NoDisturbUtils.IN_FAVOR);
        // IN_FAVOR needs a contact row holding 1: 10010 has one, and 10086 has no contact rows at
        // all.
        assertTrue(NoDisturbUtils.isFitRule("10010"));
        assertFalse(NoDisturbUtils.isFitRule("10086"));
        // Contacts only: a stranger and an empty number do not fit.
        Settings.Secure.putInt(mResolver, NoDisturbUtils.SPECIALTYPE, NoDisturbUtils.IN_CONTACT);
        assertTrue(NoDisturbUtils.isFitRule("10010"));
        assertFalse(NoDisturbUtils.isFitRule("10086"));
        assertFalse(NoDisturbUtils.isFitRule(""));
        Settings.Secure.putInt(mResolver, NoDisturbUtils.SPECIALTYPE, NoDisturbUtils.NONE);
        // NONE lets no number fit, even one on the whitelist.
        assertFalse(NoDisturbUtils.isFitRule("13800000000"));

        // The switch reads "NoDisturbOn" as off until it is written as 1.
        assertFalse(NoDisturbUtils.isNoDisturbSwitchOn());
        Settings.Secure.putInt(mResolver, "NoDisturbOn", 1);
        assertTrue(NoDisturbUtils.isNoDisturbSwitchOn());
        // With SIM_CHOSEN unwritten, the chosen SIM is BOTH_SIM.
        assertEquals(NoDisturbUtils.BOTH_SIM, NoDisturbUtils.getChosenSim());

        // Only these two statuses are mapped here: a smart-intercept rejection gives extras value
        // 2 and a blacklist rejection gives 0.
        assertEquals(2, NoDisturbUtils.transBlockStatusToExtras(
                BlockCheckStatus.BCS_REJECT_SMARTINTERCEPT));
        assertEquals(0, NoDisturbUtils.transBlockStatusToExtras(
                BlockCheckStatus.BCS_REJECT_BLACKLIST));
        // A game no-disturb rejection asks for a notice about the blocked call, and a blacklist
        // rejection does not.
        assertTrue(NoDisturbUtils.needNotifyBlockedCall(
                BlockCheckStatus.BCS_REJECT_GAME_NODISTURB));
        assertFalse(NoDisturbUtils.needNotifyBlockedCall(BlockCheckStatus.BCS_REJECT_BLACKLIST));
    }

    @Test
    public void limitedTimeWindow() {
        Time now = new Time();
        now.setToNow();
        // Times are HHMM integers. At 14:20, hour is 1400, next is 1500 and later is 1600. During
        // hour 23 the modulo wraps next to 0 and later to 100.
        int hour = now.hour * 100;
        int next = (now.hour + 1) % 24 * 100;
        int later = (now.hour + 2) % 24 * 100;
        // Without the limited switch there is no window.
        Settings.Secure.putInt(mResolver, "NoDisturbStartTime", next);
        Settings.Secure.putInt(mResolver, "NoDisturbStopTime", later);
        // With LimitedNoDisturbOn unset, no window applies, so the answer is true even though the
        // stored window starts an hour from now.
        assertTrue(NoDisturbUtils.isInLimitedTimeForNoDisturb());
        Settings.Secure.putInt(mResolver, "LimitedNoDisturbOn", 1);
        // Once limited mode is on, the window from next to later lies wholly ahead of now, so now
        // falls outside it.
        assertFalse(NoDisturbUtils.isInLimitedTimeForNoDisturb());
        Settings.Secure.putInt(mResolver, "NoDisturbStartTime", hour);
        Settings.Secure.putInt(mResolver, "NoDisturbStopTime", next);
        // A window from the start of this hour to the next one contains the current time.
        assertTrue(NoDisturbUtils.isInLimitedTimeForNoDisturb());
    }

    @Test
    public void gameNoDisturbAndDrawableLookup() {
        // Clearing the cached singleton makes getInstance build one against this test's settings.
        ReflectionHelpers.setStaticField(GameNoDisturbUtils.class, "mInstance", null);
        GameNoDisturbUtils game = GameNoDisturbUtils.getInstance(mApp);
        Settings.Global.putInt(mResolver, "nubia_db_game_keys", 8);
        // The game keys value 8 alone does not intercept a call, because the game scene setting is
        // still unset.
        assertFalse(game.shouldGameInterceptCall());
        Settings.Global.putInt(mResolver, "nubia_game_scene", 2);
        // Scene 2 together with keys 8 intercepts.
        assertTrue(game.shouldGameInterceptCall());
        Settings.Global.putInt(mResolver, "nubia_db_game_keys", 5);
        // With keys 5, the same scene no longer intercepts.
        assertFalse(game.shouldGameInterceptCall());
        // Cleared again so the instance built here does not reach later tests.
        ReflectionHelpers.setStaticField(GameNoDisturbUtils.class, "mInstance", null);

        // Reporting the package name android lets the lookup resolve against the framework's
        // resources, as the expected internal drawable id shows.
        Context framework = new ContextWrapper(mApp) {
            @Override
            public String getPackageName() {
                return "android";
            }
        };
        assertEquals(com.android.internal.R.drawable.sym_action_chat,
                BdResourceUtils.getBdDrawableId(framework, "sym_action_chat", 1));
        // An unknown name or an empty one falls back to the default passed as the last argument.
        assertEquals(1, BdResourceUtils.getBdDrawableId(framework, "no_such_icon", 1));
        assertEquals(1, BdResourceUtils.getBdDrawableId(framework, "", 1));
    }
}
