/*
 * Game-feature factory whose singleton comes from a subclass in a game-services jar when that can
 * be loaded, otherwise from this class itself. Callers reach every hook through that instance, so
 * the jar's overrides replace the base stubs and the do-nothing services registered here. The make
 * methods cache their stub per instance, except the display mirror stub.
 */
package com.android.server;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Slog;
import android.view.WindowManager;

import com.android.server.common.IGameAssistSerivce;
import com.android.server.common.IGameScreenSaver;
import com.android.server.display.DisplayMirrorStub;
import com.android.server.game.KeyMouseStub;
import com.android.server.wm.IGameRatioStub;
import com.zte.game.Feature;

import dalvik.system.PathClassLoader;

public class ZteGameServiceFactory {
    private static final String TAG = "ZteGameServiceFactory";
    private static PathClassLoader sClassLoader;
    private static ZteGameServiceFactory sInstance;
    private IGameRatioStub mIGameRatioStub;
    private KeyMouseStub mKeyMouseStub;

    /**
     * Built once under the class lock; later calls return sInstance as is, even when the first
     * attempt fell back to the base class.
     */
    public static ZteGameServiceFactory getInstance() {
        synchronized (ZteGameServiceFactory.class) {
            if (sInstance == null) {
                String path;
                // Flag true reads the jar from /system/framework, false from
                // /system_ext/framework.
                if (Feature.ZTE_GAME_BYTE_DANCE) {
                    path = "/system/framework/zte-game-services.jar";
                } else {
                    path = "/system_ext/framework/zte-game-services.jar";
                }
                try {
                    // The parent is this class's own loader, so parent-first delegation resolves
                    // ZteGameServiceFactory to the same class and the cast below succeeds for a
                    // real subclass.
                    sClassLoader = new PathClassLoader(path, ZteGameServiceFactory.class.getClassLoader());
                    sInstance = (ZteGameServiceFactory) Class.forName("com.android.server.ZteGameServiceFactoryImpl", false, sClassLoader).getConstructor(new Class[0]).newInstance(new Object[0]);
                    Slog.d(TAG, "getInstance: " + sInstance);
                } catch (Throwable e) {
                    Slog.e(TAG, "getInstance: " + e.toString());
                    // Catching Throwable includes Errors from class loading, so a missing or
                    // broken jar yields a plain base instance instead of an exception.
                    sInstance = new ZteGameServiceFactory();
                }
            }
        }
        return sInstance;
    }

    public DisplayMirrorStub makeDisplayMirrorStub() {
        return new DisplayMirrorStub();
    }

    public void startGameAssistService(Context context) {

        // Every query below returns false or null and every setter ignores its input.
        // LocalServices rejects a second registration of the same interface, so this may run only
        // once per process.
        LocalServices.addService(IGameAssistSerivce.class, new IGameAssistSerivce() {
            @Override
            public void sendToGameAssistServices(String key, Bundle info) {


            }

            @Override
            public boolean isGameScene() {
                return false;
            }

            @Override
            public boolean isGameSpaceListApp(String pkg) {
                return false;
            }

            @Override
            public IBinder getToken() {
                return null;
            }

            @Override
            public boolean isMutexWindow(String pkg, WindowManager.LayoutParams attrs) {
                return false;
            }
        });
        LocalServices.addService(IGameScreenSaver.class, new IGameScreenSaver() {
            @Override
            public void setDozeBrightnessFunction(IGameScreenSaver.SetDozeBrightness function) {

            }

            @Override
            public void setKeyguardShade(IGameScreenSaver.KeyguardShade shade) {

            }

            @Override
            public boolean interceptDozeOverrideScreenBrightness(int displayState, int state, float screenBrightnessOverride, int brightnessState, boolean isDozeModeOn) {
                return false;
            }

            @Override
            public void setAccelerometerData(float[] values) {

            }
        });

    }

    /**
     * Creates the stub on first use and returns the same one afterwards for this factory instance;
     * makeIGameRatioStub follows the same pattern.
     */
    public KeyMouseStub makeKeyMouseStub(Context context) {
        if (this.mKeyMouseStub == null) {
            this.mKeyMouseStub = new KeyMouseStub();
        }
        return this.mKeyMouseStub;
    }

    public IGameRatioStub makeIGameRatioStub(Context context) {
        if (this.mIGameRatioStub == null) {
            this.mIGameRatioStub = new IGameRatioStub();
        }
        return this.mIGameRatioStub;
    }
}
