package bytedanceos.app.mms.verification;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the messaging app's verification-code parser (an outside library). A body holds a
 * code when it names one (验证码, 校验码, 动态码 or "code") and a run of 4 to 8 digits stands next
 * to that word: the first run after it, else the last one before it.
 */
public final class VerificationManager {
    private static final Pattern KEYWORD =
            Pattern.compile("验证码|校验码|动态码|code", Pattern.CASE_INSENSITIVE);
    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4,8}(?!\\d)");

    private static VerificationManager sInstance;

    private VerificationManager() {
    }

    public static synchronized VerificationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VerificationManager();
        }
        return sInstance;
    }

    /** Returns the code, or null when the body holds none. */
    public String parseVerificationCode(String body) {
        if (body == null) {
            return null;
        }
        Matcher keyword = KEYWORD.matcher(body);
        if (!keyword.find()) {
            return null;
        }
        Matcher code = CODE.matcher(body);
        String before = null;
        while (code.find()) {
            if (code.start() >= keyword.end()) {
                return code.group();
            }
            before = code.group();
        }
        return before;
    }
}
