// Stand-in for the native audio server's extension service (IZAudioService), which lives in the
// device's audioserver. It keeps the DTS package lists per category and the registered client
// monitors; report* sends the monitors what audioserver would report for its tracks and records.
package android.media.zte;

import android.os.RemoteException;
import android.util.SparseArray;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZAudioNativeService extends IZAudioService.Stub {

    private final SparseArray<String[]> mDtsLists = new SparseArray<>();
    private final List<IZAudioClientMonitor> mMonitors = new CopyOnWriteArrayList<>();

    /** Publishes this service through ZAudioSystem. */
    public ZAudioNativeService publish() {
        ZAudioSystem.setZAudioService(this);
        return this;
    }

    public synchronized void setDtsList(int category, String... packages) {
        mDtsLists.put(category, packages.clone());
    }

    @Override
    public void registerAudioClientMonitor(IZAudioClientMonitor monitor) {
        mMonitors.add(monitor);
    }

    @Override
    public synchronized String[] getDtsListForCategory(int category) {
        return mDtsLists.get(category, new String[0]).clone();
    }

    public void reportNewClient(ZAudioReportEntry entry) throws RemoteException {
        for (IZAudioClientMonitor m : mMonitors) {
            m.onNewAudioClient(entry);
        }
    }

    public void reportStart(int port) throws RemoteException {
        for (IZAudioClientMonitor m : mMonitors) {
            m.onClientStart(port);
        }
    }

    public void reportStop(int port) throws RemoteException {
        for (IZAudioClientMonitor m : mMonitors) {
            m.onClientStop(port);
        }
    }

    public void reportRelease(int port) throws RemoteException {
        for (IZAudioClientMonitor m : mMonitors) {
            m.onClientRelease(port);
        }
    }
}
