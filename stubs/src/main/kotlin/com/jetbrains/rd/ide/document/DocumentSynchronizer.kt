// Stand-in for the protocol platform's document synchronization: a synchronizer binds a frontend
// document to its shared model; local changes go to the patch engine with the document's version
// before and after them, and changes from the backend are applied to the document without being
// sent back. Versions count the changes and hash them, the same way on both sides.
package com.jetbrains.rd.ide.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdDocumentModificationKind
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdResetDocumentChange
import com.jetbrains.rd.ide.model.UndoParametersDocumentExtension
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.platform.util.IDocumentRangeShifter
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CompletableDeferred
import java.util.IdentityHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/** The version of a document that no change has touched. */
val initialDocVersion: RdDocumentVersion = RdDocumentVersion(0, 0)

/** The version after a change from [version]: one more change, and the change folded into the hash. */
fun nextVersion(version: RdDocumentVersion, offset: Int, moveOffset: Int, oldText: String, newText: String, oldDocumentLength: Int): RdDocumentVersion =
  RdDocumentVersion(version.value + 1, listOf(version.hash, offset, moveOffset, oldText, newText, oldDocumentLength).hashCode())

/** The version after setting the whole text. */
fun nextVersion(version: RdDocumentVersion, text: String): RdDocumentVersion =
  RdDocumentVersion(version.value + 1, listOf(version.hash, text).hashCode())

/**
 * Moves an offset over the changes, in order. An insertion at the offset moves it when [forward];
 * an offset inside a removed range goes to the range's start (or past its new text when [forward])
 * when [deletingLeans], else it cannot be moved and the answer is -1.
 */
fun shiftOnePoint(changes: List<RdDocumentChange>, offset: Int, forward: Boolean, deletingLeans: Boolean): Int {
  var point = offset
  for (change in changes) {
    val start = change.offset
    val oldEnd = start + change.oldText.length
    point = when {
      point < start -> point
      point == start && change.oldText.isEmpty() -> if (forward) point + change.newText.length else point
      point == start -> point
      point >= oldEnd -> point + change.newText.length - change.oldText.length
      deletingLeans -> if (forward) start + change.newText.length else start
      else -> return -1
    }
  }
  return point
}

fun RdDocumentId.toDebugString(): String = when (this) {
  is RdDocumentIdWithFileId -> "Document(file=$fileId)"
  is RdFileDocumentId -> "Document($protocol://$filePath)"
  else -> toString()
}

fun RdDocumentId.createLogCategory(): String = toDebugString()

val RdDocumentModel.undoExtension: UndoParametersDocumentExtension?
  get() = extensions.filterIsInstance<UndoParametersDocumentExtension>().firstOrNull()

interface DocumentSynchronizer {
  /** Lasts as long as the document is bound to its model. */
  val documentLifetime: Lifetime
  val document: Document
  val documentId: RdDocumentId
  val modelDocument: RdDocumentModel
  val version: AbstractDocumentVersion

  /** Moves offsets into the document's earlier versions to its current text. */
  fun createRangeShifter(): IDocumentRangeShifter

  /** True while a change from the backend is being applied to the document. */
  val isReceivingChange: Boolean get() = false
}

/** The changes a document went through since its base version (the first, or the last whole-text reset). */
private class ChangeHistory {
  private val changes = ArrayList<RdDocumentChange>()
  private var base: RdDocumentVersion = initialDocVersion

  @Synchronized
  fun add(change: RdDocumentChangeBase) {
    if (change is RdDocumentChange) return changes.plusAssign(change)
    changes.clear()
    base = change.newVersion
  }

  /** The changes made after the version; null when the history does not know the version. */
  @Synchronized
  fun since(version: RdDocumentVersion): List<RdDocumentChange>? {
    if (version == base) return changes.toList()
    val index = changes.indexOfFirst { it.newVersion == version }
    return if (index < 0) null else changes.subList(index + 1, changes.size).toList()
  }

