// Stand-in for the protocol platform's patch engine: it gathers the changes made while a session is
// open (documents, carets, commands...) into one patch. A session's changes that nobody takes are sent
// as a patch when the outermost session closes, unless the session is speculative.
package com.jetbrains.rd.ide.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchItemId
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.ide.model.RdPatchWithMetadata
import com.jetbrains.rd.ide.model.RdRetryTimestamp

/** The changes of one open session. */
class ChangeScope internal constructor() {
  internal val changes = ArrayList<RdPatchItem>()
  internal val expected = LinkedHashMap<RdPatchItemId, RdPatchItemVersion>()
  internal val updated = LinkedHashMap<RdPatchItemId, RdPatchItemVersion>()

  /** Adds a change; the versions are those of the changed item before and after it. */
  fun pushChange(item: RdPatchItem, expectedVersion: RdPatchItemVersion? = null, updatedVersion: RdPatchItemVersion? = null) {
    changes.add(item)
    if (expectedVersion != null) expected.putIfAbsent(expectedVersion.id, expectedVersion)
    if (updatedVersion != null) updated[updatedVersion.id] = updatedVersion
  }

  /** Runs a step whose changes belong to this scope. */
  fun <T> change(action: () -> T): T = action()

  internal fun takeFrom(other: ChangeScope) {
    changes.addAll(other.changes)
    other.expected.values.forEach { expected.putIfAbsent(it.id, it) }
    updated.putAll(other.updated)
    other.clear()
  }

  internal fun clear() {
    changes.clear()
    expected.clear()
    updated.clear()
  }

  internal fun isEmpty() = changes.isEmpty() && updated.isEmpty()
}

class AccumulatingSession internal constructor(val description: String, val speculative: Boolean, val reason: ChangeReason) {
  val changeScope = ChangeScope()

  /** The patch of the changes gathered so far; they then belong to the caller and are not sent. */
  fun buildPatchAndClear(): RdPatch {
    val patch = RdPatch(changeScope.changes.toList(), emptyList(), changeScope.expected.values.toList(), changeScope.updated.values.toList())
    changeScope.clear()
    return patch
  }
}

class AccumulatingSessionToken internal constructor(private val engine: RdPatchEngine, val session: AccumulatingSession) : AutoCloseable {
  fun finish() = engine.close(session)

  override fun close() = finish()
}

interface PatchEngine {
  /** The client session whose changes this engine gathers. */
  val session: ClientAppSession

  val hasActivePatch: Boolean

  fun softAssertThereIsNoActivePatch(message: String)

  fun openAccumulatingSession(speculative: Boolean, description: String, reason: ChangeReason = ChangeReason.UNKNOWN): AccumulatingSessionToken

  /** A session whose changes go to the enclosing session or are sent; saving is not handled in it here. */
  fun openAccumulatingSession(handleSave: Boolean, description: String): AccumulatingSessionToken =
    openAccumulatingSession(false, description, ChangeReason.UNKNOWN)

  fun closeCurrentSession(description: String)

  /** A change made outside any session (a document edited by hand): it goes into the open session, else it is sent alone. */
  fun recordChange(change: RdPatchItem, expectedVersion: RdPatchItemVersion? = null, updatedVersion: RdPatchItemVersion? = null)
}

interface PatchEngineHost {
  val engine: PatchEngine
}

/** The engine of one client session; a patch to send goes to [sendPatch]. */
/** Told when a change scope of a client's session starts and ends. */
interface ChangeAccSessionListener {
  fun changeScopePrologue(originator: ClientSession, changeScope: ChangeScope)
  fun changeScopeEpilogue(originator: ClientSession, changeScope: ChangeScope)
}

class RdPatchEngine(override val session: ClientAppSession, private val sendPatch: (RdPatchWithMetadata) -> Unit) : PatchEngine {
  private val sessions = ArrayDeque<AccumulatingSession>()

  override val hasActivePatch: Boolean get() = sessions.isNotEmpty()

  override fun softAssertThereIsNoActivePatch(message: String) {
    if (hasActivePatch) logger.error("$message; open: ${sessions.last().description}")
  }

  override fun openAccumulatingSession(speculative: Boolean, description: String, reason: ChangeReason): AccumulatingSessionToken {
    val session = AccumulatingSession(description, speculative, reason)
    sessions.addLast(session)
    return AccumulatingSessionToken(this, session)
  }

  override fun closeCurrentSession(description: String) {
    val session = sessions.lastOrNull() ?: return logger.error("No session to close: $description")
    close(session)
  }

  override fun recordChange(change: RdPatchItem, expectedVersion: RdPatchItemVersion?, updatedVersion: RdPatchItemVersion?) {
    sessions.lastOrNull()?.let { return it.changeScope.pushChange(change, expectedVersion, updatedVersion) }
    openAccumulatingSession(false, "Change of ${change.javaClass.simpleName}").use {
      it.session.changeScope.pushChange(change, expectedVersion, updatedVersion)
    }
  }

  /** Closes the session and those opened after it; what they leave goes to the enclosing session, or is sent. */
  internal fun close(session: AccumulatingSession) {
    if (session !in sessions) return
    while (true) {
      val closing = sessions.removeLast()
      val parent = sessions.lastOrNull()
      if (parent != null) {
        if (!closing.speculative) parent.changeScope.takeFrom(closing.changeScope)
      }
      else if (!closing.speculative && !closing.changeScope.isEmpty()) {
        sendPatch(RdPatchWithMetadata(closing.buildPatchAndClear(), closing.reason))
      }
      if (closing === session) return
    }
  }

  companion object {
    private val logger = Logger.getInstance(RdPatchEngine::class.java)
  }
}

enum class SpeculativelyEqualsResult { Equals, Equivalent, Different }

fun SpeculativelyEqualsResult.isEqualOrEquivalent(): Boolean = this != SpeculativelyEqualsResult.Different

/**
 * Whether the backend's patch is what the frontend already did: the same changes with the same
 * resulting versions are equal; the same changes with other versions are equivalent, when allowed.
 * No backend patch means the backend did nothing more.
 */
fun speculativelyEquals(speculatedPatch: RdPatch?, backendPatch: RdPatch?, allowEquivalentChanges: Boolean): SpeculativelyEqualsResult {
  if (backendPatch == null) return SpeculativelyEqualsResult.Equals
  val speculated = speculatedPatch ?: RdPatch(emptyList(), emptyList(), emptyList(), emptyList())
  return when {
    speculated.changes != backendPatch.changes -> SpeculativelyEqualsResult.Different
    speculated.updatedItemVersions.toSet() == backendPatch.updatedItemVersions.toSet() -> SpeculativelyEqualsResult.Equals
    allowEquivalentChanges -> SpeculativelyEqualsResult.Equivalent
    else -> SpeculativelyEqualsResult.Different
  }
}

/** A retry timestamp; a new generation starts after the frontend dropped its queue. */
data class PatchEngineRetryTimestampWithGeneration(val timestamp: Long, val generation: Long) : Comparable<PatchEngineRetryTimestampWithGeneration> {
  override fun compareTo(other: PatchEngineRetryTimestampWithGeneration): Int =
    compareValuesBy(this, other, { it.generation }, { it.timestamp })

  fun incrementGeneration() = PatchEngineRetryTimestampWithGeneration(0, generation + 1)

  fun toModel() = RdRetryTimestamp(timestamp, generation)
}

fun RdRetryTimestamp.fromModel() = PatchEngineRetryTimestampWithGeneration(timestamp, generation)
