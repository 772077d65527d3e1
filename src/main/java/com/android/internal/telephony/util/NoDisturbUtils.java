/*
 * Static helpers that decide call no-disturb behavior from Settings.Secure values, the contacts
 * provider and a no-disturb content provider. Every query goes through sContext, so init must run
 * before any other method is called. isFitRule picks an exemption rule from the stored list type
 * and checks the number against contacts, favorites or the special list. isInLimitedDuration tests
 * the current time against an HHMM window, and the last two methods map block statuses to
 * notification decisions and extras codes.
 */
package com.android.internal.telephony.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Time;

import com.android.internal.telephony.BlockCheckStatus;
import com.android.telephony.Rlog;

import java.util.ArrayList;
import java.util.List;

public class NoDisturbUtils {

    /**
     * Secure setting key where 1 means on. It is read by both isNoDisturbSwitchOn and
     * isNoDistrubOn.
     */
    static final String NO_DISTURB_ON = "NoDisturbOn";

    public static final String NODISTURB_PACKAGE_NAME = "com.obderel.nodisturb";
    public static final String NODISTURB_CLASS_NAME = "com.obderel.nodisturb.NoDisturbActivity";
    private static final String TAG = "NoDisturbUtils";
    /**
     * The authority for the no disturb list.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://com.obderel.nodisturb.provider");
    /**
     * Values of the SPECIALTYPE setting, which isFitRule switches on. ALL (0) is also the result
     * when the setting is missing.
     */
    public static final int IN_CONTACT = 1;
    public static final int IN_FAVOR = 2;
    public static final int IN_SPECIFY = 3;
    public static final int NONE = 4;
    public static final int ALL = 0;
    public static final String SPECIALTYPE = "specialtype";
    /**
     * Set by init and dereferenced by every query, so calling any other method before init fails.
     */
    private static Context sContext = null;

    private static final String NO_DISTURB_START_TIME = "NoDisturbStartTime";
    private static final String NO_DISTURB_STOP_TIME = "NoDisturbStopTime";
    private static final String LIMITED_NO_DISTURB_ON = "LimitedNoDisturbOn";
    public static final String NOTIFY_WHEN_SECOND_CALL = "NoDisturbNotifyWhenSecondCall";
    public static final String NOTIFY_WHEN_SCREEN_ON = "NoDisturbNotifyWhenScreenOn";
    private static final String SMART_INTERCEPT_ON = "SmartInterceptOn";
    private static final String SMART_INTERCEPT_CLASSIFY = "SmartCallInterceptClassify";
    /**
     * Key to the SIM card chosen for NoDisturb, stored in Settings.
     * -1 (BOTH_SIM) means all sim cards
     */
    public static final String SIM_CHOSEN = "sim_card_chosen_for_nodisturb";
    public static final int BOTH_SIM = -1;

    /**
     * Times are stored as hour*100+minute, so 2200 is 22:00 and 800 is 08:00.
     */
    public static final int DEFAULTSTARTTIME = 2200;
    public static final int DEFAULTSTOPTIME = 800;
    public static final int OFF = 0;
    public static final int ON = 1;
    /**
     * Values for the source filter in isSpecifyList; only SPECIAL_LIST_NO_DISTURB is passed in
     * this class.
     */
    public static final int SPECIAL_LIST_NO_DISTURB = 0;
    public static final int SPECIAL_LIST_GAME_NO_DISTURB = 1;


    public NoDisturbUtils() {
    }

    /**
     * Pass reference to context to this class
     *
     * @param context
     */
    public static void init(Context context) {
        sContext = context;
    }

