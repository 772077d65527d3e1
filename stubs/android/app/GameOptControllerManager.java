// Stand-in for the vendor framework's android.app.GameOptControllerManager (game optimisation
// service, not in the public SDK). It keeps the TGPA callbacks per key; the game side (or a test)
// reports a value with notifyTGPAInfo, which reaches each callback of that key on its executor.
package android.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public final class GameOptControllerManager {

    /** Receives TGPA (game-to-platform) values: scene, network latency and others by key. */
    public interface TGPAInfoCallback {
        void onTGPAInfoChanged(String pkg, int key, String value);
    }

    private static final class Registration {
        final Executor executor;
        final TGPAInfoCallback callback;

        Registration(Executor executor, TGPAInfoCallback callback) {
            this.executor = executor;
            this.callback = callback;
        }
    }

    private static final Map<Integer, List<Registration>> sCallbacks = new HashMap<>();

    private GameOptControllerManager() {
    }

    public static synchronized void registerTGPAInfoCallback(int key, Executor executor,
            TGPAInfoCallback callback) {
        sCallbacks.computeIfAbsent(key, k -> new ArrayList<>()).add(new Registration(executor, callback));
    }

    public static synchronized void unregisterTGPAInfoCallback(int key, TGPAInfoCallback callback) {
        List<Registration> list = sCallbacks.get(key);
        if (list != null) {
            list.removeIf(r -> r.callback == callback);
        }
    }

    /** A game reports {@code value} under {@code key}. */
    public static void notifyTGPAInfo(String pkg, int key, String value) {
        List<Registration> targets;
        synchronized (GameOptControllerManager.class) {
            List<Registration> list = sCallbacks.get(key);
            targets = list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
        for (Registration r : targets) {
            r.executor.execute(() -> r.callback.onTGPAInfoChanged(pkg, key, value));
        }
    }
}
