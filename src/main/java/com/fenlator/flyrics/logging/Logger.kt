/*
 * Every public helper fixes a LogMethod level and a LogType channel and hands them to log. log
 * timestamps the entry, stores it in LogRepository with any throwable's stack trace as text, then
 * mirrors it to logcat at the level the when picks. Only network uses the NET channel.
 */
package com.fenlator.flyrics.logging

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.fenlator.flyrics.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Writes each entry to [LogRepository] (shown by the Logs screen) and echoes it to logcat. */
object Logger {

    enum class LogMethod { DEBUG, INFO, WARNING, ERROR, NETWORK, LYRICS }

    enum class LogType(val prefix: String) {
        DEFAULT("APP"),
        NETWORK("NET")
    }

    data class LogEntry(
        val timestamp: String,
        val method: LogMethod,
        val type: LogType,
        val tag: String,
        val message: String,
        val throwable: String? = null
    ) {
        /**
         * Combines channel prefix and level: a network call gives [NET] NETWORK and an error gives
         * [APP] ERROR.
         */
        val logTypeLabel: String get() = "[${type.prefix}] ${method.name}"
    }

    fun debug(tag: String, message: String) = log(LogMethod.DEBUG, LogType.DEFAULT, tag, message)

    fun info(tag: String, message: String) = log(LogMethod.INFO, LogType.DEFAULT, tag, message)

    fun warning(tag: String, message: String) = log(LogMethod.WARNING, LogType.DEFAULT, tag, message)

    fun error(tag: String, message: String, throwable: Throwable? = null) =
        log(LogMethod.ERROR, LogType.DEFAULT, tag, message, throwable)

    fun network(tag: String, message: String) = log(LogMethod.NETWORK, LogType.NETWORK, tag, message)

    fun lyrics(tag: String, message: String) = log(LogMethod.LYRICS, LogType.DEFAULT, tag, message)

    fun clearLogs(context: Context) {
        LogRepository.clear()
        // Toast.makeText needs a thread with a Looper, so unlike the logging helpers, clearLogs
        // has to be called from such a thread, normally the main one.
        Toast.makeText(context, context.getString(R.string.logs_cleared), Toast.LENGTH_SHORT).show()
    }

    private fun log(method: LogMethod, type: LogType, tag: String, message: String, throwable: Throwable? = null) {
        // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, from being
        // shared between callers on different threads.
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        LogRepository.add(LogEntry(timestamp, method, type, tag, message, throwable?.stackTraceToString()))
        when (method) {
            // LYRICS has no logcat level of its own and goes to debug, while NETWORK goes to info;
            // the when covers every LogMethod.
            LogMethod.DEBUG, LogMethod.LYRICS -> Log.d(tag, message, throwable)
            LogMethod.INFO, LogMethod.NETWORK -> Log.i(tag, message, throwable)
            LogMethod.WARNING -> Log.w(tag, message, throwable)
            LogMethod.ERROR -> Log.e(tag, message, throwable)
        }
    }
}
