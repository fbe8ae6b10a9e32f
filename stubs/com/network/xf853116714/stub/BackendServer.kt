// A stand-in for the app's backend, which can't be had: a small server speaking the app's protocol,
// written for local runs and tests. Its content comes from /backend-data.json on the class path.
package com.network.xf853116714.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private fun digest(salt: String, passwd: String): ByteArray =
    MessageDigest.getInstance("SHA-256").digest((salt + passwd).toByteArray(Charsets.UTF_8))

private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

private fun <T> array(items: Iterable<T>, f: (T) -> Any): JSONArray =
    JSONArray().also { a -> items.forEach { a.put(f(it)) } }

class BackendServer(port: Int = 0) {
    private class Node(val id: Int, val cid: Int, val name: String, val vip: Boolean, val config: JSONObject)
    private class Group(val cid: Int, val cname: String, val open: Int, val nodes: List<Node>)
    private class Line(val key: String, val value: String, val desc: String, val groups: List<Group>)
    private class VipTab(val key: String, val value: String, val desc: String, val plans: List<JSONObject>)

    /** An account; [passwd] null means it can only log in by SMS code (a phone account). */
    private class Account(val name: String, passwd: String?) {
        private val salt = UUID.randomUUID().toString()
        private val hash = passwd?.let { digest(salt, it) }
        var level = 1
        var endtime = 0L
        fun checkPassword(p: String) = hash != null && MessageDigest.isEqual(hash, digest(salt, p))
    }

    private class Device(val code: String) {
        var recomm = ""
        var shareNum = 0
        var shareMz = 0
    }

    private class SmsCode(val code: String, val madeAt: Long) {
        var used = false
    }

    private val data: JSONObject = JSONObject(
        (BackendServer::class.java.getResourceAsStream("/backend-data.json")
            ?: error("backend-data.json is not on the class path")).use { String(it.readBytes(), Charsets.UTF_8) }
    )
    private val lines: List<Line> = data.getJSONArray("api_lines").objects().map { l ->
        Line(l.getString("key"), l.getString("value"), l.optString("desc"), l.getJSONArray("groups").objects().map { g ->
            val cid = g.getInt("cid")
            Group(cid, g.getString("cname"), g.optInt("open"), g.getJSONArray("nodes").objects().map { n ->
                Node(n.getInt("id"), cid, n.getString("name"), n.optInt("vip") == 1, n.getJSONObject("config"))
            })
        })
    }
    private val allNodes: List<Node> = lines.flatMap { l -> l.groups.flatMap { it.nodes } }
    private val vips: List<VipTab> = data.getJSONArray("api_vips").objects().map { v ->
        VipTab(v.getString("key"), v.getString("value"), v.optString("desc"), v.getJSONArray("plans").objects())
    }
    private val allPlans: List<JSONObject> = vips.flatMap { it.plans }
    private val links: List<JSONObject> = data.getJSONArray("user_links").objects()

    init {
        val cids = lines.flatMap { l -> l.groups.map { it.cid } }
        require(cids.all { it >= 1 } && cids.toSet().size == cids.size) { "group cids must be >= 1 and unique" }
        require(allNodes.map { it.id }.toSet().size == allNodes.size) { "node ids must be unique" }
        require(allNodes.none { IP.matches(it.config.getString("server")) }) { "node servers must be host names" }
        require(allPlans.map { it.getInt("id") }.toSet().size == allPlans.size) { "plan ids must be unique" }
    }

    // State, guarded by lock.
    private val lock = Any()
    private val random = SecureRandom()
    private val accounts = HashMap<String, Account>()
    private val tokens = HashMap<String, String>() // token -> account name
    private val devices = HashMap<String, Device>() // device id -> device
    private val devicesByCode = HashMap<String, Device>() // share code -> device
    private val sms = HashMap<String, SmsCode>() // phone -> last code made
    private var startedAt = System.currentTimeMillis()

    @Volatile private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val requestedPort = port

