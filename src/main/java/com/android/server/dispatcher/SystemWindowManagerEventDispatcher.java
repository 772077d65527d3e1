/*
 * Tracks titled system windows and the focused window for SystemWindowObserver instances. A window
 * that is added or removed is first reduced to a title, using type and title filters, with a
 * fallback to the IGameAssistSerivce mutex-window check. Titled windows are kept in a locked list
 * keyed by title alone, and observers hear only about real additions and removals. Each focus
 * change overwrites one shared object before observers are told.
 */
package com.android.server.dispatcher;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.WindowManager;

import com.android.server.LocalServices;
import com.android.server.common.IGameAssistSerivce;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SystemWindowManagerEventDispatcher extends AbsDispatcher<SystemWindowObserver> {
    private SystemWindowManagerEventDispatcher() {

    }

    public static final String TAG = "GameAssist." + SystemWindowManagerEventDispatcher.class.getSimpleName();
    private static final Lazy<SystemWindowManagerEventDispatcher> INSTANCE = new Lazy<>(SystemWindowManagerEventDispatcher::new);

    public static SystemWindowManagerEventDispatcher getInstance() {
        return INSTANCE.get();
    }

    /**
     * Guarded by its own monitor. Membership depends on SystemWindow.equals, so two windows with
     * the same title count as one.
     */
    private final List<SystemWindow> mSystemWindows = new ArrayList<>();
    /**
     * One instance is reused for every focus change. Observers receive this same object, and the
     * next change overwrites it.
     */
    private final FocuesWindow mFocuesWindow = new FocuesWindow();

    public void notifyFocuesWindowChanged(String packageName, int windowType, Rect visRect) {
        if(switchThreads(() -> {notifyFocuesWindowChanged(packageName, windowType,  visRect);})) {
            return;
        }
        mFocuesWindow.set(packageName, windowType, visRect);
        notifyObserver(observer -> observer.onFocuesWindowChanged(mFocuesWindow));
    }

    public String  getSystemWindowTitle(int windowType, String pkgName, WindowManager.LayoutParams attrs) {
        // A title that passes the filters is returned first. Failing that, a window the registered
        // service flags as a mutex window keeps its raw title, even one the filters rejected, such
        // as FloatBar. If the service is absent, the result stays null.
        String title = getWindowTitle(windowType, pkgName, attrs);
        if (title != null) {
            return title;
        }
        IGameAssistSerivce gameAssistSerivce = LocalServices.getService(IGameAssistSerivce.class);
        if (gameAssistSerivce != null) {
            if (gameAssistSerivce.isMutexWindow(pkgName, attrs)) {
                CharSequence text = attrs.getTitle();
                if (text != null) {
                    title = text.toString();
                }
            }
        }
        return title;
    }

    public String getWindowTitle(int windowType, String pkgName, WindowManager.LayoutParams attrs) {
        // Window types below 2020 never get a title from this method.
        if (windowType < 2020) {
            return null;
        }
        if (pkgName == null) {
            return null;
        }
        if (attrs.getTitle() == null) {
            return null;
        }
        // Exact matches on the listed names, and any title containing Toast or EXITING, are
        // ignored. For example, MyToastView yields null, while MyPanel is returned as it is.
        String title = attrs.getTitle().toString();
        boolean ignore = "FitCard".equals(title);
        ignore |= "GameAssist".equals(title); // 游戏助手
        ignore |= "IndicateLeft".equals(title); // 左标
        ignore |= "IndicateRight".equals(title); // 右标
        ignore |= title.contains("Toast");
        ignore |= title.contains("EXITING");
        ignore |= "FloatBar".equals(title);
        if (ignore) {
            return null;
        }
        return title;
    }
    public boolean hasSystemWindow(String title) {
        synchronized (mSystemWindows) {
            // Passing a String works here because SystemWindow.equals compares it with mTitle.
            for (SystemWindow window : mSystemWindows) {
                if (window.equals(title)) {
                    return true;
                }
            }
        }
        return false;
    }
    public void notifySystemWindowChanged(boolean add, int windowType, String pkgName, WindowManager.LayoutParams attrs, int callType) {
        // Returns without notifying when no title is found, so untitled windows never reach the
        // list.
        String title = SystemWindowManagerEventDispatcher.getInstance().getSystemWindowTitle(windowType, pkgName, attrs);
        if (title == null) {
            return;
        }
        notifySystemWindowChanged(add, title, pkgName, callType);
    }

    public void notifySystemWindowChanged(boolean add, String title, String pkgName, int callType) {
        if (switchThreads(() -> {notifySystemWindowChanged(add, title, pkgName, callType);})) {
            return;
        }
        boolean notify = false;
        // callType is stored as the window's mWindowType. Since equality uses only the title, that
        // value plays no part in contains or remove.
        SystemWindow window = new SystemWindow(title, pkgName, callType);
        synchronized (mSystemWindows) {
            // Adding a title that is already present, or removing one that is absent, changes
            // nothing and notifies no one. For example, two adds of Panel give one entry and one
            // event.
            if (add && !mSystemWindows.contains(window)) {
                mSystemWindows.add(window);
                notify = true;
            } else if (!add && mSystemWindows.contains(window)) {
                mSystemWindows.remove(window);
                notify = true;
            }
        }
        // Observers are called outside the lock, with the same SystemWindow object that was built
        // for the check.
        if (notify) {
            notifyObserver(observer -> observer.onSystemWindowChanged(add, window));
        }
    }

    /**
     * Value record of a tracked window, identified by its title alone; hashCode also uses only the
     * title.
     */
    public static class SystemWindow {
        public final String mTitle;
        public final String mPackageName;
        public final int mWindowType;
        public SystemWindow(String title, String packageName, int windowType) {
            mTitle = title;
            mPackageName = packageName;
            mWindowType = windowType;
        }
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("title", mTitle);
            bundle.putString("package_name", mPackageName);
            bundle.putInt("window_type", mWindowType);
            return bundle;
        }

        @Override
        public String toString() {
            return "SystemWindow{" +
                    "mTitle='" + mTitle + '\'' +
                    ", mPackageName='" + mPackageName + '\'' +
                    ", mWindowType=" + mWindowType +
                    '}';
        }

        @Override
        public int hashCode() {
            return Objects.hash(mTitle);
        }

        /**
         * A SystemWindow matches another SystemWindow with the same non-null title, or a String
         * equal to its title. When either title is null, it falls back to identity.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return super.equals(o);
            }
            if (o instanceof SystemWindow) {
                if (((SystemWindow) o).mTitle != null && mTitle != null) {
                    return ((SystemWindow) o).mTitle.equals(mTitle);
                }
            } else if (o instanceof String) {
                return ((String) o).equals(mTitle);
            }
            return super.equals(o);
        }
    }

    /**
     * Mutable holder for the focused window's package, type and visible rectangle.
     */
    public static class FocuesWindow {
        private String mPackageName;
        private int mWindowType;
        private Rect mVisRect;

        public void set(String packageName, int windowType,  Rect visRect) {
            mPackageName = packageName;
            mWindowType = windowType;
            // The rectangle is copied, so later changes to the caller's Rect do not show up here.
            mVisRect = new Rect(visRect);
        }

        public String getPackageName() {
            return mPackageName;
        }

        public int getWindowType() {
            return mWindowType;
        }

        public Rect getVisRect() {
            return mVisRect;
        }

        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("package_name", mPackageName);
            bundle.putInt("window_type", mWindowType);
            bundle.putParcelable("vis_rect", mVisRect);
            return bundle;
        }

        @Override
        public String toString() {
            return "FocuesWindow{" +
                    "mPackageName='" + mPackageName + '\'' +
                    ", mWindowType=" + mWindowType +
                    ", mVisRect=" + mVisRect +
                    '}';
        }
    }
}
