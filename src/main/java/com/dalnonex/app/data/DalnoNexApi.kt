/*
 * Declares the Retrofit HTTP interface for the backend, with paths resolved against the client's
 * base URL. It covers auth, parking sessions, parking zones, community reports, health, media
 * upload, zone status checks and review alerts. Every method is a suspend function returning a
 * Response wrapper. A non-2xx status therefore comes back as a value rather than an exception, and
 * callers such as ParkingZoneRepository must check isSuccessful themselves.
 */
package com.dalnonex.app.data

import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface DalnoNexApi {
    @POST("auth/login")
    suspend fun login(
        @Body request: LoginRequest,
    ): Response<AuthTokens>

    @POST("auth/refresh")
    suspend fun refresh(
        @Body request: RefreshRequest,
    ): Response<AuthTokens>

    /**
     * Returns Response<Unit>, so only the HTTP status carries meaning.
     */
    @POST("auth/logout")
    suspend fun logout(
        @Body request: LogoutRequest,
    ): Response<Unit>

    @POST("parking-sessions")
    suspend fun createSession(
        @Body request: ParkingSessionRequest,
    ): Response<ParkingSessionDto>

    /**
     * The body type is declared nullable, so a successful response may carry no active session.
     */
    @GET("parking-sessions/active")
    suspend fun activeSession(): Response<ParkingSessionDto?>

    /**
     * The {id} segment is filled from the id argument.
     */
    @POST("parking-sessions/{id}")
    suspend fun updateSession(
        @Path("id") id: String,
        @Body request: ParkingSessionUpdateRequest,
    ): Response<ParkingSessionDto>

    /**
     * Coordinates go out as lat and lng query parameters, and the zones come back wrapped in
     * ParkingZoneListDto.items.
     */
    @GET("parking-zones")
    suspend fun nearbyParkingZones(
        @Query("lat") latitude: Double,
        @Query("lng") longitude: Double,
        @Query("radius") radiusMeters: Int,
    ): Response<ParkingZoneListDto>

    @GET("parking-zones/{id}")
    suspend fun parkingZone(
        @Path("id") id: String,
    ): Response<ParkingZoneDto>

    @POST("community-reports")
    suspend fun reportParkingZone(
        @Body request: CommunityReportRequest,
    ): Response<Unit>

    /**
     * Unlike parking-zones, this endpoint returns a bare JSON list.
     */
    @GET("community-reports/nearby")
    suspend fun nearbyCommunityReports(
        @Query("lat") latitude: Double,
        @Query("lng") longitude: Double,
        @Query("radius") radiusMeters: Int,
    ): Response<List<CommunityReportDto>>

    @POST("community-reports/{id}/confirm")
    suspend fun confirmCommunityReport(
        @Path("id") reportId: String,
    ): Response<Unit>

    @POST("community-reports/{id}/dispute")
    suspend fun disputeCommunityReport(
        @Path("id") reportId: String,
    ): Response<Unit>

    @GET("health")
    suspend fun health(): Response<ApiHealthDto>

    @Multipart
    @POST("media-evidence")
    suspend fun uploadMediaEvidence(
        @Part file: MultipartBody.Part,
    ): Response<MediaEvidenceDto>

    @POST("parking-zones/{id}/status-check")
    suspend fun submitStatusCheck(
        @Path("id") id: String,
        @Body request: StatusCheckRequest,
    ): Response<Unit>

    @GET("parking-zones/{id}/review-alerts")
    suspend fun reviewAlerts(
        @Path("id") id: String,
    ): Response<ReviewAlertListDto>
}
