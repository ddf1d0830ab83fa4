package com.fenlator.flyrics.ui.settings

/** The settings screen's tabs, in display order. SettingsScreen fills in the titles. */
enum class SettingsTab(var title: String = "") { API, TEXT, WINDOW, TOKEN, COLOR, MISC }
