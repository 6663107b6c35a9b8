/*
 * Turns a list of shard nodes into a list of connection paths. A node fans out into copies
 * pointing at each edge address from RemotePolicy when it has a host, a proxied port and an
 * address inside a Cloudflare range. A custom IP from NanaProConfigs turns fan-out off, leaving only
 * deduplication. pathsPerNode reports the most paths that one such node can produce.
 */
package com.pelritix.vpn

import android.content.Context

// Fans a Cloudflare-fronted shard node out into one path per edge address.

object ShardEdges {

  // Ports Cloudflare proxies.
  private val CDN_PORTS = setOf(80, 8080, 8880, 2052, 2082, 2086, 2095, 443, 2053, 2083, 2087, 2096, 8443)

  /**
   * Parsed once when the object initializes. Any entry that cidrToRange rejects is dropped by
   * mapNotNull instead of throwing.
   */
  private val CF_RANGES: List<LongRange> = listOf(
    "173.245.48.0/20", "103.21.244.0/22", "103.22.200.0/22", "103.31.4.0/22",
    "141.101.64.0/18", "108.162.192.0/18", "190.93.240.0/20", "188.114.96.0/20",
    "197.234.240.0/22", "198.41.128.0/17", "162.158.0.0/15", "104.16.0.0/13",
    "104.24.0.0/14", "172.64.0.0/13", "131.0.72.0/22"
  ).mapNotNull { cidrToRange(it) }

  fun edges(context: Context): List<String> = RemotePolicy.edges(context)

  // How many paths one cdn node becomes.
  fun pathsPerNode(context: Context): Int {
    if (NanaProConfigs.hasCustomIp(context)) return 1
    // The edge count plus the node's own address. This is an upper bound, because expand does not
    // add an edge equal to the node's address twice.
    return edges(context).size + 1
  }

  // Expands each Cloudflare-fronted node into one path per edge, deduplicated by key.
  fun expand(context: Context, nodes: List<ShardNode>): List<ShardNode> {
    // With a custom IP set, nodes are only deduplicated, not expanded.
    if (NanaProConfigs.hasCustomIp(context)) {
      val seen = HashSet<String>()
      // HashSet.add returns false for a repeated key, so the first node with each key is kept, in
      // the original order.
      return nodes.filter { seen.add(it.key) }
    }

    val edgeList = edges(context)
    // The capacity is only a sizing hint for the case where every node expands.
    val out = ArrayList<ShardNode>(nodes.size * (edgeList.size + 1))
    val seen = HashSet<String>()
    nodes.forEachIndexed { index, node ->
      if (!isExpandable(node)) {
        // Non-expandable nodes pass through once, still deduplicated against all earlier paths.
        if (seen.add(node.key)) out.add(node)
        return@forEachIndexed
      }

      // Rotate the path order by node index so the first connection attempt
      // for each node lands on a different edge.
      val order = ArrayList<String>(1 + edgeList.size)
      order.add(node.address)
      edgeList.forEach { if (it != node.address) order.add(it) }
      // With edges E1 and E2 and a node address A, order is [A, E1, E2]. The node at index 4
      // starts at 4 % 3 = 1, giving E1, E2, A.
      val start = index % order.size
      for (i in order.indices) {
        val address = order[(start + i) % order.size]
        // The node's own address reuses the original object; every other path is a copy that
        // differs only in address.
        val path = if (address == node.address) node else node.copy(address = address)
        // Deduplication spans all nodes, so two nodes that expand to the same key yield that path
        // once.
        if (seen.add(path.key)) out.add(path)
      }
    }
    return out
  }

  private fun isExpandable(node: ShardNode): Boolean {
    if (node.host.isBlank()) return false
    if (node.port !in CDN_PORTS) return false
    // Only a node that is actually behind Cloudflare fans out.
    return isCloudflareAddress(node.address)
  }

  // Whether an address lies in one of the Cloudflare ranges.
  fun isCloudflareAddress(address: String): Boolean {
    // Anything that is not a dotted IPv4 address, such as a hostname or an IPv6 address, parses to
    // null and counts as outside the ranges.
    val ip = ipv4ToLong(address) ?: return false
    return CF_RANGES.any { ip in it }
  }

  private fun ipv4ToLong(address: String): Long? {
    val parts = address.split('.')
    if (parts.size != 4) return null
    var value = 0L
    for (part in parts) {
      val octet = part.toIntOrNull() ?: return null
      if (octet !in 0..255) return null
      value = (value shl 8) or octet.toLong()
    }
    return value
  }

  private fun cidrToRange(cidr: String): LongRange? {
    val slash = cidr.indexOf('/')
    if (slash < 0) return null
    val base = ipv4ToLong(cidr.substring(0, slash)) ?: return null
    val bits = cidr.substring(slash + 1).toIntOrNull() ?: return null
    if (bits !in 0..32) return null
    // The prefix fixes the block size, so /20 gives 1 shl 12 = 4096 addresses.
    val size = 1L shl (32 - bits)
    // -size, masked to 32 bits, is the netmask. It clears the host bits, so a base with stray low
    // bits still maps to the block's start.
    val first = base and (-size and 0xffffffffL)
    // The range is inclusive, so a /20 covers first through first+4095.
    return first..(first + size - 1)
  }
}
