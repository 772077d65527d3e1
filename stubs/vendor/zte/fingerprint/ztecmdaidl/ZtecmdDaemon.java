package vendor.zte.fingerprint.ztecmdaidl;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the fingerprint HAL's extension service (device side of {@link IZtecmdDaemon}): it
 * records each command it receives, keeps the callback the system server registers, and lets a
 * test send a test result through that callback as the HAL would.
 */
public class ZtecmdDaemon extends IZtecmdDaemon.Stub {
    /** One received command: {cmd, param1, param2}, with its tag. */
    public static final class Command {
        public final int cmd;
        public final int param1;
        public final int param2;
        public final String tag;

        Command(int cmd, int param1, int param2, String tag) {
            this.cmd = cmd;
            this.param1 = param1;
            this.param2 = param2;
            this.tag = tag;
        }

        @Override
        public String toString() {
            return cmd + "," + param1 + "," + param2;
        }
    }

    private final List<Command> mCommands = new ArrayList<>();
    private IZtecmdCallback mCallback;
    private int mNotifyRegistrations;

    @Override
    public synchronized int zteCmd(int cmd, int param1, int param2, String tag) {
        mCommands.add(new Command(cmd, param1, param2, tag));
        return 0;
    }

    @Override
    public synchronized void setNotify_zte(IZtecmdCallback callback) {
        mCallback = callback;
        mNotifyRegistrations++;
    }

    public synchronized List<Command> getCommands() {
        return new ArrayList<>(mCommands);
    }

    public synchronized int getNotifyRegistrations() {
        return mNotifyRegistrations;
    }

    /** Sends a test result to the registered callback; false when none is registered. */
    public boolean reportTestResult(int retCmd, int cmdId, int value) throws RemoteException {
        IZtecmdCallback callback;
        synchronized (this) {
            callback = mCallback;
        }
        if (callback == null) {
            return false;
        }
        callback.onTestResult(retCmd, cmdId, value);
        return true;
    }
}
