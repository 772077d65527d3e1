/*
 * Reads the kernel's per-socket tables under /proc/net for one uid, turns each matching row into a
 * ConnectionInfo, and ranks flows by summed send and receive queue depth. getUidConnections parses
 * all four tables. FlowAccumulator filters those rows to established flows from the given source
 * addresses and merges repeated samples per source/destination pair; select then picks up to four
 * flows of one address family as a FlowSelection. getTopUidConnectionsForDebug ranks the same rows
 * without the source filter. FlowSelection.forWildcard builds a one-entry selection that is not
 * read from procfs.
 */
package com.bytedance.radioservice.dedicatedbearer;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 从 procfs 读取指定 App 的 TCP/UDP 连接信息。
 *
 * 同时读取 IPv4（/proc/net/tcp, /proc/net/udp）
 * 和 IPv6（/proc/net/tcp6, /proc/net/udp6）连接。
 * IPv6 地址使用十六进制文本解析，每个 32 位字均按小端解码，以匹配原生格式；
 * 入参 srcIp 为 IPv6 时自动匹配对应 IPv6 连接。
 *
 * 输出连接列表包含：源/目标 IP:Port、协议（tcp/udp/tcp6/udp6）、IPv6 标志、
 * TCP 状态及队列深度（发送 + 接收）。
 *
 */
public final class AppConnectionUtils {

    private static final String TAG = "DBear_AppConnectionUtils";

    /** TCP_ESTABLISHED：procfs 中已建立连接状态的 hex 值。 */
    private static final String TCP_ESTABLISHED = "01";

    /**
     * Describes one procfs table: the protocol label copied into each row, whether TCP state
     * filtering applies, and whether addresses are 32 hex digits (IPv6) rather than 8.
     */
    private static final class ProcFile {
        final String path;
        final String protocol;
        final boolean isTcp;
        final boolean isIpv6;

        ProcFile(String path, String protocol, boolean isTcp, boolean isIpv6) {
            this.path = path;
            this.protocol = protocol;
            this.isTcp = isTcp;
            this.isIpv6 = isIpv6;
        }
    }

    /**
     * getUidConnections reads these in this order, so its result lists tcp, tcp6, udp and udp6
     * rows in that sequence; a table that can't be read contributes nothing.
     */
    private static final ProcFile[] PROC_FILES = {
            new ProcFile("/proc/net/tcp", "tcp", true, false),
            new ProcFile("/proc/net/tcp6", "tcp6", true, true),
            new ProcFile("/proc/net/udp", "udp", false, false),
            new ProcFile("/proc/net/udp6", "udp6", false, true),
    };

    /**
     * /proc/net/{tcp,udp}{,6} 列索引。
     * 按列位置解析，不依赖表头名称。
     */
    private static final class ProcColumn {
        static final int LOCAL_ADDRESS = 1;
        static final int REMOTE_ADDRESS = 2;
        static final int STATE = 3;
        static final int QUEUE = 4;
        static final int UID = 7;
        /**
         * Rows with fewer whitespace-separated fields are skipped, which also guarantees that
         * index UID (7) exists.
         */
        static final int MIN_COLUMN_COUNT = 10;
    }

    private AppConnectionUtils() {}

