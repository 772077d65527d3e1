package com.android.server.biometrics.sensors.fingerprint.aidl;

public interface IZteFingerprintProvider {

    /**
     * DeathRecipient's callback binderDiedForZteCmd
     */
    void binderDiedForZteCmd();

    /**
     * hal method zteCmd
     * @param cmd int
     * @param params int
     * @return int
     */
    int setFpTestCmd(int cmd, int params);

    /**
    * export ZteFingerprintProviderImpl in package com.android.server.biometrics.sensors.fingerprint.aidl
    */
    interface IZteFingerprintProviderExport {
        /**
         * May return null. The default methods below then do nothing or return -1, so implementers
         * need only supply this getter.
         */
        IZteFingerprintProvider getZteInjectInstance();

        /**
        * DeathRecipient's callback binderDiedForZteCmd
        */
        default void binderDiedForZteCmd() {
            if (getZteInjectInstance() != null) {
                getZteInjectInstance().binderDiedForZteCmd();
            }
        }

        /**
         * Forwards to the injected instance; returns -1 when there is none.
         * @param cmd int
         * @param params int
         * @return int
         */
        default int setFpTestCmd(int cmd, int params) {
            if (getZteInjectInstance() != null) {
                return getZteInjectInstance().setFpTestCmd(cmd, params);
            }
            return -1;
        }
    }
}
