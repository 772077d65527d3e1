/*
 * Shows a full-screen dock overlay, a rounded snapshot of the current screen, when an allowed
 * start broadcast arrives, and removes it on any of several exit signals. The exit signals are a
 * stop broadcast, an alarm alert, an answered call, a ringing call when started from the toolbox,
 * the first power-key press, a slide-to-unlock, or the game-foreground setting reading 0.
 * isGameDockMode is the logical state, and start and stop flip it first so that repeated calls do
 * nothing. The state is mirrored as 1 or 0 in a global setting. Adding and removing the window is
 * posted to the main-looper handler, while phone-state callbacks run on a separate handler thread.
 * Automatic brightness is switched to manual while the dock is shown and switched back on exit.
 */
package com.android.server.policy.gamedock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Slog;
import android.view.Display;
import android.view.DisplayAddress;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import android.window.ScreenCapture;

import com.android.server.display.DisplayControl;

public class GameDockModeController {
    private Context mContext;
    private static final String TAG = "GameDockModeController";

    private GameDockModePhoneStateListener mPhoneStateListener;
    private static final String ALARM_BEGIN = "com.android.deskclock.ALARM_ALERT";
    private static final String NUBIA_ACTION_GAME_MODE_START =
            "cn.nubia.intent.action.lock_screen_hang_up_option";
    private static final String NUBIA_ACTION_GAME_MODE_STOP = "cn.nubia.systemui.NOTIFICATION_CLICKED";
    private static final String DOCK_NEEDS_MUSIC_TEXT = "Hang-up mode from the toolbox needs music playing";
    private WindowManager mWindowManager;
    private GameDockModeView mDockModeUnlockView;
    private final boolean DEBUG = false;
    /**
     * True only while the view is actually attached. It is kept apart from isGameDockMode because
     * attaching and detaching happen later on mHandler, and this flag stops a second add or a
     * remove of a view that was never added.
     */
    private boolean isDockUnlockViewShowing = false;
    /**
     * Main-looper handler; window add and remove and the foreground-app observer callbacks run
     * here.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set to true in the constructor and not reset anywhere in this class, so power-key
     * interception in practice depends on isGameDockMode alone.
     */
    private boolean mIsGameModeAndRunning = false;
    private static final String GAME_APP_FOREGROUND = "nubia_game_scene";
    public static final String STR_GAME_DOCK_MODE = "nubia_game_dock_mode";
    private DisplayManager mDisplayManager;
    /**
     * Logical dock state, changed only by startGameDockMode and stopGameDockMode; it can be true
     * while the view is not yet attached during the 250 ms show delay.
     */
    private boolean isGameDockMode = false;

    private AudioManager mAudioManager;
    private Display mDisplay;
    private Bitmap mCurrentScreenBitmap;
    /**
     * Recomputed from the intent extra on every start broadcast and cleared when music is not
     * playing; it decides whether a ringing call ends the dock.
     */
    private boolean mFromFloatAssist = false;
    private final HandlerThread mHandlerThread;
    /**
     * Records that this class switched brightness from automatic to manual, so stop restores
     * automatic only in that case.
     */
    private boolean mNeedRestore = false;
    private ContentObserver mForegroundAppObserver;

    /**
     * Runs on mHandlerThread's looper because of the looper passed at registration.
     */
    private final class GameDockModePhoneStateListener extends PhoneStateListener {
        GameDockModePhoneStateListener(Looper looper) {
            super(looper);
        }
        @Override
        public void onCallStateChanged(int state, String ignored) {
            switch (state) {
                // Answering or placing a call always ends dock mode, whatever started it.
                case TelephonyManager.CALL_STATE_OFFHOOK: // accepted
                    stopGameDockMode();
                    break;
                case TelephonyManager.CALL_STATE_RINGING: // incoming
                    // stop interacting with user and hide the window
                    if (mFromFloatAssist) {
                        stopGameDockMode();
                    }
                    break;
            }
        }
    }

