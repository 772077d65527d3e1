/*
 * Decides whether a package may manage app-ops modes, based on a policy XML file read from the
 * system root directory. The first getInstance call builds the singleton, and building it parses
 * the file into a list of policy entries. enforceManageAppOpsModesForZte then asks the singleton
 * whether some entry names the package with a matching op value and a signing certificate that
 * passes the check. An entry with no hash passes when the package is platform signed; otherwise
 * the SHA-256 of the package's single signing certificate must equal the hex hash from the entry.
 * Any failure along the way yields false.
 */
package com.android.server.appop;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManagerInternal;
import android.os.Binder;
import android.os.Environment;
import android.util.Slog;
import android.util.Xml;

import com.android.internal.util.XmlUtils;
import com.android.server.LocalServices;

import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 *  App ops policy class hook.
 *
 *
 * {@hide}
 */
public class AppOpsServiceZteHook {

    static final String TAG = "AppOpsServiceZteHook";
    private static final boolean DEBUG = false;

    /** Operation App Ops File Path */
    private static final String APPOPS_POLICY =
            new File(Environment.getRootDirectory(), "etc/zte_access_appops_mode_policy.xml").getPath();

    /** Operation App Ops Permission policy cache */
    private static ArrayList<ZtePermBase> mAppOpsPolicy = new ArrayList<ZtePermBase>();

    /**
     * Created once and kept for the process; the Context given on the first getInstance call is
     * the one retained, and later contexts are ignored.
     */
    private static AppOpsServiceZteHook sInstance = null;
    private static final Object sInstanceLock = new Object();

    private final Context mContext;
    /**
     * Consulted only when a policy entry carries no signature hash, to ask whether the package is
     * platform signed.
     */
    private final PackageManagerInternal mPmInternal;

    /**
     * One parsed policy element; a field keeps its default here when its XML attribute is absent,
     * for example appOps_opValue stays -1.
     */
    public static class ZtePermBase {
        /** package name  */
        public String packageName = null;
        /** package signature in sha-256 form */
        public String sig_SHA256 = null;
        /** AppOpsManager operation value */
        public int appOps_opValue = -1;
        /** Runtime permission name */
        public String permName = null;
        /** Is need granted */
        public boolean pregrant = false;
    }

    private AppOpsServiceZteHook(Context context) {
        mContext = context;
        mPmInternal = LocalServices.getService(PackageManagerInternal.class);
        // The policy is read once, when the singleton is built; the list is null if the file does
        // not exist.
        mAppOpsPolicy = pullParseSecurityPolicyXml(APPOPS_POLICY);
    }