    /**
     * Determines if the specified phone number is in the special list
     */
    public static boolean isSpecifyList(String num, int specialType) {
        // The value stays -1 when no row matches. Any row found gives true unless its _id is
        // itself -1.
        long returnVal = -1;
        // The number is appended as a path segment after inwhitelist/, and the query is filtered
        // by the source column.
        Cursor cursor = sContext.getContentResolver().query(
                Uri.withAppendedPath(mIsWhiteListUri, num),
                new String[]{"_id"},
                "source=?",
                new String[]{specialType + ""}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                returnVal = cursor.getLong(0);
            }
        } catch (Exception e) {
            Rlog.e(TAG, "isSpecifyList Exception" + e.getMessage());
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                Rlog.e(TAG, "isSpecifyList Exception" + e.getMessage());
            }
        }
        return (returnVal == -1) ? false : true;
    }

    /**
     * Determines if specified phone number is a favorite contact
     */
    public static boolean isFavorContact(String num) {
        if (TextUtils.isEmpty(num)) {
            return false;
        }
        // Finds phone data rows whose number matches num under PHONE_NUMBERS_EQUAL and reads their
        // data15 column. A value of 1 counts as a favorite.
        Cursor cursor = sContext.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{"data15"},
                Phone.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE
                        + "' and PHONE_NUMBERS_EQUAL(data1, ?, 0)",
                new String[]{num}, null);
        long result = 0;
        try {
            if (cursor != null) {
                cursor.moveToFirst();
            }
            // Stops at the first row holding 1. When no row matches, getLong on the empty cursor
            // throws; the catch logs it and result stays 0, which gives false.
            do {
                result = cursor.getLong(0);
                if (result == 1) {
                    break;
                }
            } while (cursor.moveToNext());
        } catch (Exception e) {
            Rlog.e(TAG, "isFavorContact Exception" + e.getMessage());
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                Rlog.e(TAG, "isFavorContact Exception" + e.getMessage());
            }
        }
        return (result == 1) ? true : false;
    }

    /**
     * Determines if the phone number is to be blocked or not depending upon user settings
     */
    public static boolean isFitRule(String num) {
        // ALL returns true without looking at the number. Unknown values return false.
        int type = getWhiteTypeShPref();
        switch (type) {
            case IN_CONTACT:
                // Exempt when the number maps to at least one contact. The empty check comes first
                // because getContactId would otherwise query the text "null".
                return !TextUtils.isEmpty(num) && !getContactId(num).isEmpty();
            case ALL:
                return true;
            case IN_FAVOR:
                return isFavorContact(num);
            case IN_SPECIFY:
                // Exempt only when the number is in the special list under source
                // SPECIAL_LIST_NO_DISTURB.
                return isSpecify(num);
            case NONE:
                return false;
            default:
                break;
        }
        return false;
    }

    /**
     * Determines if specified number is in the special list
     */
    public static boolean isSpecify(String num) {
        if (TextUtils.isEmpty(num)) {
            return false;
        }
        if (isSpecifyList(num, SPECIAL_LIST_NO_DISTURB)) {
            return true;
        }
        return false;
    }

    /**
     * Declared after AUTHORITY_URI, which it depends on, since static initializers run in textual
     * order.
     */
    static Uri mIsWhiteListUri = Uri.withAppendedPath(AUTHORITY_URI, "inwhitelist/");

    /**
     * Gets all contact IDs corresponding to the phone number
     */
    public static ArrayList<Long> getContactId(String num) {
        // Returns an empty list for a null cursor or no matches. It holds one entry per matching
        // phone row.
        ArrayList<Long> list = new ArrayList<Long>();
        Cursor cursor = sContext.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{Phone.CONTACT_ID},
                Phone.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE
                        + "' and PHONE_NUMBERS_EQUAL(data1, ?, 0)",
                new String[]{String.valueOf(num)}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    list.add(cursor.getLong(0));
                }
            } catch (Exception e) {
                Rlog.e(TAG, "getContactId Exception" + e.getMessage());
            } finally {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Rlog.e(TAG, "getContactId Exception" + e.getMessage());
                }
            }
        }
        return list;
    }

    /**
     * A missing setting gives 0, which is ALL, so every number is exempt by default.
     */
    public static int getWhiteTypeShPref() {
        return Settings.Secure.getInt(sContext.getContentResolver(), SPECIALTYPE, 0);
    }

    public static boolean isNoDisturbSwitchOn() {
        return (Settings.Secure.getInt(sContext.getContentResolver(), NO_DISTURB_ON, 0) == 1);
    }

    public static boolean isLimitedNoDisturbSwitchOn() {
        return (Settings.Secure.getInt(sContext.getContentResolver(), LIMITED_NO_DISTURB_ON, 0)
                == 1);
    }

    /**
     * Reads the same setting as isNoDisturbSwitchOn.
     */
    public static boolean isNoDistrubOn() {
        return (Settings.Secure.getInt(sContext.getContentResolver(), NO_DISTURB_ON, 0) == 1);
    }

    /**
     * With limited mode off, no-disturb applies all day, so the result is true. The time window
     * matters only when limited mode is on.
     */
    public static boolean isInLimitedTimeForNoDisturb() {
        int switchOn = Settings.Secure
                .getInt(sContext.getContentResolver(), LIMITED_NO_DISTURB_ON, 0);
        if (switchOn == 1) {
            return isInLimitedDuration();
        }
        return true;
    }

    public static boolean isInLimitedDuration() {
        Time tn = new Time();
        tn.setToNow();
        // For example, 07:05 gives 705 and 23:30 gives 2330.
        int nowTime = tn.hour * 100 + tn.minute;
        int startTime = Settings.Secure
                .getInt(sContext.getContentResolver(), NO_DISTURB_START_TIME, DEFAULTSTARTTIME);
        int endTime = Settings.Secure
                .getInt(sContext.getContentResolver(), NO_DISTURB_STOP_TIME, DEFAULTSTOPTIME);
        // A start later than the stop means the window spans midnight. With the defaults 2200 and
        // 800, 2330 and 759 fall inside, while 1200 does not.
        if (startTime > endTime) {
            return (nowTime >= startTime || nowTime < endTime);
        } else if (startTime < endTime) {
            return (nowTime >= startTime && nowTime < endTime);
        } else {
            // Equal start and stop times mean the whole day.
            return true;
        }
    }

    public static boolean isNotifyWhenSecondCall() {
        return (Settings.Secure.getInt(sContext.getContentResolver(), NOTIFY_WHEN_SECOND_CALL, 0)
                == 1);
    }

    public static boolean isNotifyWhenScreenOn() {
        return (Settings.Secure.getInt(sContext.getContentResolver(), NOTIFY_WHEN_SCREEN_ON, 0)
                == 1);
    }

    public static boolean isSmartInterceptOn() {
        return (Settings.Secure.getInt(sContext.getContentResolver(), SMART_INTERCEPT_ON, 0) == 1);
    }

    /**
     * True when at least one activity resolves to the no-disturb activity's component.
     */
    public static boolean checkNoDisturbInstalled() {
        Intent intent = new Intent();
        intent.setClassName(NODISTURB_PACKAGE_NAME, NODISTURB_CLASS_NAME);
        PackageManager pm = sContext.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        return (list.size() > 0);
    }

    /**
     * @return the chosen SIM card setting, BOTH_SIM by default
     */
    public static int getChosenSim() {
        // A missing setting gives -1, which is BOTH_SIM.
        return Settings.Secure.getInt(sContext.getContentResolver(), SIM_CHOSEN, -1);
    }

    /**
     * Maps no-disturb to 1, smart intercept to 2 and game no-disturb to 3. Any other status,
     * including null, gives 0.
     */
    public static int transBlockStatusToExtras(BlockCheckStatus status) {
        int extras = 0;
        if (status == BlockCheckStatus.BCS_REJECT_NODISTURB) {
            extras = 1;
        } else if (status == BlockCheckStatus.BCS_REJECT_SMARTINTERCEPT) {
            extras = 2;
        } else if (status == BlockCheckStatus.BCS_REJECT_GAME_NODISTURB) {
            extras = 3;
        }
        return extras;
    }
    /**
     * True for exactly the three statuses that get a non-zero code from transBlockStatusToExtras.
     */
    public static boolean needNotifyBlockedCall(BlockCheckStatus status) {
        return  status == BlockCheckStatus.BCS_REJECT_NODISTURB
                || status == BlockCheckStatus.BCS_REJECT_GAME_NODISTURB
                || status == BlockCheckStatus.BCS_REJECT_SMARTINTERCEPT;
    }
}
