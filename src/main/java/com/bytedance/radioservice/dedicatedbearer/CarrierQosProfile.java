/*
 * Holds an immutable pairing of a carrier protocol and credential with the carrier label, operator
 * code and reason text; a null protocol marks a carrier that cannot be served.
 */
package com.bytedance.radioservice.dedicatedbearer;

final class CarrierQosProfile {
    final CarrierQosProtocol protocol;
    final QosApiModels.Credential credential;
    final String carrierName;
    final String operatorNumeric;
    final String unavailableReason;

    CarrierQosProfile(CarrierQosProtocol protocol,
                      QosApiModels.Credential credential,
                      String carrierName,
                      String operatorNumeric,
                      String unavailableReason) {
        this.protocol = protocol;
        this.credential = credential;
        this.carrierName = carrierName;
        this.operatorNumeric = operatorNumeric;
        this.unavailableReason = unavailableReason;
    }

    boolean isSupported() {
        return protocol != null;
    }

    /**
     * Stricter than isSupported: the protocol must also accept the credential.
     */
    boolean isConfigured() {
        return protocol != null && protocol.isConfigured(credential);
    }

    /**
     * An IPv6 session needs a protocol that supports IPv6; any other session is accepted.
     */
    boolean supportsIpFamily(boolean isIpv6Session) {
        return !isIpv6Session || (protocol != null && protocol.supportsIpv6());
    }
}
