/*
 * Represents a file whose metadata comes from a backend over the protocol, with a startup
 * FileEntry giving name, path and URL until the backend properties arrive. updateProperties
 * installs new properties; when the name, writable flag or validity changes it does so on the
 * dispatch thread inside a write action, framed by VFS change events. Getters read the cached
 * properties first, then the startup entry, and otherwise spin-wait up to TIMEOUT ms for
 * properties. The modification stamp lives in savedStamp; it is seeded from the cached document or
 * the backend, then reconciled with pending saved versions that are matched against the document
 * synchronizer's version. Rename and save only log a warning.
 */
package com.jetbrains.thinclient.fs

import com.intellij.ide.actions.SplitAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.runAndLogException
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.impl.EditorHistoryManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.ContentPreloadable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileWithAssignedFileType
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.platform.fileEditor.FileEntry
import com.intellij.platform.split.document.DocumentVersionStamp
import com.intellij.util.PathUtil
import com.intellij.util.application
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.RdFileProperties
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.vfs.IProtocolVirtualFile
import com.jetbrains.rd.lang.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdclient.document.getDocumentSynchronizer
import com.jetbrains.thinclient.getFrontendAppSessionOrNull

import java.io.OutputStream
import java.time.Duration
import java.util.Collections

import org.jetbrains.annotations.ApiStatus

/**
 * A flat file: it has no parent, no children and is never a directory, and it is identified by
 * fileId.
 */