  /** Makes the latest version the base, when the document log lets it go. */
  @Synchronized
  fun shrink() {
    val last = changes.lastOrNull() ?: return
    if (!DocumentLog.canShrink(last.newVersion)) return
    changes.clear()
    base = last.newVersion
  }
}

private fun shifter(history: ChangeHistory) = object : IDocumentRangeShifter {
  override fun shiftOnePoint(version: AbstractDocumentVersion, offset: Int, forward: Boolean): Int {
    val changes = history.since(version as RdDocumentVersion) ?: return -1
    return shiftOnePoint(changes, offset, forward, deletingLeans = true)
  }

  override fun shiftRange(version: AbstractDocumentVersion, range: TextRange, verifiable: Boolean, greedyToLeft: Boolean, greedyToRight: Boolean): TextRange? {
    val changes = history.since(version as RdDocumentVersion) ?: return null
    var start = range.startOffset
    var end = range.endOffset
    for (change in changes) {
      val changeEnd = change.offset + change.oldText.length
      if (verifiable && change.offset < end && changeEnd > start) return null
      start = shiftOnePoint(listOf(change), start, forward = !greedyToLeft, deletingLeans = true)
      end = shiftOnePoint(listOf(change), end, forward = greedyToRight, deletingLeans = true)
      if (start > end) return null
    }
    return TextRange(start, end)
  }

  override fun shrinkHistory() = history.shrink()
}

/** Keeps a document's version; changes move it on. */
class DocumentVersionHolderImpl(initial: RdDocumentVersion, val documentId: RdDocumentId) {
  @Volatile
  var version: RdDocumentVersion = initial
    private set

  fun reset(version: RdDocumentVersion) {
    this.version = version
  }
}

/** Told of each document change that a synchronizer of the session records or receives. */
fun interface DocumentSynchronizerListenerOld {
  fun change(change: RdDocumentChange)
}

class DocumentSynchronizerListenersOld {
  private val listeners = CopyOnWriteArrayList<DocumentSynchronizerListenerOld>()

  fun addListener(listener: DocumentSynchronizerListenerOld) {
    listeners.add(listener)
  }

  fun removeListener(listener: DocumentSynchronizerListenerOld) {
    listeners.remove(listener)
  }

  fun fire(change: RdDocumentChange) = listeners.forEach { it.change(change) }

  companion object {
    /** One per client session, created on first use. */
    fun getInstance(session: ClientAppSession): DocumentSynchronizerListenersOld =
      synchronized(perSession) { perSession.getOrPut(session) { DocumentSynchronizerListenersOld() } }

    private val perSession = IdentityHashMap<ClientAppSession, DocumentSynchronizerListenersOld>()
  }
}

