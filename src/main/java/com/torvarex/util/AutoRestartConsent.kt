/*
 * Stores whether the user lets the guard service restart itself, as one boolean in private
 * SharedPreferences, and asks the user for it once. ensureConsent checks whether the key exists,
 * not what it holds, so an earlier "deny" also counts as decided and skips the dialog. Otherwise
 * it shows a dialog that cannot be dismissed, and either button saves the answer before onDone
 * runs. isAllowed returns false both when the user denied and when no choice was made.
 */
package com.torvarex.util

import android.content.Context

import androidx.appcompat.app.AlertDialog

/**
 * 后台自启动（守护自动重启服务）知情同意。
 *
 * 尚未做过选择时显示告知弹窗，说明：守护服务需后台持续运行；
 * 若被系统清理将自动重启（自启动）；推荐允许但可在「高级设置 → 后台自启动
 * 守护」处随时关闭。该意愿记录在 SharedPreferences guard_state.allow_auto_restart，
 * 默认 false。
 */
object AutoRestartConsent {

    const val PREFS_NAME = "guard_state"
    const val KEY_ALLOW_AUTO_RESTART = "allow_auto_restart"

    /** 用户是否已允许自动重启后台守护（默认 false）。 */
    fun isAllowed(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ALLOW_AUTO_RESTART, false)

    /** 记录用户是否允许自动重启。 */
    fun setAllowed(context: Context, allowed: Boolean) {
        // apply() saves to disk in the background, but later reads through the same preferences
        // see the new value at once.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ALLOW_AUTO_RESTART, allowed).apply()
    }

    /**
     * 若此前未做过选择，弹窗告知并记录选择；已选择过则直接执行 onDone。
     */
    fun ensureConsent(context: Context, onDone: () -> Unit) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // This presence check is the only way to tell "never asked" from "denied", because
        // isAllowed reads a missing key as false.
        if (prefs.contains(KEY_ALLOW_AUTO_RESTART)) {
            onDone()
            return
        }
        // The dialog cannot be dismissed, so onDone runs only after a button press, once the
        // choice has been saved.
        AlertDialog.Builder(context)
            .setTitle("后台持续守护（自启动）")
            .setMessage(
                "开启守护后，App 需在后台持续运行，才能在设定时间锁屏、检测碰撞或跌倒并及时通知家人。\n\n" +
                        "若守护服务被系统清理，将自动重启（自启动）以确保持续保护——" +
                        "该自启动行为已在本应用隐私政策中说明（详见应用内「隐私政策 → 服务运行与自启动说明」），" +
                        "可在「高级设置 → 后台自启动守护」随时关闭。\n\n" +
                        "是否允许自动重启守护服务？（推荐允许）"
            )
            .setPositiveButton("允许") { _, _ -> setAllowed(context, true); onDone() }
            .setNegativeButton("不允许") { _, _ -> setAllowed(context, false); onDone() }
            .setCancelable(false)
            .show()
    }
}
