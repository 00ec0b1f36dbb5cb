package com.lorvetro.scanapp

import android.content.Context

/**
 * Settings of the app, kept in SharedPreferences so they last across restarts. The default URL
 * points at the stock API stand-in on this machine (see README).
 */
class PreferencesManager(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun getApiUrl(): String = prefs.getString("api_url", "http://localhost:8080") ?: ""
    fun setApiUrl(url: String) = prefs.edit().putString("api_url", url).apply()

    fun getApiKey(): String = prefs.getString("api_key", "") ?: ""
    fun setApiKey(key: String) = prefs.edit().putString("api_key", key).apply()

    fun getSoundEnabled(): Boolean = prefs.getBoolean("sound_enabled", true)
    fun setSoundEnabled(enabled: Boolean) = prefs.edit().putBoolean("sound_enabled", enabled).apply()

    fun getVibrationEnabled(): Boolean = prefs.getBoolean("vibration_enabled", true)
    fun setVibrationEnabled(enabled: Boolean) = prefs.edit().putBoolean("vibration_enabled", enabled).apply()
}
