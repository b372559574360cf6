/*
 * Keeps paid-membership and free-trial state in one private SharedPreferences file and decides
 * whether a premium feature may run. Activation stores a flag plus an expiry timestamp, and every
 * reader recomputes status from the current clock. isPremium clears the whole file once the expiry
 * passes, so later reads see a non-member. requirePremium checks membership first and only then
 * spends a trial, showing a toast when neither is available.
 */
package com.torvarex.util

import android.content.Context
import android.widget.Toast

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.max

object PremiumHelper {

    private const val PREFS_NAME = "premium_prefs_v2"
    private const val KEY_IS_PREMIUM = "is_premium"
    private const val KEY_PREMIUM_EXPIRY = "premium_expiry"  // 0=永久, 其他=到期时间戳
    private const val KEY_EXPIRY_REMINDED_DATE = "expiry_reminded_date"
    private const val KEY_TRIAL_COUNT = "trial_count"
    private const val MAX_TRIALS = 3

    /**
     * 获取剩余天数:-1=永久会员, 0=已过期, >0=剩余天数
     */
    fun getRemainingDays(context: Context): Long {
        val expiry = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(KEY_PREMIUM_EXPIRY, 0)
        // A missing expiry also reads as 0, so this returns -1 even when the user has no
        // membership.
        if (expiry <= 0) return -1 // 永久
        val remaining = expiry - System.currentTimeMillis()
        if (remaining <= 0) return 0
        // Ceiling division by one day: 25 hours remaining gives (25h + 24h − 1ms) / 24h = 2 days.
        return (remaining + TimeUnit.DAYS.toMillis(1) - 1) / TimeUnit.DAYS.toMillis(1)
    }

    /**
     * 是否需要显示到期提醒(剩余≤3天且今天未提醒过)
     */
    fun shouldRemindExpiry(context: Context): Boolean {
        if (!isPremium(context)) return false
        val days = getRemainingDays(context)
        // Only 1 to 3 days left qualifies, so permanent members (-1) and expired ones (0) are
        // never reminded.
        if (days < 1 || days > 3) return false
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The default empty string never equals a formatted date, so the first check on a device
        // returns true.
        return prefs.getString(KEY_EXPIRY_REMINDED_DATE, "") != today
    }

    /**
     * 标记今天已提醒过到期(每天只提醒一次)
     */
    fun markExpiryReminded(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        prefs.edit().putString(KEY_EXPIRY_REMINDED_DATE, today).apply()
    }

    fun isPremium(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(KEY_IS_PREMIUM, false)) return false
        val expiry = prefs.getLong(KEY_PREMIUM_EXPIRY, 0)
        // An expiry of 0 or below means permanent, so only a positive past timestamp counts as
        // expired.
        if (expiry > 0 && System.currentTimeMillis() > expiry) {
            // 已过期,清除标记
            prefs.edit().clear().apply()
            return false
        }
        return true
    }

    /**
     * 激活会员
     * @param durationMs 时长(毫秒), Long.MAX_VALUE=永久
     */
    fun activatePremium(context: Context, durationMs: Long = Long.MAX_VALUE) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_IS_PREMIUM, true)
            .putLong(KEY_PREMIUM_EXPIRY, System.currentTimeMillis() + durationMs)
            .apply()
    }

    /**
     * 按服务端返回的到期日（yyyy-MM-dd，含当天）激活会员；空或无法解析时为永久。
     */
    fun activateUntil(context: Context, endDate: String) {
        val end = try { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(endDate) } catch (_: Exception) { null }
        // A parsed date is local midnight, so adding one day keeps the end date itself valid;
        // parse failures are caught and yield Long.MAX_VALUE, which means permanent.
        val remaining = if (end == null) Long.MAX_VALUE else end.time + TimeUnit.DAYS.toMillis(1) - System.currentTimeMillis()
        if (remaining > 0) activatePremium(context, remaining) else clearPremium(context)
    }

    fun clearPremium(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }

    // ── 体验模式 ──────────────────────────────────────────────

    /**
     * 是否还有可用试用次数
     */
    fun hasTrial(context: Context): Boolean = getRemainingTrials(context) > 0

    /**
     * 消耗一次试用,返回是否成功
     */
    fun useTrial(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val used = prefs.getInt(KEY_TRIAL_COUNT, 0)
        // With MAX_TRIALS = 3, the calls that see 0, 1 and 2 succeed and every later call fails.
        if (used >= MAX_TRIALS) return false
        prefs.edit().putInt(KEY_TRIAL_COUNT, used + 1).apply()
        return true
    }

    /**
     * 获取剩余试用次数
     */
    fun getRemainingTrials(context: Context): Int {
        return max(0, MAX_TRIALS - context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_TRIAL_COUNT, 0))
    }

    // ── 权限检查 ──────────────────────────────────────────────

    /**
     * 检查是否可使用高级功能
     * @return true=可使用(付费会员 OR 消耗了一次试用), false=权限不足
     */
    fun requirePremium(context: Context, feature: String): Boolean {
        if (isPremium(context)) return true
        // Each call made by a non-member spends one trial.
        if (useTrial(context)) return true
        Toast.makeText(context, "$feature 需要付费会员", Toast.LENGTH_SHORT).show()
        return false
    }
}
