/*
 * Finds the internet-capable cellular network tied to a SIM slot and reads its current addresses
 * into an IpInfo: one usable IPv4, one IPv6 global unicast and one IPv6 unique local address. When
 * asked, it then sends HTTP GETs bound to that same network to public echo services to learn the
 * public IPv4, and records a status and detail string whether that succeeds or fails.
 * findCellularNetwork feeds queryAddresses, whose hasIpv4 result gates populatePublicIpv4, so the
 * calls must run in that order. isCurrentCellularSource reruns the same lookup to check whether an
 * earlier binding and source address still match the live network. All members are static and keep
 * no state between calls.
 */
package com.bytedance.radioservice.dedicatedbearer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.system.OsConstants;
import android.telephony.SubscriptionManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * Utility for querying current IP addresses from the DDS cellular network.
 */
public final class NetworkInfoUtils {

    private static final String TAG = "DBear_NetworkInfoUtils";
    private static final int HTTP_OK = 200;
    private static final int IPV6_ADDRESS_LENGTH = 16;
    private static final int IPV6_GUA_MASK = 0xE0;
    private static final int IPV6_GUA_PREFIX = 0x20;
    /**
     * Total wall-clock budget shared by every service attempt, while the next constant caps any
     * single attempt, so at most two attempts fit.
     */
    private static final int PUBLIC_IPV4_QUERY_BUDGET_MS = 8000;
    private static final int PUBLIC_IPV4_TIMEOUT_MS = 5000;
    /**
     * Tried in order; the first one that returns a valid IPv4 ends the search.
     */
    private static final String[] PUBLIC_IPV4_SERVICE_URLS = {
            "https://ipv4.icanhazip.com",
            "https://v4.ident.me"
    };

    private NetworkInfoUtils() {
    }

    /**
     * Result holder filled in place by queryAddresses and populatePublicIpv4. publicIpv4Status is
     * "ok", "query_failed", "no_private_ipv4" or "no_cellular_network", and stays null when no
     * public query was requested. hasIpv6 is set only by a global unicast address, never by a
     * unique local one.
     */
    public static final class IpInfo {
        public String privateIpv4;
        public String publicIpv4;
        public String publicIpv4Status;
        public String publicIpv4Detail;
        public String publicIpv4Provider;
        public String ipv6Gua;
        public String ipv6Ula;
        public Network cellularNetwork;
        public boolean hasIpv4;
        public boolean hasIpv6;
    }

    /**
     * Outcome of one or more service attempts: ip stays null on failure, and detail holds "ok",
     * "http_<code>", "invalid_response:<line>", the exception name and message, or
     * "query_budget_exhausted".
     */
    private static final class PublicIpv4Result {
        String ip;
        String detail;
        String provider;
    }

    /**
     * Full lookup, including the blocking public-IPv4 network request, so it should not run on a
     * thread that must stay responsive.
     */
    public static IpInfo getCurrentCellularIp(Context context, int slotIndex) {
        return getCurrentCellularIp(context, slotIndex, true);
    }

    /**
     * Local-only variant: no HTTP traffic, and all publicIpv4* fields stay null.
     */
    static IpInfo getCurrentCellularLocalIp(Context context, int slotIndex) {
        return getCurrentCellularIp(context, slotIndex, false);
    }

    private static IpInfo getCurrentCellularIp(Context context, int slotIndex,
            boolean queryPublicIpv4) {
        IpInfo info = new IpInfo();
        Network cellularNet = findCellularNetwork(context, slotIndex);
        if (cellularNet != null) {
            info.cellularNetwork = cellularNet;
            queryAddresses(context, cellularNet, info);
            // A missing IPv4 source address skips the HTTP query entirely, since a request over an
            // IPv6-only link cannot report a public IPv4.
            if (queryPublicIpv4 && info.hasIpv4) {
                populatePublicIpv4(info);
            } else if (queryPublicIpv4) {
                info.publicIpv4Status = "no_private_ipv4";
                info.publicIpv4Detail = "current cellular link has no IPv4 source address";
            }
        } else if (queryPublicIpv4) {
            info.publicIpv4Status = "no_cellular_network";
            info.publicIpv4Detail = "no DDS cellular network found for slot " + slotIndex;
        }

        if (DedicatedBearerConstants.DEBUG) {
            Log.d(TAG, "getCurrentCellularIp slot=" + slotIndex
                    + " network=" + info.cellularNetwork
                    + " privateIpv4=" + info.privateIpv4
                    + " publicIpv4=" + info.publicIpv4
                    + " ipv6Gua=" + info.ipv6Gua
                    + " publicIpv4Status=" + info.publicIpv4Status);
        }
        return info;
    }

