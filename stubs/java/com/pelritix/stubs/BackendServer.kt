// Stand-in for the app's backend (api.backend.example): the account, report, NanaPro and
// resolver endpoints AuthApi calls, and the documents it GETs, on one loopback HTTP server.
package com.pelritix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * One small HTTP server on 127.0.0.1 with all state in memory. The app reaches it through its
 * "AUTH_API_BASE" setting ([baseUrl]); tests and the start run add its accounts by code. POST
 * bodies and replies are the JSON AuthApi sends and parses; a GET of any other path answers what
 * [publish] stored there (update manifest, policy, smart-split lists, downloads).
 */
class BackendServer private constructor() {

    /** One account: password, end of validity (null = none) and the NanaPro entitlement. */
    private class Account(var password: String, val expiresAt: Instant?, var nanaPremium: Boolean) {
        var usedBytes = 0L
        fun expired() = expiresAt != null && !Instant.now().isBefore(expiresAt)
    }

    private val random = SecureRandom()
    private val accounts = HashMap<String, Account>()
    private val tokens = HashMap<String, String>()                 // token -> username
    private val usageReportIds = HashSet<String>()
    private val logs = HashMap<String, MutableList<String>>()      // username -> uploads
    private val nationalReports = ArrayList<JSONObject>()
    private val operators = HashMap<String, List<String>>()        // mcc_mnc -> key, name, name_fa
    // "transport|operator" -> resolver -> reporting user -> last row
    private val resolvers = HashMap<String, LinkedHashMap<String, HashMap<String, JSONObject>>>()
    private val documents = HashMap<String, ByteArray>()
    private val calls = HashMap<String, Int>()
    private var nodes = ""

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        createContext("/") { handle(it) }
        start()
    }

    fun stop() = server.stop(0)

    /** The value for the app's "AUTH_API_BASE" setting, e.g. http://127.0.0.1:41234. */
    fun baseUrl() = "http://127.0.0.1:${server.address.port}"

    // ── State the run and the tests set and read ─────────────────────────

    /** Adds or replaces an account; a null [expiresAt] never expires. */
    @Synchronized fun addAccount(user: String, password: String, expiresAt: Instant?, nanaPremium: Boolean) {
        accounts[user] = Account(password, expiresAt, nanaPremium)
    }

    @Synchronized fun setNanaPremium(user: String, on: Boolean) { accounts.getValue(user).nanaPremium = on }

    /** Signs [user] in as /login.php does; the token, or null when refused. */
    @Synchronized fun login(user: String, password: String): String? {
        val a = accounts[user] ?: return null
        if (a.password != password || a.expired()) return null
        return newToken().also { tokens[it] = user }
    }

    @Synchronized fun tokenValid(token: String) = token in tokens

    /** Bytes counted for [user] from accepted usage reports. */
    @Synchronized fun usage(user: String) = accounts.getValue(user).usedBytes

    /** Logs uploaded under [user]'s sessions, oldest first. */
    @Synchronized fun logs(user: String): List<String> = logs[user].orEmpty().toList()

    /** Every accepted national-network report, its token replaced by "username". */
    @Synchronized fun nationalReports(): List<JSONObject> = nationalReports.toList()

    /** Publishes the NanaPro node list (the text NanaProConfigs parses); [etag] follows it. */
    @Synchronized fun setNodes(configs: String) { nodes = configs }

    @Synchronized fun etag(): String = sha256(nodes).take(16)

    /** Names the operator of a mobile network code, as /resolver_operator.php answers it. */
    @Synchronized fun addOperator(mccMnc: String, key: String, name: String, nameFa: String) {
        operators[mccMnc] = listOf(key, name, nameFa)
    }

    /** Serves [body] to a GET of [path] from now on. */
    @Synchronized fun publish(path: String, body: String) { documents[path] = body.toByteArray() }

    /** How many requests reached [path]. */
    @Synchronized fun calls(path: String) = calls[path] ?: 0

    // ── HTTP ─────────────────────────────────────────────────────────────

    private class Reply(val code: Int, val body: ByteArray) {
        constructor(code: Int, json: JSONObject) : this(code, json.toString().toByteArray())
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val reply = try {
            synchronized(this) {
                calls.merge(path, 1, Int::plus)
                if (ex.requestMethod == "GET") {
                    documents[path]?.let { Reply(200, it) } ?: Reply(404, ByteArray(0))
                } else {
                    route(path, JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)))
                }
            }
        } catch (e: Exception) {
            Reply(400, err("invalid_input"))
        }
        val json = reply.body.firstOrNull() == '{'.code.toByte()
        ex.responseHeaders.set("Content-Type", if (json) "application/json; charset=utf-8" else "application/octet-stream")
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun route(path: String, req: JSONObject): Reply {
        if (path == "/login.php") return login(req)
        val token = req.optString("token")
        if (path == "/logout.php") {
            tokens.remove(token)
            return Reply(200, ok())
        }
        val user = tokens[token]
        val account = user?.let { accounts[it] }
        // An unknown token, or one whose account has since expired, is no session. Refusals are
        // 403 with the JSON error: the JVM's HttpURLConnection (the host here) turns a 401 on a
        // streamed POST into an HttpRetryException, and AuthApi reads the error code anyway.
        if (user == null || account == null || account.expired()) {
            return Reply(403, err("invalid_session").apply { if (path == "/verify.php") put("valid", false) })
        }
        return when (path) {
            "/verify.php" -> Reply(200, accountInfo(user, account).put("valid", true).put("nana_premium", account.nanaPremium))
            "/change_password.php" -> when {
                account.password != req.optString("current_password") -> Reply(403, err("invalid_credentials"))
                req.optString("new_password").isEmpty() -> Reply(400, err("invalid_input"))
                else -> {
                    account.password = req.optString("new_password")
                    Reply(200, ok())
                }
            }
            "/report_usage.php" -> {
                val bytes = req.optLong("bytes", -1)
                if (bytes < 0) return Reply(400, err("invalid_input"))
                // A resent report (same id) is accepted again but counted once.
                val id = req.optString("report_id")
                if (id.isEmpty() || usageReportIds.add("$user|$id")) account.usedBytes += bytes
                Reply(200, ok().put("data_used_bytes", account.usedBytes))
            }
            "/report_national_net.php" -> {
                if (req.optString("state") !in setOf("restricted", "open")) return Reply(400, err("invalid_input"))
                nationalReports += JSONObject(req.toString()).put("username", user).apply { remove("token") }
                Reply(200, ok().put("accepted", true))
            }
            "/upload_log.php" -> {
                val log = req.optString("log")
                if (log.isEmpty()) return Reply(400, err("invalid_input"))
                logs.getOrPut(user) { ArrayList() } += log
                Reply(200, ok())
            }
            "/nanapro_configs.php" -> when {
                !account.nanaPremium -> Reply(403, err("nanapro_not_enabled"))
                nodes.isEmpty() -> Reply(503, err("no_configs"))
                etag() == req.optString("etag") -> Reply(200, ok().put("etag", etag()).put("changed", false))
                else -> Reply(200, ok().put("etag", etag()).put("changed", true).put("configs", nodes))
            }
            "/resolver_operator.php" -> {
                val (key, name, nameFa) = operator(req)
                Reply(200, ok().put("operator", key).put("name", name).put("name_fa", nameFa))
            }
            "/report_resolvers.php" -> reportResolvers(user, req)
            "/get_resolvers.php" -> getResolvers(req)
            else -> Reply(404, err("not_found"))
        }
    }

    private fun login(req: JSONObject): Reply {
        val user = req.optString("username")
        val password = req.optString("password")
        if (user.isEmpty() || password.isEmpty()) return Reply(400, err("invalid_input"))
        val account = accounts[user]
        if (account == null || account.password != password) return Reply(403, err("invalid_credentials"))
        if (account.expired()) return Reply(403, err("account_expired"))
        val token = newToken().also { tokens[it] = user }
        return Reply(200, accountInfo(user, account).put("ok", true).put("token", token))
    }

    private fun accountInfo(user: String, a: Account) = JSONObject()
        .put("username", user)
        .put("data_used_bytes", a.usedBytes)
        .put("account_expires_at", a.expiresAt?.toString() ?: JSONObject.NULL)

    /** key, name, name_fa of the caller's network. */
    private fun operator(req: JSONObject): List<String> {
        val netType = req.optString("net_type").ifEmpty { "other" }
        val mcc = req.optString("mcc_mnc")
        return operators[mcc] ?: if (netType == "mobile") {
            listOf("mobile_$mcc", "Mobile data ($mcc)", "اینترنت همراه ($mcc)")
        } else listOf(netType, netType, netType)
    }

    private fun reportResolvers(user: String, req: JSONObject): Reply {
        val items = req.optJSONArray("items") ?: return Reply(400, err("invalid_input"))
        val table = resolvers.getOrPut("${req.optString("transport")}|${operator(req)[0]}") { LinkedHashMap() }
        for (i in 0 until items.length()) {
            val row = items.optJSONObject(i) ?: continue
            val r = row.optString("r").ifEmpty { null } ?: continue
            table.getOrPut(r) { HashMap() }[user] = row
        }
        return Reply(200, ok())
    }

    /**
     * The resolvers reported working on the caller's operator for the transport, fastest first;
     * with fallback=1 and none there, those of the other operators, marked x=1.
     */
    private fun getResolvers(req: JSONObject): Reply {
        val transport = req.optString("transport")
        val (key, name, nameFa) = operator(req)
        val list = collect(resolvers["$transport|$key"], false)
        if (list.isEmpty() && req.optInt("fallback", 0) == 1) {
            resolvers.filterKeys { it.startsWith("$transport|") && it != "$transport|$key" }
                .values.forEach { list += collect(it, true) }
        }
        list.sortBy { it.optInt("ms") }
        return Reply(200, ok().put("operator", key).put("name", name).put("name_fa", nameFa)
            .put("resolvers", JSONArray(list.take(req.optInt("limit", 400))))
            .put("counts", JSONObject().put("healthy", list.size).put("verified", list.count { it.optInt("ok") > 0 })))
    }

    /** One row per resolver that a reporter last saw working, averaged over those reporters. */
    private fun collect(table: Map<String, Map<String, JSONObject>>?, otherLine: Boolean): MutableList<JSONObject> {
        val out = ArrayList<JSONObject>()
        for ((resolver, byUser) in table.orEmpty()) {
            val live = byUser.values.filter { it.optInt("ok") == 1 }
            if (live.isEmpty()) continue
            val tunnel = live.filter { it.optInt("t") > 0 }
            out += JSONObject().put("r", resolver)
                .put("ms", live.sumOf { it.optInt("ms") } / live.size)
                .put("q", live.sumOf { it.optInt("q") } / live.size)
                .put("c", live.sumOf { it.optInt("c") } / live.size)
                .put("t", if (tunnel.isEmpty()) 0 else tunnel.sumOf { it.optInt("t") } / tunnel.size)
                .put("ok", tunnel.size)
                .put("rep", live.size)
                .put("x", if (otherLine) 1 else 0)
        }
        return out
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private fun ok() = JSONObject().put("ok", true)

    private fun err(code: String) = JSONObject().put("ok", false).put("error", code)

    private fun newToken() = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        /** Starts a fresh server on a free loopback port. */
        @JvmStatic fun start() = BackendServer()
    }
}
