/*
 * A one-shot event: set raises an atomic flag and wakes lock waiters, while waitFor reruns a
 * callback until the flag is set or the lifetime dies. The flag never resets, so once set, waitFor
 * runs the callback once and returns.
 */
package com.jetbrains.rdclient.util.idea

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

class SyncEventWithInterrupt {
	private val isSet = AtomicBoolean(false)
	private val lock = Object()

	/**
	 * compareAndSet lets only the first call notify; later calls return Unit.
	 */
	fun set() = if (isSet.compareAndSet(false, true)) {
		synchronized(lock) {
			lock.notifyAll()
		}
	} else Unit

	/**
	 * @param pump false to avoid pumping the EDT event queue and wait on the lock instead
	 */
	@Deprecated("This API is dangerous and can lead to deadlocks and unpredictable behavior " +
		"due to pumping the EDT event queue. Consider using the modern API with coroutines.")
	fun waitFor(lifetime: Lifetime, pump: Boolean = true, funcRun: () -> Unit) {
		val pumpingTime = Duration.ofMillis(20)
		require(pumpingTime > minimalIntervalToSleepBetweenPumping) {
			"the pumping time is less than minimal threshold to do sleep between flushing the awt queue. " +
				"UI thread will be always busy, which might hurt the performance in tests. " +
				"PumpingTime: ${pumpingTime.toMillis()}ms. " +
				"MinimalThreshold to sleep: ${minimalIntervalToSleepBetweenPumping.toMillis()}ms"
		}
		// On the dispatch thread with pump true, each pass pumps messages for 20 ms; otherwise it
		// waits on the lock for up to 10 ms.
		val waiter: () -> Unit = if (ApplicationManager.getApplication().isDispatchThread && pump) {
			{ pumpMessages(pumpingTime) }
		}
		else {
			{ lock.wait(10) }
		}
		// Holding the lock lets lock.wait release it, so set can enter and notify early.
		synchronized(lock) {
			funcRun()
			while (!isSet.get()) {
				if (!lifetime.isAlive) throw ProcessCanceledException()
				funcRun()
				waiter()
			}
		}
	}
}
