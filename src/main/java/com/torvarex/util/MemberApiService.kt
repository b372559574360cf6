/*
 * Keeps the member's login session (phone and token) in the private "timer_prefs" shared
 * preferences and wraps the backend's JSON POST endpoints for verification codes, login,
 * registration, password reset and change, and membership info. Each endpoint method builds a
 * JSONObject and sends it through post, which makes a blocking HttpURLConnection request and
 * parses the reply. The endpoint methods then turn the reply's "ok" flag into a Result, using the
 * reply's "error" text or a fixed fallback as the failure message. Network and parse exceptions
 * come back as failures instead of being thrown, except from postJson, which rethrows them. Login
 * and register store the returned token, and changePassword and getMembership read it back to send
 * as a Bearer header.
 */
package com.torvarex.util

import android.content.Context
import android.os.Build
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * 调用会员后端接口
 * 不用OkHttp，直接HttpURLConnection
 */
object MemberApiService {

    /**
     * Paths are appended directly, so each path must begin with "/". The JVM system property
     * torvarex.members.base overrides it (read on every call).
     */
    private val BASE get() = System.getProperty("torvarex.members.base", "https://members.example")

    // ============================================================
    //  会话管理（token读写）
    // ============================================================

    fun saveLogin(context: Context, phone: String, token: String) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an isLoggedIn or getToken call right after this already sees the new values.
        context.getSharedPreferences("timer_prefs", Context.MODE_PRIVATE).edit()
            .putString("user_phone", phone)
            .putString("auth_token", token)
            .apply()
    }

    fun isLoggedIn(context: Context): Boolean {
        // The ?: "" covers a null from getString, so a missing key and a stored empty token both
        // count as logged out.
        val token = context.getSharedPreferences("timer_prefs", Context.MODE_PRIVATE)
            .getString("auth_token", "") ?: ""
        return token.isNotEmpty()
    }

    /**
     * The "" default means a missing token comes back as an empty string rather than null, so
     * callers must test for emptiness themselves.
     */
    fun getToken(context: Context): String? {
        return context.getSharedPreferences("timer_prefs", Context.MODE_PRIVATE)
            .getString("auth_token", "")
    }

    fun getPhone(context: Context): String? {
        return context.getSharedPreferences("timer_prefs", Context.MODE_PRIVATE)
            .getString("user_phone", "")
    }

    /**
     * Only the two session keys are removed; anything else in "timer_prefs" stays.
     */
    fun logout(context: Context) {
        context.getSharedPreferences("timer_prefs", Context.MODE_PRIVATE).edit()
            .remove("auth_token")
            .remove("user_phone")
            .apply()
    }

    // ============================================================
    //  HTTP POST 工具
    // ============================================================

    @Throws(IOException::class, JSONException::class)
    private fun post(path: String, body: JSONObject, token: String? = null): JSONObject {
        // BASE is read here on every request, so a changed system property applies from the next
        // call.
        val url = URL("${BASE}$path")
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            // Both limits are 10 000 ms; a timeout raises an IOException, which the
            // Result-returning callers turn into a failure.
            conn.connectTimeout = 10000
            conn.readTimeout = 10000

            // A non-null empty token still produces a header of just "Bearer ".
            if (token != null) {
                conn.setRequestProperty("Authorization", "Bearer $token")
            }

            conn.doOutput = true
            // use closes the writer, which flushes the whole body before responseCode is read;
            // OutputStreamWriter uses the default charset, UTF-8 on Android.
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }

            // Reading responseCode completes the exchange; codes of 400 and above must be read
            // from errorStream because inputStream throws for them.
            val responseText = if (conn.responseCode < 400) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                val err = conn.errorStream?.bufferedReader()?.use { it.readText() }
                // With no error body, a failure reply is built locally, e.g. status 503 gives
                // {"ok":false,"error":"网络错误 503"}, so callers handle it like any backend error.
                err ?: """{"ok":false,"error":"网络错误 ${conn.responseCode}"}"""
            }

            // A body that is not JSON throws JSONException here, after which the finally block
            // still disconnects.
            return JSONObject(responseText)
        } finally {
            // Runs on failure too, so no call leaves its connection open.
            conn.disconnect()
        }
    }

    /**
     * 通用 POST 调用（供 PaymentHelper 等其他模块复用）
     * @param path 接口路径，如 "/api/order/create"
     * @param body 请求 JSON
     * @param token 登录 Token，可为 null
     * @return 后端返回的 JSONObject
     */
    @Throws(IOException::class, JSONException::class)
    fun postJson(path: String, body: JSONObject, token: String? = null): JSONObject {
        // Unlike the endpoint methods, this passes exceptions straight to the caller instead of
        // wrapping them in a Result.
        return post(path, body, token)
    }

    // ============================================================
    //  1. 发送验证码
    // ============================================================

    fun sendCode(phone: String): Result<String> {
        return try {
            val body = JSONObject().apply { put("phone", phone) }
            val resp = post("/api/auth/send-code", body)
            // optBoolean gives false when "ok" is missing or not a boolean, so such a reply is
            // treated as a failure.
            if (resp.optBoolean("ok")) {
                Result.success(resp.optString("message", "验证码已发送"))
            } else {
                Result.failure(Exception(resp.optString("error", "发送失败")))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ============================================================
    //  2. 登录
    // ============================================================

    fun login(phone: String, password: String, context: Context): Result<String> {
        return try {
            // If ANDROID_ID comes back null, JSONObject.put drops the device_id key rather than
            // sending a null value.
            val androidId = android.provider.Settings.Secure.getString(
                context.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            )
            val body = JSONObject().apply {
                put("phone", phone)
                put("password", password)
                put("device_id", androidId)
                put("device_name", Build.MODEL)
            }
            val resp = post("/api/auth/login", body)
            if (resp.optBoolean("ok")) {
                // An ok reply without "token" stores an empty token, which isLoggedIn then reads
                // as logged out.
                val token = resp.optString("token", "")
                saveLogin(context, phone, token)
                Result.success(token)
            } else {
                Result.failure(Exception(resp.optString("error", "登录失败")))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ============================================================
    //  3. 注册（手机号）
    // ============================================================

    fun register(phone: String, password: String, code: String, context: Context): Result<String> {
        return try {
            val androidId = android.provider.Settings.Secure.getString(
                context.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            )
            val body = JSONObject().apply {
                put("phone", phone)
                put("password", password)
                put("code", code)
                put("device_id", androidId)
                put("device_name", Build.MODEL)
            }
            // Same flow as login, with the verification code added; success also saves the
            // session.
            val resp = post("/api/auth/register", body)
            if (resp.optBoolean("ok")) {
                val token = resp.optString("token", "")
                saveLogin(context, phone, token)
                Result.success(token)
            } else {
                Result.failure(Exception(resp.optString("error", "注册失败")))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ============================================================
    //  4. 重置密码
    // ============================================================

    fun resetPassword(phone: String, code: String, newPassword: String): Result<String> {
        // Needs no stored token; the phone and verification code identify the account.
        return try {
            val body = JSONObject().apply {
                put("phone", phone)
                put("code", code)
                put("new_password", newPassword)
            }
            val resp = post("/api/auth/reset-password", body)
            if (resp.optBoolean("ok")) {
                // The success text is fixed here, not taken from the reply.
                Result.success("密码重置成功")
            } else {
                Result.failure(Exception(resp.optString("error", "重置失败")))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ============================================================
    //  5. 修改密码
    // ============================================================

    fun changePassword(context: Context, oldPassword: String, newPassword: String): Result<String> {
        return try {
            // getToken gives "" when no token is stored, which counts as not logged in too.
            val token = getToken(context)?.takeIf { it.isNotEmpty() } ?: return Result.failure(Exception("未登录"))
            val body = JSONObject().apply {
                put("old_password", oldPassword)
                put("new_password", newPassword)
            }
            // The stored token goes out as the Bearer header, so this only works after login or
            // register.
            val resp = post("/api/auth/change-password", body, token)
            if (resp.optBoolean("ok")) {
                Result.success("密码修改成功")
            } else {
                Result.failure(Exception(resp.optString("error", "修改失败")))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ============================================================
    //  6. 获取会员信息
    // ============================================================

    fun getMembership(context: Context): Result<JSONObject> {
        return try {
            val token = getToken(context) ?: return Result.failure(Exception("未登录"))
            val resp = post("/api/membership/info", JSONObject(), token)
            if (resp.optBoolean("ok")) {
                // The whole reply is returned so callers can read whichever membership fields it
                // carries.
                Result.success(resp)
            } else {
                Result.failure(Exception(resp.optString("error", "获取失败")))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
