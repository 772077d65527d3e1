/*
 * Defines what each carrier implementation provides: capability queries plus blocking apply and
 * release calls that send their HTTP through the supplied transport.
 */
package com.bytedance.radioservice.dedicatedbearer;

import android.net.Network;

interface CarrierQosProtocol {
    String getName();

    boolean supportsIpv6();

    boolean requiresPublicIpv4();

    boolean isConfigured(QosApiModels.Credential credential);

    /**
     * rateConfig is chosen by the caller from the request QCI, and credential comes from the
     * resolved profile.
     */
    QosApiModels.ApplyResponse apply(DedicatedBearerRequest request,
                                     QosApiModels.RateConfig rateConfig,
                                     NetworkInfoUtils.IpInfo ipInfo,
                                     AppConnectionUtils.FlowSelection flowSelection,
                                     QosApiModels.Credential credential,
                                     CarrierQosTransport transport);

    QosApiModels.ApplyResponse release(String instanceId,
                                       QosApiModels.Credential credential,
                                       Network network,
                                       CarrierQosTransport transport);
}
