/*
 * Sends every message to logcat. Once init has set the file, each message is also appended as a
 * timestamped line to a private file, which shareLog can send through the system share sheet.
 * Calls made before init reach logcat only.
 */
package com.torvarex.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 调试日志：写 logcat，init 之后同时追加到应用私有目录的日志文件，供「分享调试日志」发送。
 */
object Logger {
    private const val FILE_NAME = "debug_log.txt"
    private const val MAX_BYTES = 512 * 1024L

    /**
     * Volatile, so a file set by init on one thread is seen by writes from other threads.
     */
    @Volatile
    private var logFile: File? = null

    fun init(context: Context) {
        logFile = File(context.applicationContext.filesDir, FILE_NAME)
    }

    fun logEvent(tag: String, msg: String) = write("EVENT", tag, msg) { Log.i(tag, msg) }
    fun e(tag: String, msg: String) = write("E", tag, msg) { Log.e(tag, msg) }
    fun i(tag: String, msg: String) = write("I", tag, msg) { Log.i(tag, msg) }
    fun d(tag: String, msg: String) = write("D", tag, msg) { Log.d(tag, msg) }

    private fun write(level: String, tag: String, msg: String, logcat: () -> Unit) {
        logcat()
        val file = logFile ?: return
        try {
            // The lock stops the size check, truncation and append of concurrent writers from
            // interleaving.
            synchronized(this) {
                // 超过上限时从头重写，避免日志无限增长
                if (file.length() > MAX_BYTES) file.writeText("")
                val time = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
                // The cap is checked before appending, so the file can pass 524,288 bytes by one
                // line before the next write empties it.
                file.appendText("$time $level/$tag: $msg\n")
            }
        } catch (_: Exception) { }
    }

    /** 通过系统分享面板发送日志文本；从 Service 调用时需要 NEW_TASK */
    fun shareLog(context: Context) {
        // The path is built here rather than taken from logFile, so sharing works even before
        // init; a missing or empty file sends the placeholder text.
        val file = File(context.applicationContext.filesDir, FILE_NAME)
        val text = if (file.exists()) file.readText() else ""
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "调试日志")
            putExtra(Intent.EXTRA_TEXT, text.ifEmpty { "（暂无日志）" })
        }
        val chooser = Intent.createChooser(send, "分享调试日志")
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