    /** The bound port once started (the requested one before). */
    val port: Int get() = server?.address?.port ?: requestedPort
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(): BackendServer = synchronized(lock) {
        check(server == null) { "already started" }
        val threads = Executors.newFixedThreadPool(4)
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0)
        s.executor = threads
        s.createContext("/") { ex -> serve(ex) }
        startedAt = System.currentTimeMillis()
        s.start()
        pool = threads
        server = s
        this
    }

    fun stop() {
        val (s, threads) = synchronized(lock) { Pair(server, pool).also { server = null; pool = null } }
        s?.stop(0)
        threads?.shutdownNow()
    }

    /** The only way a level changes (never over HTTP). */
    fun setLevel(account: String, level: Int, endtime: Long) {
        synchronized(lock) {
            val acc = requireNotNull(accounts[account]) { "no account '$account'" }
            require(level in 1..3) { "level must be 1, 2 or 3" }
            acc.level = level
            acc.endtime = endtime
        }
    }

    /** The last code made for [phone] (the "SMS" a test reads), used or not. */
    fun verifyCode(phone: String): String? = synchronized(lock) { sms[phone]?.code }

    private fun serve(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path ?: "/"
            val base = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port")
            val query = parseForm(ex.requestURI.rawQuery ?: "")
            if (path.startsWith("/api/")) {
                val form = query + parseForm(String(ex.requestBody.readBytes(), Charsets.UTF_8))
                val answer = synchronized(lock) { api(path.removePrefix("/api/"), form, base) }
                if (answer == null) send(ex, 404, JSON, refuse("接口不存在").toString())
                else send(ex, 200, JSON, answer.toString())
            } else {
                val (status, body) = synchronized(lock) { page(path, query, base) }
                send(ex, status, "text/html; charset=utf-8", body)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { send(ex, 500, "text/plain; charset=utf-8", "server error") }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun parseForm(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate { kv ->
        val i = kv.indexOf('=')
        val k = if (i < 0) kv else kv.substring(0, i)
        val v = if (i < 0) "" else kv.substring(i + 1)
        URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
    }

    private fun ok() = JSONObject().put("code", 0)
    private fun refuse(msg: String) = JSONObject().put("code", 1).put("msg", msg)

    /** One API call, under lock; null for an unknown endpoint. */
    private fun api(name: String, f: Map<String, String>, base: String): JSONObject? {
        val device = deviceOf(f["device"].orEmpty())
        val token = f["token"].orEmpty()
        val account = tokens[token]?.let { accounts[it] }
        val level = account?.level ?: 0
        return when (name) {
            "info" -> info(device, base)
            "user_info" -> if (account == null) refuse("登录已失效，请重新登录") else user(account, token, device, base, "")
            "update" -> ok().put("version", data.getString("version")).put("url", "$base/download")
                .put("desc", data.optString("update_desc"))
            "node" -> node(f["area_id"].orEmpty().trim(), f["country_id"].orEmpty().trim(), level)
            "nodes" -> nodeGroups(f["action"].orEmpty(), account)
            "action" -> planList(f["action"].orEmpty(), level, base)
            "rules" -> ok().put("rules", JSONArray(data.getJSONArray("rules").toString()))
                .put("colors", JSONArray(data.getJSONArray("colors").toString()))
            "bind" -> bind(device, f["recomm"].orEmpty().trim().uppercase())
            "send_verify" -> sendVerify(f["phone"].orEmpty().trim())
            "login" -> login(f["account"].orEmpty().trim(), f["verify"].orEmpty().trim(), f["passwd"].orEmpty(), device, base)
            "register" -> register(f["account"].orEmpty().trim(), f["passwd"].orEmpty(), device, base)
            else -> null
        }
    }

    /** The device with this id, made on its first request with a new unique share code. */
    private fun deviceOf(id: String): Device = devices.getOrPut(id) {
        var code: String
        do {
            code = (1..6).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
        } while (code in devicesByCode)
        Device(code).also { devicesByCode[code] = it }
    }

    private fun absolute(url: String, base: String) = if (url.startsWith("/")) base + url else url

    private fun tab(key: String, value: String, desc: String) = JSONObject().put("key", key).put("value", value).put("desc", desc)

    private fun info(d: Device, base: String): JSONObject {
        val shareUrl = "$base/redirect?code=${d.code}"
        return JSONObject().put("code", d.code)
            .put("api_lines", array(lines) { tab(it.key, it.value, it.desc) })
            .put("api_vips", array(vips) { tab(it.key, it.value, it.desc) })
            .put("api_tickets", "$base/orders").put("api_forgot", "$base/forgot").put("api_share", base)
            .put("api_share_qr", shareUrl).put("api_share_url", shareUrl)
            .put("api_share_text", data.getString("share_text"))
            .put("share_num", d.shareNum).put("share_mz", d.shareMz).put("recomm_code", d.recomm)
            .put("user_links", array(links) { l ->
                JSONObject().put("key", l.getString("key")).put("value", absolute(l.getString("value"), base))
                    .put("inapp", l.optInt("inapp")).put("icon", l.optString("icon"))
                    .put("ad", l.optInt("ad")).put("sensitive", l.optInt("sensitive"))
            })
    }

    private fun user(a: Account, token: String, d: Device, base: String, msg: String): JSONObject =
        ok().put("msg", msg).put("token", token).put("level", a.level).put("level_name", LEVEL_NAMES[a.level] ?: "会员")
            .put("endtime", a.endtime).put("username", a.name).put("code_info", info(d, base))

    private fun mayUse(n: Node, level: Int) = !n.vip || level >= 2

    private fun node(areaId: String, countryId: String, level: Int): JSONObject {
        val id = areaId.toIntOrNull()
        val n = when {
            areaId.isEmpty() -> allNodes.firstOrNull { mayUse(it, level) }
            // An empty country_id leaves the group unchecked.
            else -> allNodes.firstOrNull { it.id == id && (countryId.isEmpty() || countryId.toIntOrNull() == it.cid) }
        } ?: return refuse(if (areaId.isEmpty()) "暂无可用线路" else "线路不存在")
        if (!mayUse(n, level)) return refuse(VIP_ONLY)
        return ok().put("id", n.id).put("cid", n.cid).put("name", n.name).put("config", JSONObject(n.config.toString()))
    }

    private fun nodeGroups(action: String, account: Account?): JSONObject {
        val line = lines.firstOrNull { it.value == action } ?: return ok().put("res", JSONArray())
        return ok().put("res", array(line.groups) { g ->
            JSONObject().put("cid", g.cid).put("cname", g.cname).put("open", g.open).put("data", array(g.nodes) { n ->
                val (enable, desc) = when {
                    account == null -> 0 to "登录后才能使用该线路"
                    mayUse(n, account.level) -> 1 to ""
                    else -> 0 to "该线路仅限VIP会员使用，请升级VIP"
                }
                JSONObject().put("id", n.id).put("name", n.name).put("enable", enable).put("enable_desc", desc)
            })
        })
    }

    /** A tab's plans; promos run from starts_in to starts_in + duration seconds after start() and are then left out. */
    private fun planList(action: String, level: Int, base: String): JSONObject {
        val tab = vips.firstOrNull { it.value == action } ?: return ok().put("result", JSONArray())
        val now = System.currentTimeMillis()
        val result = JSONArray()
        for (p in tab.plans) {
            val promo = p.optInt("isprom") == 1
            val duration = p.optLong("duration")
            val begin = startedAt + p.optLong("starts_in") * 1000
            val end = begin + duration * 1000
            if (promo && now >= end) continue
            val selling = promo && now >= begin
            val leftMs = when {
                !promo -> 0L
                selling -> end - now
                else -> begin - now
            }
            val ps = JSONObject().put("title", p.getString("title")).put("isprom", if (promo) 1 else 0)
                .put("issale", if (selling) 1 else 0).put("sale_left", ((leftMs + 999) / 1000).toInt())
                .put("sale_time", if (promo) duration.toInt() else 0)
                .put("price", p.getInt("price")).put("o_price", p.getInt("o_price"))
                .put("mid_desc", p.optString("mid_desc")).put("right_desc", p.optString("right_desc"))
            val below = p.getInt("level") < level
            result.put(JSONObject().put("id", p.getInt("id")).put("apiurl", "$base/pay?plan=${p.getInt("id")}")
                .put("enable", if (below) 0 else 1)
                .put("enable_desc", if (below) "您已是更高等级的会员" else p.optString("enable_desc"))
                .put("level", p.getInt("level")).put("ps", ps))
        }
        return ok().put("result", result)
    }

    private fun bind(d: Device, code: String): JSONObject {
        if (code.isEmpty()) return refuse("推荐码不能为空")
        val referrer = devicesByCode[code] ?: return refuse("推荐码不存在")
        if (referrer === d) return refuse("不能绑定自己的推荐码")
        if (d.recomm.isNotEmpty()) return refuse("您已绑定过推荐人")
        d.recomm = code
        referrer.shareNum += 1
        referrer.shareMz += data.optInt("share_reward")
        return ok().put("msg", "绑定成功")
    }

    private fun sendVerify(phone: String): JSONObject {
        if (!PHONE.matches(phone)) return refuse("手机号码格式不对")
        val code = String.format("%06d", random.nextInt(1_000_000))
        sms[phone] = SmsCode(code, System.currentTimeMillis())
        println("[sms] $phone $code")
        return ok().put("msg", "验证码已发送")
    }

    /** SMS login when [verify] is given (the phone account is made on its first login), else password login. */
    private fun login(account: String, verify: String, passwd: String, d: Device, base: String): JSONObject {
        val acc: Account
        if (verify.isNotEmpty()) {
            val sent = sms[account]
            if (sent == null || sent.used || sent.code != verify || System.currentTimeMillis() - sent.madeAt > CODE_TTL_MS) {
                return refuse("验证码错误")
            }
            sent.used = true
            acc = accounts.getOrPut(account) { Account(account, null) }
        } else {
            val found = accounts[account]
            if (found == null || !found.checkPassword(passwd)) return refuse("账号或密码错误")
            acc = found
        }
        return session(acc, d, base, "登录成功")
    }

    private fun register(account: String, passwd: String, d: Device, base: String): JSONObject {
        if (account.length !in 6..30 || passwd.length !in 6..30) return refuse("账号和密码长度须为6到30位")
        if (account in accounts) return refuse("账号已存在")
        val acc = Account(account, passwd).also { accounts[account] = it }
        return session(acc, d, base, "注册成功")
    }

    /** A new token for the account (earlier tokens stay valid, e.g. on other devices). */
    private fun session(a: Account, d: Device, base: String, msg: String): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = a.name
        return user(a, token, d, base, msg)
    }

    private fun html(title: String, vararg paras: String): String =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
            "<title>${esc(title)}</title></head><body><h2>${esc(title)}</h2>" +
            paras.filter { it.isNotEmpty() }.joinToString("") { "<p>${esc(it)}</p>" } + "</body></html>"

    /** One page, under lock: the status and the HTML. */
    private fun page(path: String, q: Map<String, String>, base: String): Pair<Int, String> {
        val who = tokens[q["token"].orEmpty()]
        return when (path) {
            "/pay" -> {
                val p = allPlans.firstOrNull { it.getInt("id").toString() == q["plan"] }
                    ?: return 404 to html("套餐不存在", "未找到该套餐，请返回重新选择。")
                200 to html(
                    "订单支付", "套餐：${p.getString("title")}",
                    "价格：¥${p.getInt("price")}（原价 ¥${p.getInt("o_price")}）",
                    "账号：${who ?: "未登录"}", "状态：未支付",
                    "这是本地测试用的支付页面，不会扣款，也不会改变会员等级。"
                )
            }
            "/orders" -> 200 to html("我的订单", if (who == null) "请先登录后查看订单。" else "账号：$who，暂无订单。")
            "/forgot" -> 200 to html(
                "找回密码", "手机号账号可直接使用短信验证码登录。",
                "其他账号请联系客服，核实身份后为您重置密码。"
            )
            "/redirect" -> {
                val code = q["code"].orEmpty()
                200 to html(
                    "好友邀请", "您的好友邀请您一起使用，推荐码：$code",
                    if (code in devicesByCode) "安装后在“分享”页面填写推荐码即可绑定。" else "该推荐码不存在。",
                    "下载地址：$base/download"
                )
            }
            "/download" -> 200 to html("下载最新版", "当前版本：${data.getString("version")}", data.optString("update_desc"))
            else -> links.firstOrNull { it.getString("value") == path }
                ?.let { 200 to html(it.getString("key"), it.optString("page")) }
                ?: (404 to html("页面不存在", "您访问的页面不存在。"))
        }
    }

    private companion object {
        const val JSON = "application/json; charset=utf-8"
        const val VIP_ONLY = "该线路仅限VIP会员使用"
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        const val CODE_TTL_MS = 10 * 60 * 1000L
        val LEVEL_NAMES = mapOf(1 to "免费用户", 2 to "黄金会员", 3 to "钻石会员")
        val PHONE = Regex("\\d{11}")
        val IP = Regex("[0-9.]+|.*:.*")
    }
}

fun main(args: Array<String>) {
    val server = BackendServer(args.getOrNull(0)?.toInt() ?: 0).start()
    println(server.baseUrl)
}
