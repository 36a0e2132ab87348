/*
 * Caches review alert lists per zone as Gson JSON in private SharedPreferences, keyed by zone id.
 * save overwrites the zone's entry and load parses it back.
 */
package com.dalnonex.app.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ReviewAlertCache(
    context: Context,
    private val gson: Gson = Gson()
) {
    /**
     * Taking the application context keeps the cache from holding a shorter-lived context.
     */
    private val preferences: SharedPreferences = context.applicationContext
        .getSharedPreferences("review_alert_cache", Context.MODE_PRIVATE)

    fun save(zoneId: String, alerts: List<ReviewAlertDto>) {
        // apply writes in the background, so save reports no write failure.
        preferences.edit().putString(zoneId, gson.toJson(alerts)).apply()
    }

    // Returns null when nothing is cached for the zone or the stored JSON cannot be parsed.
    fun load(zoneId: String): List<ReviewAlertDto>? = runCatching {
        // This return leaves load itself with null, not only the runCatching block.
        val json = preferences.getString(zoneId, null) ?: return null
        // The anonymous TypeToken keeps the element type so Gson builds ReviewAlertDto items
        // rather than generic maps.
        gson.fromJson<List<ReviewAlertDto>>(json, object : TypeToken<List<ReviewAlertDto>>() {}.type)
    }.getOrNull()
}