/** A synchronizer of a document whose changes travel in patches. */
open class PatchEngineDocumentSynchronizer(
  lifetime: Lifetime,
  ideaDocument: Document,
  documentModel: RdDocumentModel,
  override val documentId: RdDocumentId,
  private val versionHolder: DocumentVersionHolderImpl,
  private val patchEngine: PatchEngine,
  isSeveredMode: Boolean,
  allowRunningReadActionsForPatchCalculation: Boolean,
) : DocumentSynchronizer {
  override val documentLifetime: Lifetime = lifetime
  override val document: Document = ideaDocument
  override val modelDocument: RdDocumentModel = documentModel
  override val version: RdDocumentVersion get() = versionHolder.version
  val uniqueId: String? get() = modelDocument.uniqueId.ifEmpty { null }

  private var receiving = false
  override val isReceivingChange: Boolean get() = receiving
  private val initialChange = CompletableDeferred<Unit>()
  private val history = ChangeHistory()
  private val listeners get() = DocumentSynchronizerListenersOld.getInstance(patchEngine.session)

  init {
    val disposable = Disposer.newDisposable("PatchEngineDocumentSynchronizer($documentId)")
    documentLifetime.onTermination { Disposer.dispose(disposable) }
    document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        if (!receiving) recordLocalChange(event)
      }
    }, disposable)
  }

  private fun recordLocalChange(event: DocumentEvent) {
    val oldVersion = version
    val oldText = event.oldFragment.toString()
    val newText = event.newFragment.toString()
    val oldLength = document.textLength - newText.length + oldText.length
    val newVersion = nextVersion(oldVersion, event.offset, event.offset, oldText, newText, oldLength)
    val change = RdDocumentChange(event.offset, event.offset, newText, oldText, RdDocumentModificationKind.Typing, oldLength, null, false,
                                  documentId, newVersion, oldVersion, uniqueId)
    versionHolder.reset(newVersion)
    history.add(change)
    listeners.fire(change)
    patchEngine.recordChange(change, RdPatchDocumentVersion(oldVersion, documentId, uniqueId), RdPatchDocumentVersion(newVersion, documentId, uniqueId))
  }

  /**
   * Applies a change from the backend to the document; it is not sent back. A redone change is the
   * frontend's own change again, so it is recorded like a local one.
   */
  fun receiveDocumentChange(change: RdDocumentChangeBase, isRedo: Boolean) {
    receiving = !isRedo
    try {
      when (change) {
        is RdDocumentChange -> document.replaceString(change.offset, change.offset + change.oldText.length, change.newText)
        is RdResetDocumentChange -> document.setText(change.text)
      }
    }
    finally {
      receiving = false
    }
    if (!isRedo) history.add(change)
    if (change is RdDocumentChange && !isRedo) listeners.fire(change)
    initialChange.complete(Unit)
  }

  /** A change seen without touching the text: the session's listeners hear of it. */
  fun updateDocumentLog(change: RdDocumentChangeBase, isWrite: Boolean) {
    if (change is RdDocumentChange) listeners.fire(change)
  }

  fun updateLastKnownVersion(version: AbstractDocumentVersion) = versionHolder.reset(version as RdDocumentVersion)

  fun resetVersion(version: AbstractDocumentVersion) = versionHolder.reset(version as RdDocumentVersion)

  override fun createRangeShifter(): IDocumentRangeShifter = shifter(history)

  /** Returns once the first change from the backend has been applied. */
  suspend fun waitForInitialDocumentChange() = initialChange.await()

  override fun toString() = "PatchEngineDocumentSynchronizer(${documentId.toDebugString()}, version=$version)"
}

/** A synchronizer that binds the document to its model but sends and receives nothing. */
class FakeDocumentSynchronizer(
  override val documentLifetime: Lifetime,
  session: ClientAppSession,
  override val document: Document,
  override val modelDocument: RdDocumentModel,
  override val documentId: RdDocumentId,
  private val versionHolder: DocumentVersionHolderImpl,
) : DocumentSynchronizer {
  override val version: RdDocumentVersion get() = versionHolder.version

  /** It takes in no changes, so only offsets into its current version stay where they are. */
  override fun createRangeShifter(): IDocumentRangeShifter = shifter(ChangeHistory())
}

/** Creates the ids of documents that the frontend binds. */
interface ProtocolDocumentHost {
  /** A document without a file of the backend gets an id of its own. */
  fun createId(document: Document): RdDocumentId = RdFileDocumentId(FRONTEND_PROTOCOL, "document-" + frontendDocuments.incrementAndGet())

  companion object {
    const val FRONTEND_PROTOCOL = "frontend"
    private val frontendDocuments = AtomicLong()
  }
}

/** The unique ids that the session's shared document models carry, per document. */
@Service
class DocumentUniqueIdSessionRegistry {
  private val ids = IdentityHashMap<Document, String>()

  fun hasUniqueId(document: Document): Boolean = synchronized(ids) { ids.containsKey(document) }

  fun registerUniqueId(document: Document, uniqueId: String) = synchronized(ids) {
    ids[document] = uniqueId
  }

  fun unregisterUniqueId(document: Document) = synchronized(ids) {
    ids.remove(document)
  }

  companion object {
    fun getInstance(session: ClientAppSession): DocumentUniqueIdSessionRegistry = (session as ClientSession).service()
  }
}
