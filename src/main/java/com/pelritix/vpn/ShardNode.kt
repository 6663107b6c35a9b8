package com.pelritix.vpn

data class ShardNode(
    val protocol: String,
    val credential: String,
    val address: String,
    val port: Int,
    val network: String,
    val security: String,
    val path: String,
    val host: String,
    val serverName: String,
    val fingerprint: String,
    val cipherSuites: String,
    val finalMask: String,
    val alpn: String,
    val echConfigList: String,
    val echOutbound: String,
    val allowInsecure: Boolean,
    val verifyPeerCertByName: String,
    val pinnedPeerCertSha256: String,
    val flow: String,
    val realityPublicKey: String,
    val realityShortId: String,
    val realitySpiderX: String,
    val realityMldsa65Verify: String,
    val extra: String,
    val label: String,
) {
    /**
     * Label, serverName, fingerprint, cipher, ALPN, TLS-verification and Reality fields are left
     * out of the key, so nodes differing only in those share one key.
     */
    val key: String
        get() = "$protocol|$credential|$address|$port|$network|$security|$path|$host|$echConfigList|$echOutbound|$flow"

    val displayName: String
        get() = "$address:$port"

    val countryCode: String
        // The country code is taken either from a 2-letter uppercase prefix of the label ("FI | …", "BE 1★ | …")
        // or, failing that, from the first pair of adjacent regional indicator symbols (a flag emoji),
        // converted back to its two letters. Returns an empty string when neither is found.
        get() {
            val text = label.trimStart()
            // The third-character check rejects longer words such as "FIN …", so only a standalone
            // two-letter prefix counts.
            if (text.length >= 2 && text[0] in 'A'..'Z' && text[1] in 'A'..'Z' &&
                (text.length == 2 || text[2] == ' ' || text[2] == '|')
            ) {
                return text.substring(0, 2)
            }
            var i = 0
            while (i < text.length) {
                val cp = text.codePointAt(i)
                if (cp in 0x1F1E6..0x1F1FF) {   // a regional indicator symbol, i.e. one letter of a flag
                    val next = i + Character.charCount(cp)
                    if (next < text.length) {
                        val cp2 = text.codePointAt(next)
                        if (cp2 in 0x1F1E6..0x1F1FF) {
                            // Each indicator maps by its offset from 0x1F1E6; for example, 0x1F1EB
                            // gives 5, which is 'F'.
                            return charArrayOf(
                                ('A' + (cp - 0x1F1E6)),
                                ('A' + (cp2 - 0x1F1E6)),
                            ).concatToString()
                        }
                    }
                }
                // Advancing by charCount skips both surrogate halves, so a low surrogate is never
                // read alone.
                i += Character.charCount(cp)
            }
            return ""
        }
}
