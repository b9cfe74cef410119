/*
 * Drives the session classes by emitting into three shared flows wired to a provider's device and
 * monitor. The tests then run the test scheduler with runCurrent or advanceTimeBy, so launched
 * actions run at known virtual times. Providers live in backgroundScope, so their long-running
 * collectors end with each test. One test uses runBlocking on Dispatchers.Default and polls,
 * because its component's scope runs on real threads.
 */
package app.session

import camera.CameraError
import camera.CameraId
import camera.ControllerState
import focus.FocusResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import runtime.ComponentContext
import settings.SettingsRepository
import settings.SettingsStore
import threading.Threads

/** Under Robolectric, for android.util.Log and the preference store. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * These flows have no replay and no buffer. An emission with no subscriber is lost, and emit
     * waits until every subscriber has taken the value.
     */
    private val events = MutableSharedFlow<ConnectionEvent>()
    private val available = MutableSharedFlow<CameraId>()
    private val allowed = MutableSharedFlow<Boolean>()

    /** A started provider on camera "0", its monitor and device already collected. */
    private fun TestScope.startedProvider(restartDelayMillis: Long = 1_000): ProviderConnection {
        // A release delay of 0 makes every teardown close the old session at once, so tests can
        // expect CLOSED without advancing time.
        val provider = ProviderConnection(
            ProviderConnection.Device(CameraId("0"), events), ProviderConnection.Monitor(available, allowed),
            backgroundScope, restartDelayMillis, 0,
        )
        // Runs the two tasks launched at construction before the provider is started.
        runCurrent()
        provider.start()
        // Runs the device-event task that start launched, so events emitted afterwards have a
        // collector.
        runCurrent()
        return provider
    }

    private suspend fun TestScope.send(event: ConnectionEvent) {
        // emit returns once the device collector has taken the event; runCurrent then finishes
        // everything due at the current virtual time.
        events.emit(event)
        runCurrent()
    }

    /**
     * Camera 0's id must not satisfy an awaiter for camera 1, whose wait then runs out its 300 ms
     * and answers false. Camera 1's id ends a 5-second wait with true. Closing the awaiter must
     * end its subscription but leave the parent job active.
     */
    @Test
    fun focusAwaiterWaitsForItsCameraOnly() = runBlocking {
        val parent = Job()
        val awaiter = FocusAwaiter(ComponentContext(Threads(Dispatchers.Default), parent, available), "1")
        // Waits for the awaiter's subscription, because an id emitted before it would be lost.
        available.subscriptionCount.first { it > 0 }
        val other = async { awaiter.waitForFocus(300) }
        // Polls until waitForFocus has registered a listener, so the emitted id is not missed.
        while (awaiter.listeners.isEmpty()) delay(1)
        available.emit(CameraId("0"))
        assertFalse(other.await())
        val mine = async { awaiter.waitForFocus(5_000) }
        while (awaiter.listeners.isEmpty()) delay(1)
        available.emit(CameraId("1"))
        assertTrue(mine.await())

        awaiter.close()
        // Closing must bring the subscriber count back to zero.
        available.subscriptionCount.first { it == 0 }
        assertTrue(parent.isActive)
    }

    /**
     * Expects kind 0 to await the deferred and kind 1 to complete it with code 9 at 5_000 ms of
     * virtual time. A deferred that was already completed must keep its value.
     */
    @Test
    fun focusTimeoutCompletesUnsuccessfulAfterFiveSecondsUnlessCompletedFirst() = runTest {
        val channel = CompletableDeferred<Any?>()
        val waiter = async { FocusTimeoutAction(0, channel).run() }
        launch { FocusTimeoutAction(1, channel).run() }
        // advanceTimeBy runs only tasks due strictly before the new time. So 4_999 leaves the
        // 5_000 ms timeout pending, and the next 2 ms run it.
        advanceTimeBy(4_999)
        assertFalse(waiter.isCompleted)
        advanceTimeBy(2)
        assertTrue(waiter.isCompleted)
        assertEquals(9, (channel.await() as FocusResult).code)

        val focused = CompletableDeferred<Any?>("focused")
        FocusTimeoutAction(1, focused).run()
        assertEquals("focused", focused.await())
    }

    @Test
    fun finalizeReleasesAfterTheDelayStoresAndRunsWithATimeout() = runTest {
        val session = SessionHandle(this)
        session.release(1_000)
        // A connect event that arrives after release must not attach a connection to the closing
        // session.
        FlowStep(1, Ref.ObjectRef<Any?>().apply { element = session }, null).emit(ConnectEvent("late"))
        assertNull(session.connection)
        // At 999 ms the session is still CLOSING; by 1_001 the delayed finalize has closed it.
        advanceTimeBy(999)
        assertEquals(SessionState.CLOSING, session.state)
        advanceTimeBy(2)
        assertEquals(SessionState.CLOSED, session.state)

        val app = RuntimeEnvironment.getApplication()
        FinalizeSessionAction(1, 1234L, "last_session", SettingsRepository(app)).run()
        // Reads back with a default of 0, so an unwritten key fails the check.
        assertEquals(1234L, SettingsStore.from(app).prefs.getLong("last_session", 0))

        // Bound to the test scheduler, so the kind-2 limit of 1_000 ms runs in virtual time.
        val threads = Threads(StandardTestDispatcher(testScheduler))
        assertEquals("done", FinalizeSessionAction(2, 1_000, threads, suspend { "done" }).run())
        // A block taking 5_000 ms passes the 1_000 ms limit and yields null instead of its result.
        assertNull(FinalizeSessionAction(2, 1_000, threads, suspend { delay(5_000); "late" }).run())
    }

    @Test
    fun deviceEventsDriveTheSessionAndTheProvider() = runTest {
        val provider = startedProvider()
        val session = provider.session!!
        // ConnectEvent attaches the connection and activates the waiting session; ResetEvent takes
        // the session back to WAITING.
        send(ConnectEvent("link"))
        assertEquals(SessionState.ACTIVE, session.state)
        assertSame("link", session.connection)
        send(ResetEvent)
        assertEquals(SessionState.WAITING, session.state)
        // Sets a connection by hand, after which SessionCheckAction kind 1 must make the waiting
        // session ACTIVE.
        session.connection = "again"
        SessionCheckAction(session, 1).run()
        assertEquals(SessionState.ACTIVE, session.state)

        // Codes 1 and 6 count as disconnects and 4 as an error. Each one is published and kept as
        // lastError, and the last one leaves the restart scheduled.
        for ((code, state) in listOf(1 to ControllerState.DISCONNECTED, 6 to ControllerState.DISCONNECTED, 4 to ControllerState.ERROR)) {
            send(DisconnectEvent(CameraError(code)))
            assertEquals(state, provider.statusUpdates.value)
            assertEquals(CameraError(code), provider.lastError)
        }
        assertNull(session.connection)
        // The restart that the error scheduled opens a new session.
        advanceTimeBy(1_001)
        // The old session is CLOSED, not CLOSING, because this provider's release delay is 0.
        assertEquals(ControllerState.STARTED, provider.statusUpdates.value)
        assertEquals(SessionState.CLOSED, session.state)
        val restarted = provider.session!!

        // A disconnect with no error is a clean stop. STOPPED schedules no restart, so five
        // seconds later the session is unchanged.
        send(DisconnectEvent(null))
        assertEquals(ControllerState.STOPPED, provider.statusUpdates.value)
        advanceTimeBy(5_000)
        assertSame(restarted, provider.session)

        provider.close()
        // Once the provider is closed, a late error event must leave the status at CLOSED.
        FlowStep(1, Ref.ObjectRef<Any?>().apply { element = restarted }, provider).emit(DisconnectEvent(CameraError(4)))
        assertEquals(ControllerState.CLOSED, provider.status)
    }

    @Test
    fun restartUnlessClosedOrStoppedDuringTheDelay() = runTest {
        val provider = startedProvider()
        val first = provider.session!!
        // A restart launched by hand replaces the session after its 1_000 ms delay and closes the
        // old one.
        launch { RestartAction(1_000, provider).run() }
        advanceTimeBy(1_001)
        assertEquals(SessionState.CLOSED, first.state)
        val second = provider.session!!
        assertNotSame(first, second)

        launch { RestartAction(1_000, provider).run() }
        // A clean disconnect during the delay must keep the restart from replacing the session.
        send(DisconnectEvent(null))
        advanceTimeBy(1_001)
        assertSame(second, provider.session)

        // Sets the status without publishing it; a close during the delay must win, leaving no
        // session and CLOSED.
        provider.status = ControllerState.ERROR
        launch { RestartAction(1_000, provider).run() }
        provider.close()
        advanceTimeBy(1_001)
        assertNull(provider.session)
        assertEquals(ControllerState.CLOSED, provider.status)
    }

    @Test
    fun monitorNoticesRestartALostProviderAtOnce() = runTest {
        // A 60-second restart delay, so within this test only a monitor notice can restart the
        // provider.
        val provider = startedProvider(restartDelayMillis = 60_000)
        send(DisconnectEvent(CameraError(2)))
        val lost = provider.session
        // Camera 9 is not this device, so the restart stays pending; camera 0's id then runs it at
        // once.
        available.emit(CameraId("9"))
        runCurrent()
        assertSame(lost, provider.session)
        available.emit(CameraId("0"))
        runCurrent()
        assertEquals(ControllerState.STARTED, provider.status)
        assertNotSame(lost, provider.session)

        send(DisconnectEvent(CameraError(4)))
        val failed = provider.session
        // After an error, the monitor reporting that cameras may be used also restarts the
        // provider at once.
        allowed.emit(true)
        runCurrent()
        assertEquals(ControllerState.STARTED, provider.status)
        assertNotSame(failed, provider.session)
    }

    @Test
    fun flowStepsTakeWhileFindFirstAndPeek() = runTest {
        // Kind 2 passes values on while the predicate holds. Here 1 and 2 pass, 3 ends the flow,
        // and the trailing 1 never arrives.
        val belowThree: suspend (Any?) -> Boolean = { (it as Int) < 3 }
        assertEquals(listOf(1, 2), flow<Any?> { stopping { flowOf(1, 2, 3, 1).collect(FlowStep(2, belowThree, this)) } }.toList())

        val found = Ref.ObjectRef<Any?>()
        val aboveThree: suspend (Any?) -> Boolean = { (it as Int) > 3 }
        // Kind 3 keeps the first value above three in the ref and stops, so the ref holds 4, not
        // 6.
        stopping { flowOf(1, 4, 6).collect(FlowStep(3, aboveThree, found)) }
        assertEquals(4, found.element)

        val seen = mutableListOf<Any?>()
        val record: suspend (Any?) -> Any? = { seen.add(it) }
        // Kind 4 hands each value to record and also forwards it, so both the output and seen read
        // 5, 6.
        assertEquals(listOf(5, 6), flow<Any?> { flowOf(5, 6).collect(FlowStep(4, this, record)) }.toList())
        assertEquals(listOf(5, 6), seen)
    }

    /** The flow operators' own ending: a step stops its upstream by throwing. */
    private suspend fun stopping(collect: suspend () -> Unit) {
        // Only a CancellationException is swallowed; any other failure still fails the test.
        try {
            collect()
        } catch (_: CancellationException) {
        }
    }
}
