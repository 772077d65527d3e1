/*
 * Holds four modem counters with public fields; empty() returns an instance with all counters zero
 * through the no-argument constructor.
 */
package com.bytedance.radioservice.sns.qoe;

/**
 * QoE Modem
 * empty ctor;
 */
public class ModemQoeInfo {
    public int macBsrBytes;
    public int macGrantBytes;
    public int pdcpDiscNum;
    public int pdcpAllNum;
    public ModemQoeInfo() { }
    public ModemQoeInfo(final int macBsrBytes, final int macGrantBytes,
                        final int pdcpDiscNum, final int pdcpAllNum) {
        this.macBsrBytes = macBsrBytes;
        this.macGrantBytes = macGrantBytes;
        this.pdcpDiscNum = pdcpDiscNum;
        this.pdcpAllNum = pdcpAllNum;
    }
    public static ModemQoeInfo empty() {
        return new ModemQoeInfo();
    }

    @Override
    public String toString() {
        // The output always begins with "{, " because the first separator is emitted before the
        // first field.
        return "{" +
                ", Bsr=" + macBsrBytes +
                ", Grant=" + macGrantBytes +
                ", pdcpDisc=" + pdcpDiscNum +
                ", pdcp=" + pdcpAllNum +
                "}";
    }
}