    /**
     * 获取最多 4 条活跃连接候选，仅用于 Debug。
     */
    public static List<ConnectionInfo> getTopUidConnectionsForDebug(int uid) {
        if (uid < 0) {
            Log.w(TAG, "getTopUidConnectionsForDebug rejected: invalid uid=" + uid);
            return Collections.emptyList();
        }

        // Rows are merged by protocol and both addresses, ignoring ports, so several sockets from
        // one source to one host become a single entry whose queue depth is their sum. For
        // example, two tcp sockets with 100 and 50 queued bytes become one entry with 150. There
        // is no source-address filter here, and presenceCount stays 0, so ranking falls to queue
        // depth and then addresses.
        Map<String, ConnectionInfo> byAddress = new HashMap<>();
        for (ConnectionInfo connection : getUidConnections(uid)) {
            if (!isValidAddress(connection.srcIp) || !isValidAddress(connection.destIp)) {
                continue;
            }
            String key = connection.protocol + "|" + connection.srcIp + "|" + connection.destIp;
            ConnectionInfo existing = byAddress.get(key);
            if (existing == null) {
                // The copy makes the merge below add to a private object, not to the row from
                // getUidConnections.
                byAddress.put(key, new ConnectionInfo(connection));
            } else {
                existing.queueDepthBytes += connection.queueDepthBytes;
            }
        }
        List<ConnectionInfo> connections = new ArrayList<>(byAddress.values());
        sortByActivity(connections);
        // Keeps the four highest-ranked entries; copying the sublist detaches the result from the
        // full sorted list.
        if (connections.size() > 4) {
            List<ConnectionInfo> result = new ArrayList<>(connections.subList(0, 4));
            Log.i(TAG, "getTopUidConnectionsForDebug uid=" + uid
                    + " sampledFlows=" + byAddress.size() + " result=" + result.size());
            return result;
        }
        Log.i(TAG, "getTopUidConnectionsForDebug uid=" + uid
                + " sampledFlows=" + byAddress.size() + " result=" + connections.size());
        return connections;
    }

    /**
     * 单次采样指定 uid 的连接，选出同一地址族中最活跃的至多 4 条流。
     */
    public static FlowSelection selectTopActiveConnections(
            int uid, String sourceIpv4, String sourceIpv6) {
        if (uid < 0) {
            return FlowSelection.empty();
        }
        // Uses the same ranking as the timed sampler but a single read, so every candidate has
        // presenceCount 1 and only queue depth and addresses decide the order.
        FlowAccumulator accumulator = new FlowAccumulator(sourceIpv4, sourceIpv6);
        accumulator.addSample(getUidConnections(uid));
        return accumulator.select(uid);
    }

    /**
     * Sort connections by priority:
     * 1. queueDepthBytes (higher first)
     * 2. presenceCount (seen in more samples first)
     * 3. source, then destination address for stable ties
     */
    private static void sortByActivity(List<ConnectionInfo> connections) {
        Collections.sort(connections, new Comparator<ConnectionInfo>() {
            @Override
            public int compare(ConnectionInfo lhs, ConnectionInfo rhs) {
                int queue = Long.compare(rhs.queueDepthBytes, lhs.queueDepthBytes);
                if (queue != 0) return queue;

                int presence = Integer.compare(rhs.presenceCount, lhs.presenceCount);
                if (presence != 0) return presence;

                int srcIp = lhs.srcIp.compareTo(rhs.srcIp);
                if (srcIp != 0) return srcIp;

                return lhs.destIp.compareTo(rhs.destIp);
            }
        });
    }

    private static boolean isEligibleConnection(ConnectionInfo connection,
            String sourceIpv4, String sourceIpv6) {
        if (connection == null || !isValidAddress(connection.srcIp)
                || !isValidAddress(connection.destIp)) {
            return false;
        }
        // Only TCP rows must be in ESTABLISHED state; UDP rows pass whatever their state field
        // holds.
        if (connection.protocol != null
                && connection.protocol.startsWith("tcp")
                && !TCP_ESTABLISHED.equals(connection.state)) {
            return false;
        }
        // The source must equal the uid's current address of the same family, so flows bound to
        // any other address are dropped. If that family's address is null, every row of that
        // family fails the check.
        return connection.isIpv6
                ? connection.srcIp.equals(sourceIpv6)
                : connection.srcIp.equals(sourceIpv4);
    }

    /** Reject loopback, unspecified, and empty addresses. */
    private static boolean isValidAddress(String ip) {
        return ip != null
                && !ip.isEmpty()
                && !"0.0.0.0".equals(ip)
                && !"::".equals(ip)
                && !"::1".equals(ip)
                && !ip.startsWith("127.");
    }

    /** 获取指定 uid 的所有 TCP/UDP 连接。 */
    static List<ConnectionInfo> getUidConnections(int uid) {
        List<ConnectionInfo> all = new ArrayList<>();
        for (ProcFile pf : PROC_FILES) {
            all.addAll(parseProcConnections(pf, uid));
        }
        return all;
    }

