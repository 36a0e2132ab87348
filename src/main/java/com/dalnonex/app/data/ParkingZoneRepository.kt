/*
 * Wraps DalnoNexApi calls in Result. A non-2xx status becomes an IOException, and a missing body
 * becomes an empty list. nearby fetches zones around a point, and toGeofence converts a zone for
 * the location layer. reviewAlerts stores the unfiltered alerts in the optional cache on success
 * and falls back to that cache on any failure. In both paths it returns only alerts that
 * isActiveReviewAlert accepts.
 */
package com.dalnonex.app.data

import com.dalnonex.app.location.ParkingGeofence
import java.io.IOException
import java.time.Instant

class ParkingZoneRepository(
    private val api: DalnoNexApi = ApiClient.service,
    private val reviewCache: ReviewAlertCache? = null,
    private val offlineQueue: OfflineOperationQueue? = null,
) {
    suspend fun nearby(
        latitude: Double,
        longitude: Double,
        radiusMeters: Int = 500,
    ): Result<List<ParkingZoneDto>> = runCatching {
        val response = api.nearbyParkingZones(
            latitude = latitude,
            longitude = longitude,
            radiusMeters = radiusMeters,
        )

        if (!response.isSuccessful) {
            throw IOException("Parkplatzabfrage fehlgeschlagen: HTTP ${response.code()}")
        }

        // A null body or null items yields an empty list instead of a failure.
        response.body()?.items.orEmpty()
    }

    fun toGeofence(zone: ParkingZoneDto): ParkingGeofence {
        return ParkingGeofence(
            id = zone.id,
            latitude = zone.latitude,
            longitude = zone.longitude,
            radiusMeters = zone.radiusMeters.toFloat(),
        )
    }

    /**
     * Lädt Bewertungshinweise einer Zone und legt sie im Cache ab. Hinweise mit
     * Status `expired`/`dismissed` oder bereits abgelaufenem `expiresAt` werden
     * ausgefiltert. Schlägt die Abfrage fehl, werden die gecachten Hinweise
     * verwendet.
     */
    suspend fun reviewAlerts(zoneId: String): Result<List<ReviewAlertDto>> = runCatching {
        val response = api.reviewAlerts(zoneId)
        if (!response.isSuccessful) {
            throw IOException("Bewertungshinweise konnten nicht geladen werden: HTTP ${response.code()}")
        }
        response.body()?.items.orEmpty()
    }.onSuccess { alerts ->
        reviewCache?.save(zoneId, alerts)
    }.map { alerts ->
        alerts.filter { isActiveReviewAlert(it) }
    }.recoverCatching { error ->
        val cached = reviewCache?.load(zoneId) ?: throw error
        cached.filter { isActiveReviewAlert(it) }
    }

    private fun isActiveReviewAlert(alert: ReviewAlertDto): Boolean {
        // Status matching is exact and case-sensitive.
        if (alert.status == "expired" || alert.status == "dismissed") return false
        val expiresAt = alert.expiresAt ?: return true
        // A missing or unparsable ISO-8601 expiresAt counts as active, and an expiry equal to now
        // counts as inactive.
        return runCatching { Instant.parse(expiresAt).isAfter(Instant.now()) }.getOrDefault(true)
    }
}
