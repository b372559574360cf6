/*
 * STAND-IN SERVER for the app's three backends, which cannot be reached here: the members API
 * (MemberApiService), the family API (FamilyManager) and the feedback form (FeedbackActivity).
 * One JDK HttpServer on loopback, all state in memory, JSON bodies; every answer is computed from
 * what was stored before. It prints each SMS code it makes, in place of sending an SMS.
 * Billing is a stand-in too: orders stay unpaid and memberships stay unpaid unless test code
 * writes `memberships` or `giftCodes` itself.
 * Run alone: java -cp <classes + android-all> com.torvarex.stubs.StandInServer [port]
 */
package com.torvarex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(port: Int = 0) {

    class Invite(val accountPhone: String, val memberPhone: String, var status: String = "pending")
    class Order(val outTradeNo: String, val phone: String, val plan: String, val channel: String, var paid: Boolean = false)

    val passwords = ConcurrentHashMap<String, String>()
    val smsCodes = ConcurrentHashMap<String, String>()
    val tokens = ConcurrentHashMap<String, String>()            // token → phone
    val memberships = ConcurrentHashMap<String, String>()       // phone → end date yyyy-MM-dd
    val orders = ConcurrentHashMap<String, Order>()
    val giftCodes = ConcurrentHashMap<String, String>()         // code → plan, written by paid gift orders
    val invites = CopyOnWriteArrayList<Invite>()
    val heartbeats = ConcurrentHashMap<String, Long>()          // phone → epoch ms
    val events = ConcurrentHashMap<String, CopyOnWriteArrayList<JSONObject>>()
    val feedback = CopyOnWriteArrayList<Map<String, String>>()

    private val random = SecureRandom()
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    private val routes: Map<String, (JSONObject, String?) -> Pair<Int, JSONObject>> = mapOf(
        "/api/auth/send-code" to { b, _ -> sendCode(b) },
        "/api/auth/register" to { b, _ -> register(b) },
        "/api/auth/login" to { b, _ -> login(b) },
        "/api/auth/reset-password" to { b, _ -> resetPassword(b) },
        "/api/auth/change-password" to { b, t -> authed(t) { changePassword(it, b) } },
        "/api/membership/info" to { _, t -> authed(t) { membershipInfo(it) } },
        "/api/order/create" to { b, t -> authed(t) { createOrder(it, b) } },
        "/api/gift/redeem" to { b, t -> authed(t) { redeemGift(it, b) } },
        "/api/family/invite" to { b, _ -> invite(b) },
        "/api/family/check-invite" to { b, _ -> checkInvite(b) },
        "/api/family/accept" to { b, _ -> accept(b) },
        "/api/family/sync" to { b, _ -> sync(b) },
        "/api/family/remove-member" to { b, _ -> removeMember(b) },
        "/api/family/list" to { b, _ -> list(b) },
        "/api/device/heartbeat" to { b, _ -> heartbeat(b) },
        "/api/family/member-summary" to { b, _ -> memberSummary(b) },
        "/api/emergency/report" to { b, _ -> report(b) },
        "/api/emergency/history" to { b, _ -> history(b) }
    )

    init {
        server.createContext("/") { ex -> handle(ex) }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
    }

    fun start(): StandInServer = apply { server.start() }
    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val (status, body, type) = try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val path = ex.requestURI.path
            if (path == "/api/feedback") {
                feedbackForm(text)
            } else {
                val route = routes[path]
                if (route == null) Triple(404, error("未知接口 $path").toString(), "application/json")
                else {
                    val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
                    val (code, json) = route(if (text.isBlank()) JSONObject() else JSONObject(text), token)
                    Triple(code, json.toString(), "application/json")
                }
            }
        } catch (e: Exception) {
            Triple(400, error("请求格式错误: ${e.message}").toString(), "application/json")
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // ---------- helpers ----------
    private fun ok(vararg pairs: Pair<String, Any?>) = 200 to JSONObject().put("ok", true).also { j -> pairs.forEach { j.put(it.first, it.second) } }
    private fun error(msg: String) = JSONObject().put("ok", false).put("error", msg)
    private fun fail(msg: String, code: Int = 200) = code to error(msg)
    private fun validPhone(p: String) = Regex("^1[3-9]\\d{9}$").matches(p)
    private fun newToken(phone: String) = UUID.randomUUID().toString().also { tokens[it] = phone }
    private fun today() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    private fun authed(token: String?, block: (String) -> Pair<Int, JSONObject>): Pair<Int, JSONObject> {
        val phone = token?.let { tokens[it] } ?: return fail("未登录或登录已过期", 401)
        return block(phone)
    }

    private fun takeCode(phone: String, code: String): Boolean = smsCodes[phone] == code && smsCodes.remove(phone) != null

    // ---------- members API ----------
    private fun sendCode(b: JSONObject): Pair<Int, JSONObject> {
        val phone = b.optString("phone")
        if (!validPhone(phone)) return fail("手机号格式错误")
        val code = String.format(Locale.US, "%06d", random.nextInt(1_000_000))
        smsCodes[phone] = code
        println("[stand-in SMS] $phone 验证码 $code")
        return ok("message" to "验证码已发送")
    }

    private fun register(b: JSONObject): Pair<Int, JSONObject> {
        val phone = b.optString("phone"); val password = b.optString("password")
        if (!validPhone(phone)) return fail("手机号格式错误")
        if (passwords.containsKey(phone)) return fail("该手机号已注册")
        if (password.length < 6) return fail("密码至少6位")
        if (!takeCode(phone, b.optString("code"))) return fail("验证码错误或已过期")
        passwords[phone] = password
        return ok("token" to newToken(phone))
    }

    private fun login(b: JSONObject): Pair<Int, JSONObject> {
        val phone = b.optString("phone")
        val stored = passwords[phone]
        if (stored == null || stored != b.optString("password")) return fail("手机号或密码错误")
        return ok("token" to newToken(phone))
    }

    private fun resetPassword(b: JSONObject): Pair<Int, JSONObject> {
        val phone = b.optString("phone"); val newPassword = b.optString("new_password")
        if (!passwords.containsKey(phone)) return fail("该手机号未注册")
        if (newPassword.length !in 6..32) return fail("密码需6-32位")
        if (!takeCode(phone, b.optString("code"))) return fail("验证码错误或已过期")
        passwords[phone] = newPassword
        return ok()
    }

    private fun changePassword(phone: String, b: JSONObject): Pair<Int, JSONObject> {
        val newPassword = b.optString("new_password")
        if (passwords[phone] != b.optString("old_password")) return fail("旧密码错误")
        if (newPassword.length !in 6..32) return fail("密码需6-32位")
        passwords[phone] = newPassword
        return ok()
    }

    private fun membershipInfo(phone: String): Pair<Int, JSONObject> {
        val end = memberships[phone] ?: ""
        return ok("is_member" to (end.isNotEmpty() && end >= today()), "end_date" to end)
    }

    private fun createOrder(phone: String, b: JSONObject): Pair<Int, JSONObject> {
        val plan = b.optString("plan"); val channel = b.optString("channel")
        if (planMonths(plan) == null) return fail("未知套餐 $plan")
        if (channel != "alipay" && channel != "wx") return fail("未知支付渠道 $channel")
        val outTradeNo = "T" + System.currentTimeMillis() + String.format(Locale.US, "%04d", random.nextInt(10_000))
        orders[outTradeNo] = Order(outTradeNo, phone, plan, channel)
        return if (channel == "alipay") {
            ok("out_trade_no" to outTradeNo, "orderStr" to "out_trade_no=$outTradeNo&subject=$plan&buyer=$phone")
        } else {
            val params = JSONObject().put("appid", "stand-in").put("partnerid", "stand-in")
                .put("prepayid", "wx$outTradeNo").put("package", "Sign=WXPay")
                .put("noncestr", UUID.randomUUID().toString().replace("-", ""))
                .put("timestamp", (System.currentTimeMillis() / 1000).toString())
            params.put("sign", sha256(params.keys().asSequence().sorted().joinToString("&") { "$it=${params.get(it)}" }))
            ok("out_trade_no" to outTradeNo, "params" to params)
        }
    }

    private fun redeemGift(phone: String, b: JSONObject): Pair<Int, JSONObject> {
        val code = b.optString("code").trim().uppercase(Locale.US)
        val plan = giftCodes.remove(code) ?: return fail("礼品码无效或已被使用")
        val months = planMonths(plan) ?: 1
        val cal = Calendar.getInstance()
        val current = memberships[phone]
        if (current != null && current >= today()) cal.time = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(current)!!
        cal.add(Calendar.MONTH, months)
        val end = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
        memberships[phone] = end
        return ok("message" to "兑换成功，会员有效期至 $end", "end_date" to end)
    }

    private fun planMonths(plan: String): Int? = when (plan.removePrefix("gift_")) {
        "monthly" -> 1; "quarterly" -> 3; "halfyear" -> 6; "yearly" -> 12; else -> null
    }

    // ---------- family API ----------
    private fun findInvite(account: String, member: String) = invites.firstOrNull { it.accountPhone == account && it.memberPhone == member }

    private fun invite(b: JSONObject): Pair<Int, JSONObject> {
        val account = b.optString("account_phone"); val member = b.optString("member_phone")
        if (account.isBlank()) return fail("请先登录")
        if (!validPhone(member)) return fail("请输入正确的家人手机号")
        if (account == member) return fail("不能添加自己")
        val existing = findInvite(account, member)
        if (existing != null) return fail(if (existing.status == "accepted") "该家人已在守护列表中" else "已邀请过该家人，等待对方接受")
        invites.add(Invite(account, member))
        return ok()
    }

    private fun checkInvite(b: JSONObject): Pair<Int, JSONObject> {
        val phone = b.optString("phone")
        if (!validPhone(phone)) return 200 to JSONObject().put("error", "手机号格式错误")
        val pending = invites.firstOrNull { it.memberPhone == phone && it.status == "pending" }
        val accepted = invites.any { it.memberPhone == phone && it.status == "accepted" }
        return 200 to JSONObject().put("has_invite", pending != null).put("account_phone", pending?.accountPhone ?: "")
            .put("status", pending?.status ?: "").put("is_member", accepted)
    }

    private fun accept(b: JSONObject): Pair<Int, JSONObject> {
        val phone = b.optString("phone")
        val inv = invites.firstOrNull { it.memberPhone == phone && it.status == "pending" } ?: return fail("未找到邀请")
        inv.status = "accepted"
        return ok("account_phone" to inv.accountPhone, "token" to newToken(phone))
    }

    private fun sync(b: JSONObject): Pair<Int, JSONObject> {
        val phone = b.optString("phone")
        val inv = findInvite(b.optString("account_phone"), phone)
        if (inv == null || inv.status != "accepted") return fail("未找到已接受的守护关系")
        return ok("account_phone" to inv.accountPhone, "token" to newToken(phone))
    }

    private fun removeMember(b: JSONObject): Pair<Int, JSONObject> {
        val inv = findInvite(b.optString("account_phone"), b.optString("member_phone")) ?: return fail("该成员不存在")
        invites.remove(inv)
        return ok()
    }

    private fun list(b: JSONObject): Pair<Int, JSONObject> {
        val account = b.optString("account_phone")
        val arr = JSONArray()
        invites.filter { it.accountPhone == account }.forEach {
            arr.put(JSONObject().put("member_phone", it.memberPhone).put("status", it.status))
        }
        return 200 to JSONObject().put("members", arr)
    }

    private fun heartbeat(b: JSONObject): Pair<Int, JSONObject> {
        val phone = b.optString("member_phone")
        if (phone.isBlank()) return fail("缺少手机号")
        heartbeats[phone] = System.currentTimeMillis()
        return ok()
    }

    private fun newestEvents(phone: String) = (events[phone] ?: emptyList<JSONObject>()).sortedByDescending { it.optLong("timestamp") }

    private fun memberSummary(b: JSONObject): Pair<Int, JSONObject> {
        val phone = b.optString("member_phone")
        val latest = newestEvents(phone).firstOrNull()
        val json = JSONObject().put("has_alert", latest != null)
        if (latest != null) json.put("latest_event", latest)
        val last = heartbeats[phone]
        val hoursAgo = if (last == null) -1.0 else (System.currentTimeMillis() - last) / 3_600_000.0
        json.put("device", JSONObject().put("online", last != null && hoursAgo < 0.25).put("hours_ago", hoursAgo))
        return 200 to json
    }

    private fun report(b: JSONObject): Pair<Int, JSONObject> {
        val phone = b.optString("member_phone")
        if (phone.isBlank()) return fail("缺少手机号")
        val event = JSONObject().put("timestamp", b.optLong("timestamp", System.currentTimeMillis() / 1000))
            .put("reason", b.optString("reason"))
        if (b.has("lat") && b.has("lng")) event.put("lat", b.getDouble("lat")).put("lng", b.getDouble("lng"))
        events.getOrPut(phone) { CopyOnWriteArrayList() }.add(event)
        return ok()
    }

    private fun history(b: JSONObject): Pair<Int, JSONObject> {
        val limit = b.optInt("limit", 20).coerceAtLeast(0)
        return 200 to JSONObject().put("events", JSONArray(newestEvents(b.optString("member_phone")).take(limit)))
    }

    // ---------- feedback ----------
    private fun feedbackForm(text: String): Triple<Int, String, String> {
        val form = text.split("&").filter { it.contains("=") }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        if (form["content"].isNullOrBlank()) return Triple(400, "content required", "text/plain")
        feedback.add(form)
        return Triple(200, "ok", "text/plain")
    }

    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        /** The app's base-URL settings (JVM system properties), pointed at this server */
        fun pointAppAt(base: String) {
            System.setProperty("torvarex.members.base", base)
            System.setProperty("torvarex.family.base", base)
            System.setProperty("torvarex.feedback.url", "$base/api/feedback")
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = StandInServer(args.firstOrNull()?.toInt() ?: 8089).start()
            println("stand-in server on ${server.baseUrl}")
        }
    }
}
