package com.dalnonex.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalnonex.app.data.ApiClient
import com.dalnonex.app.data.AuthRepository
import com.dalnonex.stubs.backend.BackendStandIn
import com.dalnonex.stubs.playservices.ShadowLocationServices
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One backend stand-in for the whole run, on the port of the base URL that the build hands the app. */
object TestBackend {
    private val port = System.getProperty("dalnonex.api.baseUrl").substringAfterLast(":").substringBefore("/").toInt()
    val server = BackendStandIn().also { it.start(port) }

    /** Runs block while the backend can't be reached. */
    fun <T> down(block: () -> T): T {
        server.stop()
        try { return block() } finally { server.start(port) }
    }
}

const val EMAIL = "fahrer@dalnonex.example"
const val PASSWORD = "parken123"

/**
 * A fresh app, backend and Play services stand-in, with WorkManager for tests and ApiClient set up
 * as the app does it.
 */
fun app(): Context {
    TestBackend.server.apply { sessions.clear(); reports.clear(); statusChecks.clear() }
    ShadowLocationServices.reset()
    val context = RuntimeEnvironment.getApplication()
    WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    ApiClient.initialize(context)
    return context
}

fun login(context: Context) = await { AuthRepository(context).login(EMAIL, PASSWORD).getOrThrow() }

/** Runs a suspend call off the main thread while the main looper keeps turning. */
fun <T> await(block: suspend () -> T): T {
    val result = CompletableFuture.supplyAsync { runBlocking { block() } }
    while (!result.isDone) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return result.get()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun grant(context: Context, vararg permissions: String) = shadowOf(context as Application).grantPermissions(*permissions)

/** Sets the device position as Android's location service reports it. */
fun moveDevice(context: Context, latitude: Double, longitude: Double) {
    val location = Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = latitude
        it.longitude = longitude
        it.accuracy = 5f
        it.time = System.currentTimeMillis()
    }
    shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(location)
    idle()
}

fun notifications(context: Context): List<Notification> =
    shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

fun titles(context: Context) = notifications(context).map { it.extras.getString(Notification.EXTRA_TITLE) }
