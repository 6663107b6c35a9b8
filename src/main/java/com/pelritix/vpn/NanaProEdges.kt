package com.pelritix.vpn

import android.content.Context

object NanaProEdges {

    /**
     * Only these ports allow a node to be spread over edges.
     */
    private val CDN_PORTS = setOf(80, 8080, 8880, 2052, 2082, 2086, 2095, 443, 2053, 2083, 2087, 2096, 8443)

    /**
     * Entries that fail to parse are dropped, not thrown.
     */
    private val CF_RANGES: List<LongRange> = listOf(
        "173.245.48.0/20", "103.21.244.0/22", "103.22.200.0/22",
        "103.31.4.0/22", "141.101.64.0/18", "108.162.192.0/18",
        "190.93.240.0/20", "188.114.96.0/20", "197.234.240.0/22",
        "198.41.128.0/17", "162.158.0.0/15", "104.16.0.0/13",
        "104.24.0.0/14", "172.64.0.0/13", "131.0.72.0/22"
    ).mapNotNull { cidrToRange(it) }

    fun edges(context: Context): List<String> = RemotePolicy.edges(context)

    fun pathsPerNode(context: Context): Int =
        if (NanaProConfigs.hasCustomIp(context)) 1 else 1 + edges(context).size

    fun expand(context: Context, nodes: List<ShardNode>): List<ShardNode> {
        // With a custom IP, nodes are only deduplicated by key and never spread.
        if (NanaProConfigs.hasCustomIp(context)) {
            val seen = HashSet<String>()
            val out = ArrayList<ShardNode>()
            for (n in nodes) if (seen.add(n.key)) out.add(n)
            return out
        }
        val edgeList = edges(context)
        val out = ArrayList<ShardNode>(nodes.size * (1 + edgeList.size))
        val seen = HashSet<String>()
        nodes.forEachIndexed { i, base ->
            if (!isExpandable(base)) {
                if (seen.add(base.key)) out.add(base)
            } else {
                val list = ArrayList<String>(1 + edgeList.size)
                list.add(base.address)
                // Skipping the node's own address keeps it in the list once.
                for (e in edgeList) if (e != base.address) list.add(e)
                // Rotate the start so nodes spread over different edges.
                val start = i % list.size
                for (k in list.indices) {
                    val addr = list[(start + k) % list.size]
                    val shard = if (addr == base.address) base else base.copy(address = addr)
                    // The seen set spans all nodes, so shards repeated across nodes are kept once.
                    if (seen.add(shard.key)) out.add(shard)
                }
            }
        }
        return out
    }

    private fun isExpandable(base: ShardNode): Boolean =
        base.host.isNotBlank() && base.port in CDN_PORTS && isCloudflareAddress(base.address)

    fun isCloudflareAddress(address: String): Boolean {
        val ip = ipv4ToLong(address) ?: return false
        for (r in CF_RANGES) if (ip in r) return true
        return false
    }

    /**
     * Only dotted IPv4 passes. Hostnames and IPv6 give null, so such nodes are never expanded.
     */
    private fun ipv4ToLong(s: String): Long? {
        val parts = s.split('.')
        if (parts.size != 4) return null
        var ip = 0L
        for (p in parts) {
            val v = p.toIntOrNull() ?: return null
            if (v !in 0..255) return null
            ip = (ip shl 8) or v.toLong()
        }
        return ip
    }

    private fun cidrToRange(cidr: String): LongRange? {
        val slash = cidr.indexOf('/')
        if (slash < 0) return null
        val ip = ipv4ToLong(cidr.substring(0, slash)) ?: return null
        val prefix = cidr.substring(slash + 1).toIntOrNull() ?: return null
        if (prefix !in 0..32) return null
        val size = 1L shl (32 - prefix)
        val mask = 0xFFFFFFFFL - (size - 1)
        val start = ip and mask
        return start..(start + size - 1)
    }
}