class ThinClientVirtualFile(
  private val vfs: ThinClientVirtualFileSystem,
  override val fileId: RdFileId,
  fileProperties: RdFileProperties? = null,
) : VirtualFile(),
    IProtocolVirtualFile,
    ContentPreloadable,
    EditorHistoryManager.IncludeInEditorHistoryFile,
    VirtualFileWithAssignedFileType
{
  // Stays null until the backend delivers properties; readers that need it block in
  // tryGetProperties.
  @Volatile private var fileProperties: RdFileProperties? = fileProperties
  @Volatile private var savedStamp: Long = 0 // 0 means "unknown".
  @Volatile private var savedVersion: DocumentVersionStamp? = null // The server version at the moment of save.
  @Volatile private var savedWhileUnbound: Boolean = false // savedStamp was seeded while no synchronizer was bound: prefer document.modificationStamp once the binding appears.
  // Guards the compare-and-apply of properties in updateProperties, so that the change events are
  // computed against the same old properties that get replaced.
  private val updatePropertiesLock = Object()
  // True until the first internalUpdateProperties call, even if that call ignores the properties;
  // until then isValid reports true and the spin-wait keeps polling.
  @Volatile private var initialIsValid = true
  @Volatile
  private var startupFileEntry: FileEntry? = null
  // Its binary flag follows the backend file type, so it is shared state that
  // internalUpdateProperties mutates.
  private val defaultFileType = ThinClientFileType()

  companion object {
    private val LOG = logger<ThinClientVirtualFile>()
    // Milliseconds.
    private const val TIMEOUT: Long = 3000
  }

  internal fun setStartupFileEntry(fileEntry: FileEntry?) {
    startupFileEntry = fileEntry
  }

  private fun getName(entry: FileEntry) = PathUtil.getFileName(getPath(entry))

  private fun getPath(entry: FileEntry) = VirtualFileManager.extractPath(entry.url)

  // Polls until properties appear, the file is no longer in its initial state, or the timeout
  // passes. The first 100 iterations yield, then each one sleeps timeSpinWaiting/100 ms; for
  // example, iteration 250 sleeps 2 ms.
  private fun tryGetProperties(timeout: Long = TIMEOUT): RdFileProperties? {
    val lt = Lifetime.Eternal
    val duration = Duration.ofMillis(timeout)
    var timeSpinWaiting = 0L
    val startTime = System.nanoTime()
    while (this.fileProperties == null && initialIsValid && lt.isAlive && (System.nanoTime() - startTime) <= duration.toNanos()) {
      if (timeSpinWaiting++ < 100) {
        Thread.yield()
      }
      else {
        Thread.sleep(timeSpinWaiting / 100)
      }
    }
    val properties = this.fileProperties
    if (properties == null) {
      // Invalidation is expected, so it is only a warning; a plain timeout is logged as an error.
      if (!initialIsValid) {
        LOG.warn("Failed to get a file properties, file $fileId is no longer valid")
      } else {
        LOG.error("Failed to get a file properties within $timeout ms for $fileId")
      }
    }
    return properties
  }

  private fun internalUpdateProperties(properties: RdFileProperties?) {
    val oldProperties = this.fileProperties
    val startupProperties = startupFileEntry

    if (LOG.isTraceEnabled) {
      LOG.trace("Rewriting existing properties for file $fileId with $properties, old properties: $oldProperties")
    }
    // Accepts null, or properties when there is no startup entry, or a path equal to the startup
    // entry's path; a mismatched path is dropped so it cannot replace the startup identity.
    if (properties == null || startupProperties == null || properties.path == getPath(startupProperties)) {
      this.fileProperties = properties
      // Sets the split flag to true or removes it, because null clears the user data.
      putUserData(SplitAction.FORBID_TAB_SPLIT, if (properties?.isSplitForbidden == true) true else null)
      properties?.let {
        // Seed savedStamp.
        initSavedStamp(it.modificationStamp)
        // We don't need startup stamp after its frontend counterpart become available.
        if (savedStamp != 0L) startupFileEntry = null
      }
    } else {
      LOG.warn("Properties update is ignore due to path mismatch: " +
               "expected - ${getPath(startupProperties)}, actual - ${properties.path}")
    }

    // Reads the field again, so after an ignored update the binary flag comes from the previous
    // properties.
    this.fileProperties?.fileType?.let {
      defaultFileType.setBinary(it.isBinary)
    }
    // From now on isValid follows the backend properties instead of defaulting to true.
    initialIsValid = false
  }

  // Fast path: it applies the update in place under the lock when there are no events, the
  // properties are non-null and validity is unchanged. Otherwise it releases the lock, hops to the
  // dispatch thread and re-collects events, because the state may have changed in between.
  internal fun updateProperties(properties: RdFileProperties?) {
    synchronized(updatePropertiesLock) {
      @Suppress("MoveVariableDeclarationIntoWhen")
      val events = collectPropertyChangeEvents(properties)
      when {
        // While initialIsValid is true, isValid() is true, so a first update carrying
        // isValid=false always takes the slow path.
        events.isEmpty() && properties != null && isValid() == properties.isValid -> {
          internalUpdateProperties(properties)
          return
        }
      }
    }
    if (LOG.isTraceEnabled) {
      LOG.trace("Waiting for the dispatch thread to update properties for $fileId, new properties: $properties")
    }
    UIUtil.invokeAndWaitIfNeeded(Runnable {
      synchronized(updatePropertiesLock) {
        @Suppress("MoveVariableDeclarationIntoWhen")
        val events = collectPropertyChangeEvents(properties)
        when {
          events.isEmpty() && properties != null && isValid() == properties.isValid -> {
            internalUpdateProperties(properties)
          }
          else -> {
            if (LOG.isTraceEnabled) {
              LOG.trace("Waiting for the write lock to update properties for $fileId, new properties: $properties")
            }
            // Listeners get before(events) and then after(events) around the actual swap, all
            // inside one write action; the list may be empty when only validity or nullness
            // changes.
            val busPublisher = application.messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES)
            application.runWriteAction(Runnable {
              busPublisher.before(events)
              internalUpdateProperties(properties)
              busPublisher.after(events)
            })
          }
        }
      }
    })
  }

  // Compares only the name and the writable flag; for example, old name "a" and new name "b" yield
  // one PROP_NAME event. If either side is null, the result is empty.
  private fun collectPropertyChangeEvents(properties: RdFileProperties?): List<VFilePropertyChangeEvent> {
    val oldProperties: RdFileProperties? = this.fileProperties
    when {
      oldProperties != null && properties != null -> {
        val events = mutableListOf<VFilePropertyChangeEvent>()
        if (oldProperties.name != properties.name) {
          if (LOG.isDebugEnabled) {
            LOG.debug("Updating file info, url: '$url', old name: '${oldProperties.name}', new name: '${properties.name}'")
          }
          events.add(VFilePropertyChangeEvent(null, this, VirtualFile.PROP_NAME, oldProperties.name, properties.name))
        }
        if (oldProperties.isWritable != properties.isWritable) {
          if (LOG.isDebugEnabled) {
            LOG.debug("Updating file info, url: '$url', old is writable: '${oldProperties.isWritable}', new is writable: '${properties.isWritable}'")
          }
          events.add(VFilePropertyChangeEvent(null, this, VirtualFile.PROP_WRITABLE, oldProperties.isWritable, properties.isWritable))
        }
        return Collections.unmodifiableList(events)
      }
      else -> return emptyList()
    }
  }

  // Returns an empty string and logs an error if neither the backend nor the startup entry can
  // provide a name in time.
  override fun getName(): String {
    return getProperties({ it.name }, { getName(it) }) ?: run {
      LOG.error("Failed to get a file name for $fileId")
      ""
    }
  }

  override fun getParent() = null

  override fun getChildren(): Array<VirtualFile> = emptyArray()

  override fun getFileSystem() = vfs

  override fun getPath(): String {
    return getProperties({ it.path }, { getPath(it) }) ?: run {
      LOG.error("Failed to get a file path for $fileId")
      ""
    }
  }

  override val backendProtocol: String?
    get() = getProperties({ it.protocol }, { it.protocol }).also {
      if (it == null) {
        LOG.error("Failed to get a file protocol for $fileId")
      }
    }

  // Priority order is backend properties, then the startup entry, then a blocking wait for backend
  // properties; each volatile is read once so that the checks and the use agree.
  private fun <T> getProperties(fromBackend: (RdFileProperties) -> T, fromStartup: (FileEntry) -> T): T? {
    val currentFileProperties = this.fileProperties // to avoid volatile reads
    val startupProperties = this.startupFileEntry
    return when {
      currentFileProperties != null -> fromBackend(currentFileProperties)
      startupProperties != null -> fromStartup(startupProperties)
      else -> tryGetProperties()?.let(fromBackend)
    }
  }

  override fun getUrl() = VirtualFileManager.constructUrl(vfs.getProtocol(), path)

  // Falls back to defaultFileType when the model has no type or the type cannot be converted.
  override fun getAssignedFileType(): FileType {
    this.fileProperties?.let { properties ->
      val fileType = properties.fileType
      if (fileType != null) {
        val fileTypeFromModel = fromModel(fileType)
        if (fileTypeFromModel != null) return fileTypeFromModel
      }
    }
    return defaultFileType
  }

  // The FORBID_TEXT_GET flag yields empty content; otherwise it returns the cached content array
  // as is, or as a last resort performs a blocking read through the vfs stream, logging a warning
  // with a stack trace.
  override fun contentsToByteArray(): ByteArray {
    if (IProtocolVirtualFile.FORBID_TEXT_GET.get(this) == true) return ByteArray(0)
    this.fileProperties?.let { properties ->
      properties.content?.let { content -> // Is it safe to return the reference to readonly array?
        return content
      }
    }
    // This may slowdown things.
    // Caching contents for the inner vfs wrappers might be a solution.
    LOG.warn("sync call to protocol", Throwable()) // TODO: exclude from reporting?
    return inputStream.readAllBytes()
  }

  override suspend fun preloadContent(forceUpdate: Boolean) {
    if (IProtocolVirtualFile.FORBID_TEXT_GET.get(this) == true) return

    // Skips the request when content is already cached unless forced; failures are logged, not
    // thrown.
    if (forceUpdate || fileProperties?.content == null) {
      LOG.runAndLogException {
        vfs.requestFileContentAsync(fileId, forceUpdate, false)
      }
    }
  }

  // Unlike preloadContent, it always requests, with forceUpdate set and the third argument true.
  suspend fun forceSyncVfsContent() {
    if (IProtocolVirtualFile.FORBID_TEXT_GET.get(this) == true) return

    LOG.runAndLogException {
      vfs.requestFileContentAsync(fileId, true, true)
    }
  }

  // Ignores the startup entry and may block up to TIMEOUT; it returns 0 when properties are
  // unavailable.
  override fun getLength(): Long {
    if (IProtocolVirtualFile.FORBID_TEXT_GET.get(this) == true) return 0
    tryGetProperties()?.let { return it.length }
    val result = 0L
    LOG.warn("Failed to get a length for $fileId, returning $result")
    return result
  }

  override fun isWritable(): Boolean {
    // Before backend properties arrive, a startup-opened file is reported writable; with no
    // information at all it reports false.
    return getProperties({ it.isWritable }, {
      LOG.info("isWritable is not available on startup for $fileId (${it.url}), returning true")
      true
    }) ?: false.also {
      LOG.warn("Failed to get a writable flag for $fileId, returning $it")
    }
  }

  override fun isDirectory(): Boolean = false

  override fun isValid(): Boolean = if (initialIsValid) true else fileProperties?.isValid ?: false

  fun syncSavedStamp(modificationStamp: Long) {
    savedStamp = modificationStamp
  }

  fun syncSavedVersion(version: DocumentVersionStamp) {
    savedVersion = version
  }

  fun markSavedWhileUnbound() {
    savedWhileUnbound = true
  }

  // The order matters: apply a matching pending save first, then adopt the document stamp if it
  // was seeded while unbound and a synchronizer is now bound, then seed lazily. It can still
  // return 0 when nothing could seed it.
  override fun getModificationStamp(): Long {
    tryApplySavedVersionFromDocument()
    // savedStamp was seeded while no document synchronizer was bound;
    // as soon as the binding shows up, the document is the source of truth.
    if (savedWhileUnbound) {
      FileDocumentManager.getInstance().getCachedDocument(this)?.let { document ->
        val feSession = getFrontendAppSessionOrNull()
        if (feSession != null && document.getDocumentSynchronizer(feSession) != null) {
          savedStamp = document.modificationStamp
          savedWhileUnbound = false
        }
      }
    }
    // Lazy initialization
    if (savedStamp == 0L) {
      initSavedStamp(fileProperties?.modificationStamp)
    }
    return savedStamp
  }

  // Applies the pending saved version once the bound document has reached exactly that version.
  private fun tryApplySavedVersionFromDocument() {
    val pending = savedVersion ?: return
    val feSession = getFrontendAppSessionOrNull() ?: return
    val document = FileDocumentManager.getInstance().getCachedDocument(this) ?: return
    val synchronizer = document.getDocumentSynchronizer(feSession) as? PatchEngineDocumentSynchronizer ?: return
    val documentVersion = synchronizer.version
    // A non-matching version may already be past the save, in which case the pending version is
    // discarded.
    if (!pending.matches(documentVersion)) {
      dropSavedVersionIfSavePassed(documentVersion)
      return
    }
    syncSavedStamp(document.modificationStamp)
    savedVersion = null
  }

  /* Applies the pending saved version only when the patch event carries exactly the version
   * the backend saved. */
  fun tryApplySavedVersionFromPatchEvent(version: RdDocumentVersion): Boolean {
    val pending = savedVersion ?: return false
    if (!pending.matches(version)) return false
    val document = FileDocumentManager.getInstance().getCachedDocument(this) ?: return false
    syncSavedStamp(document.modificationStamp)
    savedVersion = null
    return true
  }

  // It never overwrites a non-zero stamp. With a cached document, it takes the document stamp only
  // if the document is saved or was opened at startup; an unsaved non-startup document leaves the
  // stamp at 0. Without a document, it uses the backend stamp unless a startup entry is still
  // pending.
  private fun initSavedStamp(backendStamp: Long?) {
    if (savedStamp != 0L) return
    val docManager = FileDocumentManager.getInstance()
    val document = docManager.getCachedDocument(this)
    if (document != null) {
      // Take the document stamp if the document is saved or the file was opened at startup.
      if (!docManager.isDocumentUnsaved(document) || startupFileEntry != null) {
        savedStamp = document.modificationStamp
        // Defer to document.modificationStamp once a synchronizer is bound.
        savedWhileUnbound = true
        if (startupFileEntry != null) startupFileEntry = null
      }
    }
    else if (backendStamp != null && startupFileEntry == null) {
      savedStamp = backendStamp
      // Seeded from the (possibly lagging) RD property — same defer logic applies.
      savedWhileUnbound = true
    }
  }

  /* Drops the pending saved version once the document version is past it:
   * a higher value, or the same value with a different hash. */
  fun dropSavedVersionIfSavePassed(version: RdDocumentVersion) {
    // Example: for pending value 5 with hash h, version 6 drops it, version 5 with another hash
    // drops it, and version 4 keeps it.
    val pending = savedVersion ?: return
    if (version.value > pending.value || (version.value == pending.value && version.hash != pending.hash)) {
      savedVersion = null
    }
  }

  private fun DocumentVersionStamp.matches(version: RdDocumentVersion): Boolean =
    value == version.value && hash == version.hash

  // There is no timestamp and refresh does nothing; freshness comes only from backend property
  // updates.
  override fun getTimeStamp(): Long = 0

  override fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?) {}

  // Rename and save are rejected only by a logged warning, whereas getOutputStream throws.
  override fun rename(requestor: Any, newName: String) = invalidOperation("rename")

  override fun getInputStream() = vfs.getInputStream(fileId)

  override fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream = throw UnsupportedOperationException()

  override fun setBinaryContent(content: ByteArray, newModificationStamp: Long, newTimeStamp: Long) = invalidOperation("save")

  override fun setBinaryContent(content: ByteArray, newModificationStamp: Long, newTimeStamp: Long, requestor: Any?) = invalidOperation("save")

  private fun invalidOperation(action: String) {
    LOG.warn("Attempt to $action protocol file '$path'")
  }

  override fun toString() = "RdProtocolFile: $presentableUrl"

  @ApiStatus.Internal
  fun isContentAvailable(): Boolean {
    return this.fileProperties?.content != null
  }
}
