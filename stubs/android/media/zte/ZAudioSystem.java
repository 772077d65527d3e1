// Stand-in for the vendor's AudioSystem.getZAudioService() locator of the native audio server's
// extension service, which android-all lacks. On a device the native server publishes it; here
// whoever plays the native server (a test, or ZAudioNativeService) sets it.
package android.media.zte;

public final class ZAudioSystem {

    private static volatile IZAudioService sService;

    private ZAudioSystem() {
    }

    /** The native extension service, or null while none is published. */
    public static IZAudioService getZAudioService() {
        return sService;
    }

    public static void setZAudioService(IZAudioService service) {
        sService = service;
    }
}
