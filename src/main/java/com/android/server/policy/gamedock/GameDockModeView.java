/*
 * Draws the dock overlay: a full-screen black RelativeLayout holding a screenshot and, above it, a
 * centred dock with a battery line and an empty button row. The dock is hidden at first and
 * appears 5 seconds later. A touch hides the dock and releasing brings it back after another 5
 * seconds. A drag longer than half the shorter screen side calls the slide listener once. A
 * battery receiver lives only between attach and detach.
 */
package com.android.server.policy.gamedock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class GameDockModeView extends RelativeLayout implements View.OnTouchListener, View.OnClickListener{

    private Context mContext;

    private WindowManager mWindowManager;
    private DisplayManager mDisplayManager;

    private View mWindowContentView;
    private ImageView vScreenShot;
    private View vActualGameDock;
    private TextView vBatteryValue;


    /**
     * Start point of the current drag, in view coordinates, reset on each down and again on the
     * first move.
     */
    private float mStartX;
    private float mStartY;
    /**
     * Holds half the shorter screen side rather than the system touch slop, so unlocking needs a
     * long drag.
     */
    private int mTouchSlop;
    /**
     * True between the first move of a gesture and the next non-move event.
     */
    private boolean mMoving;
    private OnSlideToUnlockListener mOnSlideToUnlock;
    /**
     * Set once a drag has triggered the unlock and reset on the next down; while set, touches are
     * reported as handled and the dock is not rescheduled.
     */
    private boolean mIsConsume;
    private LayoutInflater mLayoutInflater;

    private final String POWER_MODE_MESSAGE = "android.security2.power.mode";
    private static final String BATTERY_LABEL = "Battery";
    /**
     * Ids are generated at class load, so they are unique within this view tree and let init find
     * the views that buildDockLayout created.
     */
    private static final int ID_SCREEN_SHOT = View.generateViewId();
    private static final int ID_ACTUAL_GAME_DOCK = View.generateViewId();
    private static final int ID_BATTERY_VALUE = View.generateViewId();
    private static final int ID_DOCKMODE_BUTTON = View.generateViewId();

    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Reveals the dock only if it is hidden and also sets the whole view's alpha to 1, undoing any
     * earlier fade to 0.
     */
    private final Runnable runActualGameDock = new Runnable() {
        @Override
        public void run() {
            try {
                if (vActualGameDock != null && vActualGameDock.getVisibility() != View.VISIBLE) {
                    vActualGameDock.setVisibility(View.VISIBLE);
                    GameDockModeView.this.setAlpha(1f);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Starts at -1, a value no percentage can equal, so the first battery broadcast always sets
     * the label.
     */
    private int mOldLevel = -1;
    private BroadcastReceiver powerChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Converts the raw level to a percentage, for example level 45 with scale 50
                // giving 90. The label is updated only when the integer result changes.
                int num = (int) (level * 100.0f / scale);
                if (mOldLevel != num) {
                    if (vBatteryValue != null) {
                        vBatteryValue.setText(BATTERY_LABEL + " : " + String.valueOf(num) + "%");
                    }
                    mOldLevel = num;
                }
            }
        }
    };

    public interface OnSlideToUnlockListener {
        void onSlideToUnlock();
    }

    public GameDockModeView(Context context) {
        this(context, null);
    }

    public GameDockModeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GameDockModeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerPowerReceive();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending 5-second reveal, so it cannot run on a view that is no longer
        // attached.
        mHandler.removeCallbacksAndMessages(null);
        unregistePowerReceiver();
        super.onDetachedFromWindow();
    }

    private void init() {
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mDisplayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getRealMetrics(mDisplayMetrics);
        int width = mDisplayMetrics.widthPixels;
        int height = mDisplayMetrics.heightPixels;
        int isGame = Settings.Global.getInt(mContext.getContentResolver(), "nubia_game_scene", 0);
        // A 1080x2400 screen gives 540, so a drag must travel more than 540 px in x or y to
        // unlock.
        mTouchSlop = height > width ? width / 2 : height / 2;
        mLayoutInflater = LayoutInflater.from(mContext);
        // With the game-scene setting non-zero, the dock row runs horizontally in portrait; with
        // it 0 the rule flips, so the row runs horizontally in landscape instead.
        boolean horizontal = isScreenOriatationPortrait();
        if (isGame == 0) {
            horizontal = !isScreenOriatationPortrait();
        }
        // buildDockLayout adds its children to this view and returns it, so the lookups below
        // search this view's own tree.
        mWindowContentView = buildDockLayout(horizontal);
        vActualGameDock = mWindowContentView.findViewById(ID_ACTUAL_GAME_DOCK);
        vBatteryValue = (TextView) mWindowContentView.findViewById(ID_BATTERY_VALUE);
        vScreenShot = mWindowContentView.findViewById(ID_SCREEN_SHOT);
        LinearLayout mButtonLayout = mWindowContentView.findViewById(ID_DOCKMODE_BUTTON);
        setOnTouchListener(this);
        setBackgroundColor(Color.BLACK);
        showActualGameDock();
    }

    /**
     * Builds the dock content in code (the framework resources hold no dock layout): the
     * screenshot behind, and in front the dock with the battery line and the button row, hidden
     * until shown. Returns this view, as inflating into it would.
     */
    private View buildDockLayout(boolean horizontal) {
        ImageView screenShot = new ImageView(mContext);
        screenShot.setId(ID_SCREEN_SHOT);
        addView(screenShot, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout dock = new LinearLayout(mContext);
        dock.setId(ID_ACTUAL_GAME_DOCK);
        dock.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        dock.setGravity(Gravity.CENTER);
        dock.setVisibility(View.GONE);
        TextView battery = new TextView(mContext);
        battery.setId(ID_BATTERY_VALUE);
        battery.setTextColor(Color.WHITE);
        dock.addView(battery);
        LinearLayout buttons = new LinearLayout(mContext);
        buttons.setId(ID_DOCKMODE_BUTTON);
        buttons.setOrientation(dock.getOrientation());
        dock.addView(buttons);
        LayoutParams dockParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dockParams.addRule(CENTER_IN_PARENT);
        addView(dock, dockParams);
        return this;
    }

    /**
     * show dock buttons after 5s
     */
    private void showActualGameDock() {
        // An already pending reveal is kept rather than restarted, so a second release 2 s after
        // the first still shows the dock 3 s later.
        if (mHandler.hasCallbacks(runActualGameDock)) {
            return;
        }
        mHandler.postDelayed(runActualGameDock, 5000);
    }

    /**
     * set screen capture
     */
    public void setScreenShow(BitmapDrawable background) {
        // A null drawable leaves the previous image in place, so a failed capture shows an empty
        // area on the black background.
        if (background != null) {
            vScreenShot.setImageDrawable(background);
        }
    }

    public void setOnSlideToUnlockListener(OnSlideToUnlockListener OnSlideToUnlockListener) {
        mOnSlideToUnlock = OnSlideToUnlockListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Any event other than a move ends the current drag, so a new gesture re-captures its
        // start point.
        if (mMoving) {
            mMoving = event.getAction() == MotionEvent.ACTION_MOVE;
        }
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // A new touch hides the dock unless the previous gesture unlocked; the down then
                // clears that flag for this gesture.
                if (!mIsConsume && vActualGameDock != null && vActualGameDock.getVisibility() != GONE) {
                    vActualGameDock.setVisibility(GONE);
                }
                mIsConsume = false;
                mStartX = event.getX();
                mStartY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (!mIsConsume && vActualGameDock != null && vActualGameDock.getVisibility() != View.VISIBLE) {
                    showActualGameDock();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Distance is measured from the first move, not from the down point, so travel
                // between the down and the first move does not count.
                if (!mMoving){
                    mStartX = event.getX();
                    mStartY = event.getY();
                    mMoving = true;
                }
                // Fires at most once per gesture, because mIsConsume is set right after, and only
                // when both a listener and the dock view exist.
                if (!mIsConsume && (Math.abs(event.getX() - mStartX ) > mTouchSlop ||
                        Math.abs(event.getY() - mStartY) > mTouchSlop) && mMoving) {
                    if (mOnSlideToUnlock != null && vActualGameDock != null) {
                        vActualGameDock.setVisibility(GONE);
                        mOnSlideToUnlock.onSlideToUnlock();
                        mIsConsume = true;
                    }
                }
                break;
        }
        // Returns false for ordinary touches and true once the slide has fired, so the gesture
        // that unlocks is reported as handled from that point on.
        return mIsConsume;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level and
     * fills the label soon after attach.
     */
    private void registerPowerReceive() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(POWER_MODE_MESSAGE);
        mContext.registerReceiver(powerChangeReceiver,intentFilter, Context.RECEIVER_EXPORTED);
    }

    private void unregistePowerReceiver() {
        mContext.unregisterReceiver(powerChangeReceiver);
    }

    public boolean isScreenOriatationPortrait() {
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
