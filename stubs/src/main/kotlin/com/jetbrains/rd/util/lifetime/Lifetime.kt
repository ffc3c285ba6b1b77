// Stand-in for the protocol library's lifetimes: a lifetime ends once, and the actions registered
// on it then run in reverse order of registration; a nested lifetime ends with its parent.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()

  @Volatile
  var isAlive: Boolean = true
    private set

  fun onTerminationIfAlive(action: () -> Unit): Boolean {
    synchronized(actions) {
      if (!isAlive) return false
      actions.add(action)
      return true
    }
  }

  /** Runs the action at once when this lifetime has already ended. */
  fun onTermination(action: () -> Unit) {
    if (!onTerminationIfAlive(action)) action()
  }

  /** Like [bracketIfAlive], but fails when this lifetime has already ended. */
  fun <T> bracketOrThrow(opening: () -> T, terminationAction: () -> Unit): T {
    check(isAlive) { "The lifetime has ended" }
    val result = opening()
    onTermination(terminationAction)
    return result
  }

  /** Like [bracketOrThrow]. */
  fun <T> bracketOrThrowEx(opening: () -> T, terminationAction: () -> Unit): T = bracketOrThrow(opening, terminationAction)

  /** Runs the opening now and the termination action when the lifetime ends, if it is alive. */
  fun bracket(opening: () -> Unit, terminationAction: () -> Unit) {
    bracketIfAlive(opening, terminationAction)
  }

  fun <T> bracketIfAlive(openAction: () -> T, closeAction: () -> Unit): T? {
    if (!isAlive) return null
    val result = openAction()
    onTermination(closeAction)
    return result
  }

  /** A scope whose coroutines are cancelled when this lifetime ends. */
  val coroutineScope: CoroutineScope by lazy {
    CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scope -> onTermination { scope.cancel() } }
  }

  /** Runs the action only while this lifetime lasts; its result, or null. */
  fun <T> executeIfAlive(action: () -> T): T? = if (isAlive) action() else null

  /** A nested lifetime, given to the action first. */
  fun createNested(atomicAction: (LifetimeDefinition) -> Unit): LifetimeDefinition = createNested().also(atomicAction)

  /**
   * The overload above runs its action unguarded; the rd library ends the nested lifetime when
   * that action throws, but here it stays alive.
   */
  fun createNested(): LifetimeDefinition {
    val nested = LifetimeDefinition()
    val terminateNested: () -> Unit = { nested.terminate() }
    if (onTerminationIfAlive(terminateNested)) nested.onTermination { synchronized(actions) { actions.remove(terminateNested) } }
    else nested.terminate()
    return nested
  }

  internal fun removeTerminationAction(action: () -> Unit) {
    synchronized(actions) { actions.remove(action) }
  }

  protected fun doTerminate() {
    val toRun = synchronized(actions) {
      if (!isAlive) return
      isAlive = false
      actions.toList().asReversed().also { actions.clear() }
    }
    // An action that throws stops the ones after it from running here; the rd library logs the
    // error and runs the rest.
    toRun.forEach { it() }
  }

  companion object {
    val Eternal: Lifetime = Lifetime()

    /** A lifetime that has already ended. */
    val Terminated: Lifetime = Lifetime().apply { doTerminate() }
    val eternal: Lifetime @JvmName("eternal") get() = Eternal

    /** Runs the block with a lifetime that ends when the block returns. */
    inline fun <T> using(block: (Lifetime) -> T): T {
      val definition = Eternal.createNested()
      try {
        return block(definition)
      }
      finally {
        definition.terminate()
      }
    }
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime get() = this

  /** Ends the lifetime; the flag (whether an action of it may be running now) changes nothing here. */
  fun terminate(@Suppress("UNUSED_PARAMETER") supportsTerminationUnderExecuting: Boolean = false) = doTerminate()
}

val Lifetime.isNotAlive: Boolean get() = !isAlive

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
val Lifetime.isAlive: Boolean get() = this.isAlive

/** A lifetime that ends when either this one or the other ends. */
fun Lifetime.intersect(other: Lifetime): Lifetime {
  val both = createNested()
  val endBoth: () -> Unit = { both.terminate() }
  if (other.onTerminationIfAlive(endBoth)) both.onTermination { other.removeTerminationAction(endBoth) } else both.terminate()
  return both
}

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun <T> Lifetime.bracketIfAlive(openAction: () -> T, closeAction: () -> Unit): T? = this.bracketIfAlive(openAction, closeAction)

/**
 * Alive is checked once: unlike the rd library, ending the lifetime here does not wait for a
 * running action.
 */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun <T> Lifetime.executeIfAlive(action: () -> T): T? = this.executeIfAlive(action)

/** Runs the action when the lifetime ends. */
operator fun Lifetime.plusAssign(action: () -> Unit) = onTermination(action)

fun Lifetime.assertAlive() = check(isAlive) { "Lifetime is not alive" }

/** A lifetime that ends when any of the lifetimes ends. */
fun defineIntersection(vararg lifetimes: Lifetime): LifetimeDefinition {
  val definition = LifetimeDefinition()
  for (lifetime in lifetimes) {
    val end: () -> Unit = { definition.terminate() }
    if (lifetime.onTerminationIfAlive(end)) definition.onTermination { lifetime.removeTerminationAction(end) } else definition.terminate()
  }
  return definition
}

/** A series of lifetimes, one at a time: starting the next ends the current one. */
class SequentialLifetimes(private val parent: Lifetime) {
  private var current: LifetimeDefinition? = null

  /** True while no lifetime of the series is alive. */
  val isTerminated: Boolean get() = current?.isAlive != true

  @Synchronized
  fun next(): LifetimeDefinition {
    current?.terminate()
    return parent.createNested().also { current = it }
  }

  /** Starts the next lifetime of the series and gives it to the action (as its definition and as a lifetime). */
  fun defineNext(action: (LifetimeDefinition, Lifetime) -> Unit) {
    val next = next()
    action(next, next)
  }

  @Synchronized
  fun terminateCurrent() {
    current?.terminate()
  }
}