    /**
     * Starts the handler thread before registerPhoneState, because the listener is built on that
     * thread's looper.
     */
    public GameDockModeController(Context context) {
        this.mContext = context;
        this.mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mDisplayManager = mContext.getSystemService(DisplayManager.class);
        mDisplay = mContext.getDisplay();
        this.mAudioManager = mContext.getSystemService(AudioManager.class);
        mHandlerThread = new HandlerThread("GameDockModeController");
        mHandlerThread.start();
        registerPhoneState();
        registerGameMockModeReceive();
        registerForegroundAppObserver();
        // Resets the published dock flag to 0 at startup so a value of 1 left in settings does not
        // report an active dock.
        Settings.Global.putInt(mContext.getContentResolver(), STR_GAME_DOCK_MODE, 0);
        mIsGameModeAndRunning = true;
    }

    /**
     * Consumes the power key while the dock is shown and leaves dock mode on its first press.
     */
    public long interceptKeyBeforeQueueing(KeyEvent event, int policyFlags, boolean isScreenOff) {
        int keyCode = event.getKeyCode();
        final boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        final int repeatCount = event.getRepeatCount();
        if (keyCode == KeyEvent.KEYCODE_POWER) {
            // Both the down and up events of the power key are consumed with the same result while
            // docked, but interceptPowerKey acts only on the first down event.
            if ((mIsGameModeAndRunning || mFromFloatAssist) && isGameDockMode) {
                long result = -2;
                interceptPowerKey(down, repeatCount);
                return result;
            }
        }
        return 0;
    }

    private void interceptPowerKey(boolean down, int repeatCount) {
        // Key repeats from a held power key and the key release are ignored, so only one stop is
        // triggered per press.
        if (down && repeatCount == 0 && isGameDockMode) {
            stopGameDockMode();
        }
    }

