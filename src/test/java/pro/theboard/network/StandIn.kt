package pro.theboard.network

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import pro.theboard.network.data.api.BoardAuthentificationApiService
import pro.theboard.network.data.models.auth.BoardAuthToken
import pro.theboard.network.data.repositories.BoardAuthentificationRepositoryImpl
import pro.theboard.network.data.store.BoardAuthentificationDataSourceImpl
import pro.theboard.network.internal.interceptors.ConnectivityInterceprorImpl
import pro.theboard.storage.Account
import pro.theboard.utils.ApplicationUtil
import standin.server.BoardServer

/** The stand-in server for one test; the app's services built during the test call it. */
class StandInServer : ExternalResource() {
    lateinit var server: BoardServer

    override fun before() {
        // Port 0 asks for any free port, so each test gets its own server; url carries the port
        // chosen.
        server = BoardServer.start(0)
        // Services are built inside the test methods, after this runs, so they see this test's
        // URL.
        System.setProperty(ApplicationUtil.SERVER_URL_PROPERTY, server.url)
    }

    override fun after() {
        // Cleared before stopping, so a later test never builds services against a stopped
        // server's URL.
        System.clearProperty(ApplicationUtil.SERVER_URL_PROPERTY)
        server.stop()
    }
}

/** The interceptor the app's DI gives every API service. */
fun connectivity() = ConnectivityInterceprorImpl(RuntimeEnvironment.getApplication())

/** The app's authentication repository over its data source and API service. */
fun authRepository() = BoardAuthentificationRepositoryImpl(
        BoardAuthentificationDataSourceImpl(BoardAuthentificationApiService(connectivity())))

/** The sign-in / sign-up payload as the sign-in screens build it. */
fun credentials(email: String, password: String) = Bundle().apply {
    putString("pro.theboard.hyvinka_email", email)
    putString("pro.theboard.hyvinka_pass", password)
}

/** Signs up through the app and keeps the token as the sign-up screen does. */
fun signUp(email: String, password: String = "secret-1"): BoardAuthToken {
    val token = awaitCall { authRepository().initiateSignUp(credentials(email, password)) }.settled()!!.value!!
    // Later calls through the app expect this hash in the stored profile.
    Account.getUserProfile().saveUserHash(token.tokenHash)
    return token
}

/** Runs a suspend call of the app to its end, on this (the main) thread; a call that never ends fails. */
fun <T> awaitCall(call: suspend () -> T): T = runBlocking { withTimeout(30_000) { call() } }

/**
 * The value once the main looper has delivered what was posted; observed meanwhile, so a mediator
 * maps its source's value.
 */
fun <T> LiveData<T>.settled(): T? {
    // An active observer is needed: without one a mediator never maps its source's value.
    val observer = Observer<T> { }
    observeForever(observer)
    // Runs what has been posted to the main looper, so a postValue lands before value is read.
    ShadowLooper.idleMainLooper()
    // Removed, so the LiveData is not left observed after this call.
    removeObserver(observer)
    return value
}

/**
 * Lets the app run as on a phone for about [millis] of wall time: the stand-in server answers on its own
 * threads while the main looper runs what they post, delayed messages included.
 */
fun settle(millis: Long = 3_000) {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        // Real sleep lets the server's threads answer; the looper clock then jumps 250 ms, so
        // delayed messages come due sooner than in wall time: 3,000 ms is at most 60 rounds, up to
        // 15 s of looper time.
        Thread.sleep(50)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250))
    }
}

/** Lets the app run (as [settle] does) until [condition] holds, a condition that throws counting as not yet; fails after [timeoutMillis]. */
fun until(what: String = "the app", timeoutMillis: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    // A throw, such as a view not yet there, counts as false rather than failing the test.
    while (!runCatching(condition).getOrDefault(false)) {
        // Checked before each settle, so the wait can overrun the timeout by about one
        // settle(100).
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        settle(100)
    }
}

/** The swipe gesture's end: the layout shows its spinner and calls its refresh listener. */
fun pullToRefresh(layout: SwipeRefreshLayout) {
    // The spinner is set first, as the gesture shows it before the listener runs.
    layout.isRefreshing = true
    // The layout exposes no getter for its listener, so the private field is read; renaming it in
    // the support library breaks this.
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    settle(300)
}

/** Picasso's provider of the manifest: a phone starts it with the app's process, Robolectric once it is resolved by its authority. */
fun resolvePicassoProvider() {
    // Acquiring a client makes Robolectric create the provider; the !! fails if the authority is
    // not registered.
    RuntimeEnvironment.getApplication().contentResolver
            .acquireContentProviderClient("com.lapioworks.cards.com.squareup.picasso")!!.release()
}

/** A private field of one of the stand-in server's parts (their Java API), read by reflection. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/** The stand-in server's accounts part, reached through the rule that runs it. */
fun StandInServer.accounts(): Any = server.field("accounts")