    /**
     * Queries only when no public IPv4 is already stored, so a second call keeps the earlier
     * answer and returns true without network traffic. If hasIpv4 is true but cellularNetwork is
     * null, nothing changes and the result depends on any existing value. Returns false for null
     * info or after a failed query.
     */
    static boolean populatePublicIpv4(IpInfo info) {
        if (info != null && info.hasIpv4 && info.cellularNetwork != null
                && (info.publicIpv4 == null || info.publicIpv4.isEmpty())) {
            PublicIpv4Result publicIpv4 = requestPublicIpv4(info.cellularNetwork);
            info.publicIpv4 = publicIpv4.ip;
            info.publicIpv4Status = publicIpv4.ip != null ? "ok" : "query_failed";
            info.publicIpv4Detail = publicIpv4.detail;
            info.publicIpv4Provider = publicIpv4.provider;
            Log.i(TAG, "populatePublicIpv4 provider=" + publicIpv4.provider
                    + " status=" + info.publicIpv4Status);
        } else if (info != null && !info.hasIpv4) {
            info.publicIpv4Status = "no_private_ipv4";
            info.publicIpv4Detail = "current cellular link has no IPv4 source address";
            Log.w(TAG, "populatePublicIpv4 skipped: no IPv4 source address");
        }
        return info != null && info.publicIpv4 != null && !info.publicIpv4.isEmpty();
    }

    /**
     * With a negative slot index the first cellular network that has INTERNET is returned.
     * Otherwise a network matches when one of its subscription ids maps to the slot. Returns null
     * when nothing qualifies or any exception is thrown.
     */
    static Network findCellularNetwork(Context context, int targetSlotIndex) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;

