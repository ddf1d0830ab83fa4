package com.fenlator.flyrics.logging

import androidx.compose.runtime.mutableStateListOf

/**
 * Holds the log entries as Compose snapshot state, so a screen reading [getLogs] while composing
 * recomposes on every add and clear. Written from any thread.
 */
object LogRepository {

    private val logs = mutableStateListOf<Logger.LogEntry>()

    fun getLogs(): List<Logger.LogEntry> = synchronized(logs) { logs.toList() }

    fun add(entry: Logger.LogEntry) {
        synchronized(logs) { logs.add(entry) }
    }

    fun clear() {
        synchronized(logs) { logs.clear() }
    }
}