    public static AppOpsServiceZteHook getInstance(Context context) {
        if (sInstance == null) {
            synchronized (sInstanceLock) {
                if (sInstance == null) {
                    sInstance = new AppOpsServiceZteHook(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * The result depends only on packageName and op; any exception, including one thrown while
     * building the singleton, is logged and turns into false.
     */
    public static boolean enforceManageAppOpsModesForZte(Context context, int callingUid, int callingPid,
            int uid, String packageName, int op) {
        try {
            AppOpsServiceZteHook appOps = AppOpsServiceZteHook.getInstance(context);
            if (appOps != null) {
                if (appOps.checkAccesAppOpsForZte(packageName, op)) {
                    Slog.w(TAG, "enforceManageAppOpsModesForZte allow " + packageName + " to access AppOps Mode");
                    return true;
                }
            }
        } catch (Exception e) {
            Slog.w(TAG, "enforceManageAppOpsModesForZte e=" + e);
        }
        return false;
    }

    /**
     * Succeeds on the first entry whose package name equals packageName, whose signature check
     * passes and whose op value equals mode; several entries for one package are each tried in
     * list order. For example, an entry with op value 24 and no hash allows op 24 for that package
     * if it is platform signed.
     */
    private boolean checkAccesAppOpsForZte(String packageName, int mode) {
        // A request for -1 can never match, which also keeps entries that lack an op value (parsed
        // as -1) from granting anything.
        if (mAppOpsPolicy == null || mAppOpsPolicy.size() == 0 || packageName == null || mode == -1) {
            return false;
        }

        for (ZtePermBase perm : mAppOpsPolicy) {
            if (packageName.equals(perm.packageName)) {
                if (checkPkgSig256Legal(packageName, perm.sig_SHA256) && mode == perm.appOps_opValue) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the file is missing, otherwise a list; a parse error ends the loop but
     * keeps the entries already added.
     */
    private static ArrayList<ZtePermBase> pullParseSecurityPolicyXml(String fileName) {
        ArrayList<ZtePermBase> parseData = new ArrayList<ZtePermBase>();
        File permFile = new File(fileName);

        if (!permFile.exists()) {
            Slog.d(TAG, "policy xml not exsit: " + fileName);
            return null;
        }

        // Loop parse policy xml
        try (FileReader reader = new FileReader(permFile)) {
            XmlPullParser parser = Xml.newPullParser();
            ZtePermBase curPerm = null;

            parser.setInput(reader);

            if (parser != null) {
                // Moves to the first start tag; each loop branch advances again, so the loop
                // always progresses until END_DOCUMENT.
                XmlUtils.nextElement(parser);
                while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                    String pName = parser.getName();
                    if ("policy".equals(pName)) {
                        curPerm = new ZtePermBase();
                        curPerm.packageName = parser.getAttributeValue(null, "packageName");
                        curPerm.sig_SHA256 = parser.getAttributeValue(null, "sig_sha256");
                        String optemp = parser.getAttributeValue(null, "appOps_opValue");
                        // A non-numeric value makes parseInt throw, which the catch below handles
                        // by ending the parse with the entries read so far.
                        curPerm.appOps_opValue = optemp == null ? -1 : Integer.parseInt(optemp);
                        curPerm.permName = parser.getAttributeValue(null, "permName");
                        String pgrant = parser.getAttributeValue(null, "pregrant");
                        // Only the exact string "true" sets pregrant; an absent or any other value
                        // leaves it false.
                        curPerm.pregrant = "true".equals(pgrant);
                        parseData.add(curPerm);
                        XmlUtils.nextElement(parser);
                    } else {
                        XmlUtils.nextElement(parser);
                    }
                }
            }
        } catch (Exception e) {
            Slog.e(TAG, "read security policy xml fail e :" + e.toString());
            e.printStackTrace();
        }

        return parseData;
    }

    /**
     * A null hash falls back to the platform-signing check. A hash that fails hexStringToByteArray
     * is rejected. A package with no signatures or with more than one is also rejected. A missing
     * package makes the lookup throw, and that too returns false.
     */
    private boolean checkPkgSig256Legal(String pkg, String hash) {
        if (pkg == null) {
            return false;
        }

        if (hash == null) {
            return mPmInternal.isPlatformSigned(pkg);
        }

        byte[] xmlHash = hexStringToByteArray(hash);
        if (xmlHash == null) {
            return false;
        }

        // The package lookup runs under the system identity rather than the binder caller's; the
        // finally block restores the caller's identity on every return path.
        long identity = Binder.clearCallingIdentity();
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            if (pInfo.signatures == null) {
                return false;
            } else if (pInfo.signatures.length > 1) {
                return false;
            } else {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] pSig256 = digest.digest(pInfo.signatures[0].toByteArray());
                // MessageDigest.isEqual also returns false when the lengths differ, so a hash that
                // decodes to fewer than 32 bytes never matches.
                if (!MessageDigest.isEqual(pSig256, xmlHash))
                    return false;
            }

        } catch (Exception e) {
            Slog.e(TAG, "check signature fail, e= " + e);
            e.printStackTrace();
            return false;
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
        return true; //check sig ok
    }

    /**
     * Each pair of characters becomes one byte, high nibble first: "1f" gives high 1 and low 15,
     * so (1 << 4) + 15 = 31. Null, empty or odd-length input returns null.
     */
    private byte[] hexStringToByteArray(String hexString) {
        if (hexString == null || hexString.isEmpty() || (hexString.length() % 2) != 0) {
            return null;
        }

        byte[] byteArray = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length(); i += 2) {
            int high = Character.digit(hexString.charAt(i), 16);
            int low = Character.digit(hexString.charAt(i + 1), 16);
            byteArray[i / 2] = (byte) ((high << 4) + low);
        }
        return byteArray;
    }
}