            Network fallbackCellular = null;
            boolean fallbackIsUnique = false;
            boolean hasCellularWithSubscription = false;
            int cellularCount = 0;
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps == null) continue;
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) continue;
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
                cellularCount++;
                if (fallbackCellular == null) {
                    fallbackCellular = network;
                }

                if (targetSlotIndex < 0) {
                    return network;
                }

                // Remembers whether any cellular network seen so far carried a valid subscription
                // id; that alone blocks the single-network fallback below.
                hasCellularWithSubscription |= hasValidSubscriptionId(caps);
                if (containsSubscriptionForSlot(caps, targetSlotIndex)) {
                    Log.d(TAG, "findCellularNetwork matched slot=" + targetSlotIndex
                            + " network=" + network);
                    return network;
                }
            }
            // Fall back only when there is a single cellular network without any subscription info
            fallbackIsUnique = (cellularCount == 1)
                    && !hasCellularWithSubscription;
            if (fallbackCellular != null && fallbackIsUnique) {
                Log.d(TAG, "findCellularNetwork fallback to only cellular network="
                        + fallbackCellular);
                return fallbackCellular;
            }
            Log.w(TAG, "findCellularNetwork no match for slot=" + targetSlotIndex
                    + " cellularNetworkCount=" + cellularCount);
        } catch (Exception e) {
            Log.e(TAG, "findCellularNetwork error: " + e);
        }
        return null;
    }

    /**
     * True only when the earlier binding is still the network found for the slot and sourceIp
     * equals its current IPv4 or global IPv6; a unique local address never matches. A null lookup
     * result makes equals fail, so a lost network gives false.
     */
    static boolean isCurrentCellularSource(Context context, int slotIndex,
            Network binding, String sourceIp) {
        if (binding == null || sourceIp == null || sourceIp.isEmpty()) return false;
        Network current = findCellularNetwork(context, slotIndex);
        if (!binding.equals(current)) return false;
        IpInfo ipInfo = new IpInfo();
        ipInfo.cellularNetwork = current;
        queryAddresses(context, current, ipInfo);
        return sourceIp.equals(ipInfo.privateIpv4) || sourceIp.equals(ipInfo.ipv6Gua);
    }

    /**
     * Invalid or null ids are skipped before the slot lookup; for example ids {3, -1} with id 3 on
     * slot 0 match slotIndex 0. Errors are logged and treated as no match.
     */
    private static boolean containsSubscriptionForSlot(NetworkCapabilities caps, int slotIndex) {
        try {
            Set<Integer> subIds = caps.getSubscriptionIds();
            for (Integer subId : subIds) {
                if (subId == null
                        || !SubscriptionManager.isValidSubscriptionId(subId)) continue;
                if (SubscriptionManager.getSlotIndex(subId) == slotIndex) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "containsSubscriptionForSlot error", e);
        }
        return false;
    }

    private static boolean hasValidSubscriptionId(NetworkCapabilities caps) {
        try {
            Set<Integer> subIds = caps.getSubscriptionIds();
            for (Integer subId : subIds) {
                if (subId != null && SubscriptionManager.isValidSubscriptionId(subId)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "hasValidSubscriptionId error", e);
        }
        return false;
    }

    /**
     * The first qualifying IPv4, the first global IPv6 and the first unique local IPv6 win; later
     * addresses of the same kind are ignored. Exceptions are logged and swallowed, so info may be
     * left partly filled.
     */
    private static void queryAddresses(Context context, Network network, IpInfo info) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;

            LinkProperties lp = cm.getLinkProperties(network);
            if (lp == null) return;

            for (LinkAddress linkAddr : lp.getLinkAddresses()) {
                if (!isPreferredAddress(linkAddr)) {
                    continue;
                }
                InetAddress addr = linkAddr.getAddress();
                if (addr instanceof Inet4Address) {
                    // Loopback and link-local IPv4 are skipped, and hasIpv4 doubles as a "first
                    // one taken" guard.
                    if (!info.hasIpv4 && !addr.isLoopbackAddress()
                            && !addr.isLinkLocalAddress()) {
                        info.privateIpv4 = addr.getHostAddress();
                        info.hasIpv4 = true;
                    }
                } else if (addr instanceof Inet6Address
                        && !addr.isLoopbackAddress()
                        && !addr.isLinkLocalAddress()
                        && !addr.isAnyLocalAddress()
                        && !addr.isSiteLocalAddress()) {
                    byte[] raw = addr.getAddress();
                    if (raw == null || raw.length != IPV6_ADDRESS_LENGTH) continue;
                    // Worked example: a first byte of 0x24 gives 0x24 & 0xE0 = 0x20, a global
                    // address; 0xFD gives 0xFD & 0xFE = 0xFC, a unique local address.
                    int hi = raw[0] & 0xFF;
                    // 2000::/3 is global unicast, fc00::/7 is unique local
                    if (info.ipv6Gua == null
                            && (hi & IPV6_GUA_MASK) == IPV6_GUA_PREFIX) {
                        info.ipv6Gua = stripScopeId(addr.getHostAddress());
                        if (info.ipv6Gua != null) {
                            info.hasIpv6 = true;
                        }
                    } else if (info.ipv6Ula == null && (hi & 0xFE) == 0xFC) {
                        info.ipv6Ula = stripScopeId(addr.getHostAddress());
                    }
                }
            }
            if (DedicatedBearerConstants.DEBUG) {
                Log.d(TAG, "queryAddresses network=" + network
                        + " privateIpv4=" + info.privateIpv4
                        + " ipv6Gua=" + info.ipv6Gua
                        + " ipv6Ula=" + info.ipv6Ula);
            }
        } catch (Exception e) {
            Log.e(TAG, "queryAddresses error: " + e);
        }
    }

    /**
     * Addresses marked deprecated or failed duplicate detection are rejected; a tentative address
     * passes only when it is also optimistic, because such an address may already be used as a
     * source.
     */
    private static boolean isPreferredAddress(LinkAddress linkAddr) {
        int flags = linkAddr.getFlags();
        if ((flags & (OsConstants.IFA_F_DEPRECATED | OsConstants.IFA_F_DADFAILED)) != 0) {
            return false;
        }
        return (flags & OsConstants.IFA_F_TENTATIVE) == 0
                || (flags & OsConstants.IFA_F_OPTIMISTIC) != 0;
    }

    /**
     * Drops an interface zone suffix, for example "2001:db8::1%rmnet0" becomes "2001:db8::1"; a
     * '%' at index 0 leaves the string unchanged.
     */
    private static String stripScopeId(String address) {
        if (address == null) return null;
        int zoneIndex = address.indexOf('%');
        return zoneIndex > 0 ? address.substring(0, zoneIndex) : address;
    }

    private static PublicIpv4Result requestPublicIpv4(Network network) {
        PublicIpv4Result result = new PublicIpv4Result();
        // elapsedRealtime is monotonic, so clock changes cannot stretch or shrink the budget.
        long deadlineElapsedMs = SystemClock.elapsedRealtime() + PUBLIC_IPV4_QUERY_BUDGET_MS;
        for (String serviceUrl : PUBLIC_IPV4_SERVICE_URLS) {
            long remainingMs = deadlineElapsedMs - SystemClock.elapsedRealtime();
            if (remainingMs <= 0) {
                result.detail = "query_budget_exhausted";
                return result;
            }
            // Example: the first attempt gets min(5000, 8000) = 5000 ms; if it uses 5000 ms, the
            // second gets min(5000, 3000) = 3000 ms.
            int timeoutMs = (int) Math.min(PUBLIC_IPV4_TIMEOUT_MS, remainingMs);
            PublicIpv4Result current = requestPublicIpv4(network, serviceUrl, timeoutMs);
            if (current.ip != null) {
                return current;
            }
            // On total failure the caller sees the last service tried and its error, unless the
            // budget ran out, which overwrites detail.
            result.provider = current.provider;
            result.detail = current.detail;
        }
        return result;
    }

    private static PublicIpv4Result requestPublicIpv4(Network network, String serviceUrl,
            int timeoutMs) {
        PublicIpv4Result result = new PublicIpv4Result();
        result.provider = serviceUrl;
        HttpURLConnection connection = null;
        try {
            // Opening the connection through the Network object sends the request over that
            // cellular link rather than the default route.
            connection = (HttpURLConnection) network.openConnection(new URL(serviceUrl));
            // Connect and read each get half the attempt timeout, so 5000 ms becomes 2500 ms per
            // phase; the floor of 1 keeps a timeout of 1 ms from becoming 0, which
            // HttpURLConnection treats as no timeout.
            int perRequestTimeout = Math.max(1, Math.min(PUBLIC_IPV4_TIMEOUT_MS,
                    timeoutMs / 2));
            connection.setConnectTimeout(perRequestTimeout);
            connection.setReadTimeout(perRequestTimeout);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "text/plain");
            int code = connection.getResponseCode();
            if (code != HTTP_OK) {
                result.detail = "http_" + code;
                return result;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                // Only the first line of the body is read; trimming removes the trailing newline
                // these services append.
                String line = reader.readLine();
                String candidate = line != null ? line.trim() : null;
                if (isValidIpv4(candidate)) {
                    result.ip = candidate;
                    result.detail = "ok";
                } else {
                    result.detail = "invalid_response:" + line;
                }
            }
        } catch (Exception e) {
            result.detail = e.getClass().getSimpleName() + ":" + e.getMessage();
            Log.e(TAG, "queryPublicIpv4 " + serviceUrl + " error: " + e);
        } finally {
            // Runs on success, error and early return, releasing the connection in each case.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * An IPv6 literal such as "::1" parses to Inet6Address and is rejected; null, empty or any
     * input that getByName throws on gives false.
     */
    private static boolean isValidIpv4(String value) {
        if (value == null || value.isEmpty()) return false;
        try {
            InetAddress address = InetAddress.getByName(value);
            return address instanceof Inet4Address;
        } catch (Exception e) {
            return false;
        }
    }
}