    private static List<ConnectionInfo> parseProcConnections(ProcFile pf, int targetUid) {
        List<ConnectionInfo> result = new ArrayList<>();
        String line;
        // Any failure to open or read the table, or a runtime error while handling a row, ends
        // this table's read; rows collected before the failure are still returned.
        try (BufferedReader reader = new BufferedReader(new FileReader(pf.path))) {
            reader.readLine(); // skip header
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length < ProcColumn.MIN_COLUMN_COUNT) continue;

                // An unparsable uid becomes -1 and never matches, because every caller shown here
                // rejects negative uids first.
                int uid = parseDecimal(parts[ProcColumn.UID], -1);
                if (uid != targetUid) continue;
                if (pf.isTcp && !TCP_ESTABLISHED.equals(parts[ProcColumn.STATE])) continue;

                String[] local = parts[ProcColumn.LOCAL_ADDRESS].split(":");
                String[] remote = parts[ProcColumn.REMOTE_ADDRESS].split(":");
                // Each address field must be exactly hex:port; rows in any other shape are
                // skipped.
                if (local.length != 2 || remote.length != 2) continue;

                ConnectionInfo conn = new ConnectionInfo();
                conn.protocol = pf.protocol;
                conn.state = parts[ProcColumn.STATE];
                conn.srcIp = hexToIp(local[0], pf.isIpv6);
                // IPv4-mapped addresses in the IPv6 tables decode to IPv4 text and count as IPv4.
                conn.isIpv6 = pf.isIpv6 && conn.srcIp != null && conn.srcIp.indexOf(':') >= 0;
                conn.srcPort = parseHexInt(local[1], -1);
                conn.destIp = hexToIp(remote[0], pf.isIpv6);
                conn.destPort = parseHexInt(remote[1], -1);
                conn.queueDepthBytes = parseQueueBytes(parts[ProcColumn.QUEUE]);

                // hexToIp returns null for a wrong-length or undecodable address, and such rows
                // are dropped.
                if (conn.srcIp != null && conn.destIp != null) {
                    result.add(conn);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "parseProcConnections " + pf.path + " unavailable: " + e);
        }
        return result;
    }

    /**
     * procfs 以 {@code tx_queue:rx_queue} 报告两个方向的队列计数，这里将两者相加。
     */
    private static long parseQueueBytes(String queue) {
        // For "00000010:00000020", this returns 16 + 32 = 48. A half that isn't valid hex counts
        // as 0, and a field without exactly one colon gives 0.
        String[] counters = queue.split(":");
        if (counters.length != 2) return 0;
        return parseHexLong(counters[0], 0) + parseHexLong(counters[1], 0);
    }

    private static int parseDecimal(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static int parseHexInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value, 16);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static long parseHexLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value, 16);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * 将十六进制字符串 IP 转换为点分十进制（IPv4）或标准 IPv6 文本。
     * IPv4：hex 字节小端序，例如 "0100007F" → "127.0.0.1"。
     * IPv6：32 个 hex 字符分为 4 个 32 位字，每个字按小端序逐字节写入。
     */
    private static String hexToIp(String hex, boolean isIpv6) {
        try {
            // Bytes are read from last to first. "0101A8C0" yields C0, A8, 01, 01, which is
            // 192.168.1.1.
            if (!isIpv6 && hex.length() == 8) {
                StringBuilder sb = new StringBuilder();
                for (int i = 3; i >= 0; i--) {
                    if (sb.length() > 0) sb.append('.');
                    sb.append(parseHexInt(hex.substring(i * 2, i * 2 + 2), 0));
                }
                return sb.toString();
            } else if (isIpv6 && hex.length() == 32) {
                byte[] bytes = new byte[16];
                // For "0000000000000000FFFF00000100007F", the third group "FFFF0000" yields bytes
                // 00 00 FF FF and the fourth, "0100007F", yields 7F 00 00 01. Together with the
                // zero groups, this gives the IPv4-mapped form of 127.0.0.1.
                for (int i = 0; i < 4; i++) {
                    String chunk = hex.substring(i * 8, i * 8 + 8);
                    // Reverse each 4-byte group to little-endian bytes
                    for (int j = 0; j < 4; j++) {
                        int b = parseHexInt(chunk.substring((3 - j) * 2, (3 - j) * 2 + 2), 0);
                        bytes[i * 4 + j] = (byte) b;
                    }
                }
                return InetAddress.getByAddress(bytes).getHostAddress();
            }
        } catch (Exception e) {
            Log.w(TAG, "hexToIp failed family=" + (isIpv6 ? "IPv6" : "IPv4"), e);
        }
        return null;
    }

    /** 连接信息，由 getUidConnections / getTopUidConnectionsForDebug 返回。 */
    public static final class ConnectionInfo {
        public String destIp;
        public int destPort;
        public String srcIp;
        public int srcPort;
        public String protocol;       // "tcp" / "udp" / "tcp6" / "udp6"
        public String state;          // TCP 状态 hex，如 "06"=TIME_WAIT, "01"=ESTABLISHED
        public long queueDepthBytes;  // procfs 发送 + 接收队列深度 (bytes)
        /**
         * Stays 0 for rows from parsing; only FlowAccumulator raises it.
         */
        public int presenceCount;     // how many samples this flow appeared in
        /**
         * Read by isEligibleConnection to choose which source address to match, and by select to
         * keep one family.
         */
        private boolean isIpv6;

        public boolean isIpv6() { return isIpv6; }

        public ConnectionInfo() {}

        /**
         * The accumulation and debug merge work on this copy, so parsed rows are never changed.
         */
        ConnectionInfo(ConnectionInfo source) {
            destIp = source.destIp;
            destPort = source.destPort;
            srcIp = source.srcIp;
            srcPort = source.srcPort;
            protocol = source.protocol;
            state = source.state;
            queueDepthBytes = source.queueDepthBytes;
            presenceCount = source.presenceCount;
            isIpv6 = source.isIpv6;
        }

        @Override
        public String toString() {
            return protocol + " " + srcIp + ":" + srcPort
                    + " -> " + destIp + ":" + destPort
                    + " state=" + state
                    + " queueDepth=" + queueDepthBytes
                    + " presence=" + presenceCount;
        }
    }

    /** Final selected flow set used by DedicatedBearer apply logic. */
    public static final class FlowSelection {
        /**
         * Empty from empty(). Otherwise it holds either one to four flows of one family that share
         * sourceIp, or the single wildcard entry.
         */
        public final List<ConnectionInfo> connections;
        public final boolean isIpv6;
        public final String sourceIp;

        private FlowSelection(List<ConnectionInfo> connections, boolean isIpv6, String sourceIp) {
            this.connections = connections;
            this.isIpv6 = isIpv6;
            this.sourceIp = sourceIp;
        }

        public boolean isEmpty() {
            return connections.isEmpty();
        }

        /**
         * Uses the requested family's address, GUA for IPv6 or private IPv4, and falls back to the
         * ULA when that address is empty. For example, preferIpv6 false with no private IPv4 but a
         * ULA gives an IPv6 wildcard sourced from the ULA. With no usable address, the result is
         * empty.
         */
        static FlowSelection forWildcard(NetworkInfoUtils.IpInfo ipInfo, Boolean preferIpv6) {
            if (ipInfo == null || preferIpv6 == null) {
                return empty();
            }
            boolean isIpv6 = preferIpv6;
            String sourceIp = isIpv6 ? ipInfo.ipv6Gua : ipInfo.privateIpv4;
            if (!isNonEmpty(sourceIp) && isNonEmpty(ipInfo.ipv6Ula)) {
                isIpv6 = true;
                sourceIp = ipInfo.ipv6Ula;
            }
            if (!isNonEmpty(sourceIp)) {
                return empty();
            }
            ConnectionInfo wildcard = new ConnectionInfo();
            wildcard.srcIp = sourceIp;
            // The destination is the family's unspecified address with port 0, and the protocol is
            // "IP" rather than a procfs label.
            wildcard.destIp = isIpv6 ? "::" : "0.0.0.0";
            wildcard.destPort = 0;
            wildcard.protocol = "IP";
            wildcard.isIpv6 = isIpv6;
            return new FlowSelection(
                    Collections.singletonList(wildcard), isIpv6, sourceIp);
        }

        static FlowSelection empty() {
            // Here isIpv6 false says nothing about the family; isEmpty is the test for this case.
            return new FlowSelection(Collections.<ConnectionInfo>emptyList(), false, null);
        }

        private static boolean isNonEmpty(String value) {
            return value != null && !value.isEmpty();
        }
    }

    /** Accumulates IPv4/IPv6 flow-queue samples across repeated reads. */
    static final class FlowAccumulator {
        private final String mSourceIpv4;
        private final String mSourceIpv6;
        /**
         * Keyed by source and destination address only, so TCP and UDP flows, and flows on
         * different ports to one host, merge into one entry.
         */
        private final Map<String, ConnectionInfo> mFlows = new HashMap<>();
        /**
         * Only reported in select's log line.
         */
        private int mSampleCount;

        FlowAccumulator(String sourceIpv4, String sourceIpv6) {
            mSourceIpv4 = sourceIpv4;
            mSourceIpv6 = sourceIpv6;
        }

        void addSample(List<ConnectionInfo> connections) {
            mSampleCount++;
            Set<String> observedThisSample = new HashSet<>();
            for (ConnectionInfo connection : connections) {
                if (!isEligibleConnection(connection, mSourceIpv4, mSourceIpv6)) {
                    continue;
                }
                String key = connection.srcIp + "|" + connection.destIp;
                ConnectionInfo accumulated = mFlows.get(key);
                if (accumulated == null) {
                    accumulated = new ConnectionInfo(connection);
                    // The copy starts at zero so that the shared += and ++ below count this first
                    // row like any later one.
                    accumulated.queueDepthBytes = 0;
                    accumulated.presenceCount = 0;
                    mFlows.put(key, accumulated);
                }
                accumulated.queueDepthBytes += connection.queueDepthBytes;
                // A pair's presence is counted once per sample even when several sockets share it.
                // Two sockets to one host with 100 and 50 bytes in one sample add 150 bytes but
                // one presence; over seven samples, a flow seen in three of them has presenceCount
                // 3.
                if (observedThisSample.add(key)) {
                    accumulated.presenceCount++;
                }
            }
        }

        FlowSelection select(int uid) {
            List<ConnectionInfo> candidates = new ArrayList<>(mFlows.values());
            sortByActivity(candidates);
            // No eligible flow in any sample gives an empty selection rather than an exception
            // from get(0).
            if (candidates.isEmpty()) {
                Log.w(TAG, "selectTopActiveConnections no eligible flow uid=" + uid);
                return FlowSelection.empty();
            }

            // Keep only the leading flow's address family so all selected
            // flows share one source IP.
            boolean selectedIsIpv6 = candidates.get(0).isIpv6;
            List<ConnectionInfo> selected = new ArrayList<>();
            for (ConnectionInfo candidate : candidates) {
                if (candidate.isIpv6 != selectedIsIpv6) {
                    continue;
                }
                selected.add(candidate);
                if (selected.size() == 4) {
                    break;
                }
            }

            // The list can't be empty because the leader always matches its own family. Every
            // selected flow passed the same-family source check, so all of them share this srcIp.
            String sourceIp = selected.get(0).srcIp;
            FlowSelection result = new FlowSelection(
                    Collections.unmodifiableList(selected), selectedIsIpv6, sourceIp);
            Log.i(TAG, "selectTopActiveConnections uid=" + uid
                    + " samples=" + mSampleCount
                    + " ranked=" + candidates.size()
                    + " selectedFamily=" + (selectedIsIpv6 ? "IPv6" : "IPv4")
                    + " selected=" + selected.size()
                    + " leaderPresence=" + candidates.get(0).presenceCount);
            return result;
        }
    }
}
