/*
 * Holds one entry's package name, uid and identity string, all set once in the constructor and
 * then only read.
 */
package com.android.server.am;

public class PreStartProcInfo {
    private String mPkgName;
    private String mIdentity;
    private int mUid;

    /**
     * The arguments come in the order package, uid, identity, which differs from the field order.
     */
    public PreStartProcInfo(String pkgName,int uid,String identity) {
        mPkgName = pkgName;
        mIdentity = identity;
        mUid = uid;
    }

    public String getPkgName() {
        return mPkgName;
    }

    public int getUid() {
        return mUid;
    }

    public String getIdentity() {
        return mIdentity;
    }

    @Override
    public String toString() {
        // Formats as package, uid and identity inside braces, for example
        // PreStartProcInfo{com.example,10123,abc}.
        return "PreStartProcInfo{" +
                mPkgName + "," +
                mUid + "," +
                mIdentity +
                '}';
    }
}