    private void registerGameMockModeReceive() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(NUBIA_ACTION_GAME_MODE_START);
        filter.addAction(NUBIA_ACTION_GAME_MODE_STOP);
        // The start and stop come from SystemUI, which holds STATUS_BAR_SERVICE. The clock's
        // alarm only stops the dock, and its sender holds no such permission.
        mContext.registerReceiver(mGameMockModeReceiver, filter,
                android.Manifest.permission.STATUS_BAR_SERVICE, null, Context.RECEIVER_EXPORTED);
        // Registered with no permission, so any sender of the alarm action can end the dock; this
        // action is only ever handled as a stop.
        mContext.registerReceiver(mGameMockModeReceiver, new IntentFilter(ALARM_BEGIN),
                Context.RECEIVER_EXPORTED);
    }

    private BroadcastReceiver mGameMockModeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Slog.d(TAG,"mGameMockModeReceiver " + intent);
            String action = intent.getAction();
            if (NUBIA_ACTION_GAME_MODE_START.equals(action)) {
                // Start is accepted unless it comes from the toolbox while no music is playing; in
                // that case a toast is shown and dock state is unchanged.
                if (isDisplayDockView(intent)) {
                    startGameDockMode();
                } else {
                    Toast.makeText(context, DOCK_NEEDS_MUSIC_TEXT, android.widget.Toast.LENGTH_SHORT).show();
                }
            } else if (NUBIA_ACTION_GAME_MODE_STOP.equals(action)) {
                stopGameDockMode();
            } else if(ALARM_BEGIN.equals(action)) {
                stopGameDockMode();
            }

        }
    };

    private void registerForegroundAppObserver() {
        mForegroundAppObserver = new ContentObserver(mHandler){
            @Override
            public void onChange(boolean selfchange) {
                if (isGameDockMode) {
                    // A missing setting reads as 0, so the dock also ends if the game-foreground
                    // value is absent when it changes.
                    int isGame = Settings.Global.getInt(mContext.getContentResolver(), GAME_APP_FOREGROUND, 0);
                    if (isGame == 0) {
                        stopGameDockMode();
                    }
                }
            }
        };
        // Watches the value for all users and reacts only while the dock is active.
        mContext.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(GAME_APP_FOREGROUND), false, mForegroundAppObserver,
                UserHandle.USER_ALL);
    }

    private void startGameDockMode() {
        if (!isGameDockMode) {
            isGameDockMode = true;
            // The flag is set before the view appears because the view is attached 250 ms later on
            // the handler.
            Settings.Global.putInt(mContext.getContentResolver(), STR_GAME_DOCK_MODE, 1);
            showDockView();
            // Brightness is only forced to manual when it is currently automatic; a manual setting
            // is left alone and not restored.
            if (isBrightnessAutoMode()) {
                // auto mode
                setBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                mNeedRestore = true;
            }
        }
    }

    private void stopGameDockMode() {
        if (isGameDockMode) {
            isGameDockMode = false;
            Settings.Global.putInt(mContext.getContentResolver(), STR_GAME_DOCK_MODE, 0);
            // The removal is posted, so the window may still be on screen briefly after
            // isGameDockMode becomes false.
            removeDockView();
            if (mNeedRestore) {
                setBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                mNeedRestore = false;
            }
        }
    }

    private void showDockView() {
        // The run re-checks isGameDockMode. If stop arrives within 250 ms, its removal runs first
        // and finds nothing attached. This delayed show then sees isGameDockMode false and skips,
        // so no overlay is left behind.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isDockUnlockViewShowing && isGameDockMode) {
                        showDockModeUnlockView();
                        // Set only after addView returns, so a failed add leaves the flag false
                        // and a later start can try again.
                        isDockUnlockViewShowing = true;
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 250);
    }

    /**
     * show game dock unlock view
     */
    private void showDockModeUnlockView() {
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include the system bar areas, so both the snapshot and the window cover the
        // whole physical display.
        mWindowManager.getDefaultDisplay().getRealMetrics(metrics);

        mDockModeUnlockView = new GameDockModeView(mContext);
        mDockModeUnlockView.setFocusable(true);
        mDockModeUnlockView.setFocusableInTouchMode(true);
        mDockModeUnlockView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // The snapshot can be null when capture fails or the display is not physical; it is passed
        // to the view as is.
        mDockModeUnlockView.setScreenShow(getCurrentScreenBitmap(metrics.widthPixels, metrics.heightPixels));
        mDockModeUnlockView.setOnSlideToUnlockListener(new GameDockModeView.OnSlideToUnlockListener() {
            @Override
            public void onSlideToUnlock() {
                stopGameDockMode();
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Keeps the screen on and lets the window lay out over the full screen, including system
        // bar areas.
        lp.flags = WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;

        lp.setTitle("GameDockView");
        lp.format = PixelFormat.RGBA_8888;
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.x = 0;
        lp.y = 0;
        lp.width = metrics.widthPixels;
        lp.height = metrics.heightPixels;
        // Locks the overlay to the orientation current at show time so the snapshot keeps matching
        // the window; other orientation values leave the default.
        int orientation = mContext.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE){
            lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        mWindowManager.addView(mDockModeUnlockView, lp);
    }

    private void removeDockView () {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isDockUnlockViewShowing && mDockModeUnlockView != null) {
                        // Made transparent first so it is not seen during removal.
                        mDockModeUnlockView.setAlpha(0f);
                        mWindowManager.removeView(mDockModeUnlockView);
                        isDockUnlockViewShowing = false;
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private boolean isBrightnessAutoMode() {
        // A failed read counts as manual, so nothing is switched and nothing is restored later.
        int mode = getBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        return mode ==  Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }

    private int getBrightnessMode(int defaultValue) {
        try {
            return Settings.System.getInt(
                    mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception snfe) {
            snfe.printStackTrace();
            return defaultValue;
        }
    }

    private void setBrightnessMode(int mode) {
        try {
            // A write failure is only logged; start still sets mNeedRestore, so stop will try to
            // write automatic anyway.
            Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerPhoneState() {
        mPhoneStateListener = new GameDockModePhoneStateListener(mHandlerThread.getLooper());
        TelephonyManager phoneManager =
                (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        phoneManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Returns null for a non-physical default display or a failed capture; otherwise returns a
     * rounded copy that also replaces mCurrentScreenBitmap.
     */
    private BitmapDrawable getCurrentScreenBitmap(int width, int height) {

        final DisplayAddress address = mDisplay.getAddress();
        if (!(address instanceof DisplayAddress.Physical)) {
            Slog.e(TAG, "Skipping Screenshot - Default display does not have a physical address: " + mDisplay);
            return null;
        }
        final DisplayAddress.Physical physicalAddress = (DisplayAddress.Physical) address;
        final long displayId = physicalAddress.getPhysicalDisplayId();
        final IBinder displayToken = DisplayControl.getPhysicalDisplayToken(displayId);
        // Captures the full display at frameScale 1. For example, 1080 by 2400 metrics give a 1080
        // by 2400 crop and an output of the same size.
        final Rect sourceCrop = new Rect(0, 0, width, height);
        final int frameScale = 1;

        final ScreenCapture.DisplayCaptureArgs captureArgs = new ScreenCapture.DisplayCaptureArgs.Builder(displayToken)
                .setSourceCrop(sourceCrop)
                .setSize(width / frameScale, height / frameScale)
                .build();
        final ScreenCapture.ScreenshotHardwareBuffer screenshotBuffer;
        screenshotBuffer = ScreenCapture.captureDisplay(captureArgs);
        final Bitmap bitmap = screenshotBuffer == null ? null : screenshotBuffer.asBitmap();
        if (bitmap == null) {
            return null;
        }
        // Releases the previous snapshot's pixels before the new one replaces it.
        if (mCurrentScreenBitmap != null && !mCurrentScreenBitmap.isRecycled()) {
            mCurrentScreenBitmap.recycle();
            mCurrentScreenBitmap = null;
        }

        // A mutable ARGB_4444 copy uses 2 bytes per pixel. For a 1080 by 2400 frame that is
        // 2,592,000 pixels, about 5.2 MB, compared with about 10.4 MB at 4 bytes per pixel.
        mCurrentScreenBitmap = bitmap.copy(Bitmap.Config.ARGB_4444, true);
        // Corner radius in pixels: 20 in portrait and 14 in any other orientation.
        int corner = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                20 : 14;
        mCurrentScreenBitmap = getRoundBitmap(mCurrentScreenBitmap, corner);
        mCurrentScreenBitmap.setHasAlpha(false);
        mCurrentScreenBitmap.prepareToDraw();
        // The captured bitmap is released once its copy exists, since only the copy is kept.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return new BitmapDrawable(mCurrentScreenBitmap);
    }

    /**
     * Draws a white rounded rectangle as a mask, then draws the source with SRC_IN, so source
     * pixels remain only inside the rectangle and the corners stay transparent.
     */
    private Bitmap getRoundBitmap(Bitmap bitmap, int corner) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
        final Paint paint = new Paint();
        final Canvas canvas = new Canvas(output);
        final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final Rect dest = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(dest);

        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent so the area outside the rounded rectangle
        // carries no color.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(rectF, corner, corner, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        try {
            canvas.drawBitmap(bitmap, src, dest, paint);
        } catch (IllegalArgumentException illegalE) {
            illegalE.printStackTrace();
        }

        return output;
    }

    private int dp2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel; for example, 10 dp at density
        // 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dipValue * scale + 0.5f);
    }

    private boolean isDisplayDockView(Intent intent) {
        // Side effect: records whether this start came from the toolbox, which later decides how a
        // ringing call is handled.
        mFromFloatAssist = intent.getBooleanExtra("isEntertainmentToolbox", false);
        if (mFromFloatAssist && mAudioManager != null) {
            // Returns false, and clears the toolbox flag, only when the start came from the
            // toolbox and no music is playing; a null AudioManager accepts the start.
            if (!mAudioManager.isMusicActive()) {
                mFromFloatAssist = false;
                return false;
            }
        }
        return true;
    }
}
