/*
 * Keeps an application-wide cache of ThinClientVirtualFile objects keyed by RdFileId and keeps
 * their properties in step with the backend through the protocol's VfsModel. SessionListener calls
 * bindModel when an app session starts; it subscribes to backend updates and resets the cache and
 * sync tracker when the session ends. Lookups by id or path check the cache first and otherwise
 * send a findFile request. syncFile is the common path that creates the file if needed, asks the
 * backend to start syncing it and applies new properties. ProtocolBaseInputStream fetches a file's
 * content once and blocks readers until it arrives.
 */
package com.jetbrains.thinclient.fs

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.fileEditor.FileEntry
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.util.containers.CollectionFactory
import com.jetbrains.codeWithMe.model.RdFileProperties
import com.jetbrains.codeWithMe.model.RdFindFileParams
import com.jetbrains.codeWithMe.model.VfsModel
import com.jetbrains.codeWithMe.model.vfsModel
import com.jetbrains.rd.framework.protocolOrThrow
import com.jetbrains.rd.framework.impl.startAndAdviseSuccess
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdFileIdOld
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.platform.util.toPromise
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.rdclient.protocol.IPermittedModalities
import com.jetbrains.thinclient.getFrontendAppSessionOrNull
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.swing.SwingUtilities
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

@Service(Service.Level.APP)
class ThinClientVirtualFileManager {
  /**
   * Soft values let the garbage collector drop files nobody else references; the listener only
   * logs evictions, and the field is a var so session termination can swap in a fresh map.
   */
  private var cachedFiles: ConcurrentMap<RdFileId, ThinClientVirtualFile> = CollectionFactory.createConcurrentSoftValueMap { _, _, value ->
    LOG.trace { "Cached file is evicted from map, fileId: $value" }
  }

  /**
   * startSyncing is sent to the backend only when this tracker's markSyncStarted returns true, and
   * refresh asks it which ids to stop syncing.
   */
  private val syncedFilesTracker = ThinClientSyncedFilesTracker()

  private fun bindModel(session: ClientAppSession) {
    val sessionLifetime = session.lifetime
    val vfsModel = session.protocol.vfsModel
    val scheduler =
      vfsModel.protocolOrThrow.scheduler.asRdDispatcher.backgroundScheduler
    // Each pushed snapshot goes through syncFile on a background scheduler, so an update for an
    // uncached id creates the file as well as updating it.
    vfsModel.updates.adviseOn(sessionLifetime, scheduler) { snapshot ->
      syncFile(snapshot.id, snapshot.properties)
    }
    // Clearing the tracker and replacing the map drops every file and sync mark from the ended
    // session; the new map has no eviction listener.
    sessionLifetime.onTermination {
      syncedFilesTracker.clear()
      cachedFiles = CollectionFactory.createConcurrentSoftValueMap()
      LOG.trace { "Eviction listener is removed from cachedFiles map on lifetime termination" }
    }
  }

  /**
   * Throws IllegalStateException when there is no frontend app session, so every request path
   * below fails the same way without a connection.
   */
  val vfsModel: VfsModel
    get() = checkNotNull(getFrontendAppSessionOrNull()?.protocol?.vfsModel) { "model is not initialized" }

  /**
   * An RdFileDocumentId is turned into an RdFileIdOld from its protocol and path; any other kind
   * of document id yields null.
   */
  fun getVirtualFile(documentId: RdDocumentId): ThinClientVirtualFile? {
    return when (documentId) {
      is RdDocumentIdWithFileId -> getVirtualFile(documentId.fileId)
      is RdFileDocumentId -> getVirtualFile(RdFileIdOld(documentId.protocol, documentId.filePath))
      else -> null
    }
  }

  /**
   * Blocks the caller for up to Timeout (3000 ms) and logs a warning with a stack trace on every
   * call.
   */
  fun findFileByPathSync(path: String): ThinClientVirtualFile? {
    LOG.warn("Sync find by path call for $path", Throwable())
    if (FrontendProcessInfo.isController() && Registry.`is`("editor.rd.reopen.editors.on.frontend")) {
      // lets the protocol be pumped under the current modality while the call below blocks
      SwingUtilities.invokeLater {
        with(IPermittedModalities.getInstance()) {
          allowPumpProtocolUnderCurrentModality()
        }
      }
    }
    // Passing only the path makes the private findFileAsync search the cache by path before asking
    // the backend.
    return findFileAsync(fileId = null, path = path, requestContent = false).blockingGet(Timeout.toInt())
  }

  /**
   * Returns the cached [ThinClientVirtualFile] for [fileId] or creates one, requesting its properties asynchronously when no [fileEntry] is given.
   */
  fun getVirtualFile(fileId: RdFileId, fileEntry: FileEntry? = null): ThinClientVirtualFile {
    return findFileWithAsyncParameters(fileId, fileEntry)
  }

  /**
   * The callback runs only when a new file is put into the cache, so an already cached file
   * triggers no request; with a fileEntry no request is sent, and the success handler only reacts
   * to a null snapshot by clearing the file's properties.
   */
  private fun findFileWithAsyncParameters(fileId: RdFileId, fileEntry: FileEntry?): ThinClientVirtualFile {
    return getOrCreateFile(fileId) {
      LOG.trace { "Request parameters update for $fileId" }
      it.setStartupFileEntry(fileEntry)
      if (fileEntry == null) {
        vfsModel.findFile.startAndAdviseSuccess(RdFindFileParams(fileId, null, false)) { snapshot ->
          if (snapshot == null) {
            LOG.warn("couldn't find virtual file for $fileId (${fileEntry?.url})")
            cachedFiles[fileId]?.updateProperties(null)
          }
        }
      }
    }
  }

  /**
   * Does nothing for an id that is not cached.
   */
  fun invalidateFile(fileId: RdFileId) {
    cachedFiles[fileId]?.updateProperties(null)
  }

  /**
   * Skips the request when the cached file already has content and no update is forced; otherwise
   * it asks for content and, optionally, a backend VFS refresh.
   */
  internal suspend fun requestFileContentAsync(fileId: RdFileId, forceUpdate: Boolean, forceVfsRefresh: Boolean) {
    val existingVf = cachedFiles[fileId]
    if (existingVf != null && existingVf.isContentAvailable() && !forceUpdate) {
      return
    }
    val fileSnapshot = vfsModel.findFile.startSuspending(RdFindFileParams(fileId, null, true, forceVfsRefresh))
    if (fileSnapshot != null) {
      syncFile(fileId, fileSnapshot.properties)
    }
    else {
      LOG.warn("Couldn't find virtual file for $fileId")
      cachedFiles[fileId]?.updateProperties(null)
    }
  }

  /**
   * Syncing is started before the properties are applied, and the file is created if missing, so
   * this also serves ids first seen in updates.
   */
  private fun syncFile(fileId: RdFileId, properties: RdFileProperties): ThinClientVirtualFile {
    val file = getOrCreateFile(fileId)
    startSyncingIfNeeded(fileId)
    LOG.trace { "Updating file $fileId properties to $properties" }
    file.updateProperties(properties)
    return file
  }

  private fun startSyncingIfNeeded(fileId: RdFileId) {
    if (syncedFilesTracker.markSyncStarted(fileId)) {
      vfsModel.startSyncing.fire(fileId)
    }
  }

  /**
   * Kotlin's ConcurrentMap.getOrPut may run its default block even when another thread inserts the
   * key first, in which case the created file and its onFileCreated work are discarded.
   */
  private fun getOrCreateFile(
    fileId: RdFileId,
    onFileCreated: (ThinClientVirtualFile) -> Unit = {},
  ) = cachedFiles.getOrPut(fileId) {
    LOG.trace { "Creating a virtual file for $fileId with default (null) properties" }
    val file = ThinClientVirtualFile(ThinClientVirtualFileSystem.getInstance(), fileId, null)
    onFileCreated(file)
    file
  }

  /**
   * Looks up a file asynchronously
   *
   * @param fileId - File ID
   * @param requestContent - Request file content explicitly
   * @return promise of the found file
   */
  fun findFileAsync(fileId: RdFileId, requestContent: Boolean): Promise<ThinClientVirtualFile> {
    return findFileAsync(fileId = fileId, path = null, requestContent = requestContent)
  }

  /**
   * The path lookup is a linear scan over valid cached files; a miss suspends on a backend request
   * and a null snapshot yields null.
   */
  suspend fun findFileAsync(path: String, requestContent: Boolean): ThinClientVirtualFile? {
    val existingFile = cachedFiles.values.filter { it.isValid }.firstOrNull { it.path == path }
    if (existingFile != null) {
      return existingFile
    }

    val request = RdFindFileParams(null, path, requestContent)
    val snapshot = vfsModel.findFile.startSuspending(request)
    if (snapshot == null) {
      LOG.warn("Couldn't asynchronously find virtual file for $request")
      return null
    }

    return syncFile(snapshot.id, snapshot.properties)
  }

  /**
   * At least one of fileId and path is required; a cached id match wins, then a valid cached file
   * with the same path, and only then is a request sent.
   */
  private fun findFileAsync(fileId: RdFileId? = null, path: String? = null, requestContent: Boolean): Promise<ThinClientVirtualFile> {
    require(fileId != null || path != null)
    if (fileId != null) {
      cachedFiles[fileId]?.let { return Promises.resolvedPromise(it) }
    }
    if (path != null) {
      cachedFiles.values.filter { it.isValid }.firstOrNull { it.path == path }
        ?.let { return Promises.resolvedPromise(it) }
    }
    LOG.trace { "Await new parameters for $fileId" }

    val request = RdFindFileParams(fileId, path, requestContent)
    return vfsModel.findFile.start(request).toPromise().then {
      if (it == null) {
        LOG.warn("couldn't asynchronously find virtual file for $request")
        // Only an id lookup has a cached entry to clear; a path lookup just resolves to null.
        fileId?.let { fileId -> cachedFiles[fileId]?.updateProperties(null) }
        return@then null
      }

      // The requested id is kept as the cache key when given; a path lookup uses the id from the
      // returned snapshot.
      val actualId = fileId ?: it.id
      syncFile(actualId, it.properties)
    }
  }

  /**
   * Sends stopSyncing only when the tracker reports stale ids for the current cache keys, so files
   * evicted from the soft map can stop being synced.
   */
  fun refresh() {
    val currentFileIds = cachedFiles.keys.toSet()
    val filesToStopSyncing = syncedFilesTracker.collectStaleSyncedFiles(currentFileIds)
    if (filesToStopSyncing.isNotEmpty()) {
      vfsModel.stopSyncing.fire(filesToStopSyncing)
    }
  }

  /**
   * Uses [VfsModel.getContent] to get a file content from the server.
   */
  fun getInputStream(fileId: RdFileId): InputStream = ProtocolBaseInputStream(vfsModel, fileId)

  /**
   * The content request starts in the constructor; the result arrives on the background scheduler
   * and releases the latch once, whether it holds bytes or an error.
   */
  class ProtocolBaseInputStream(vfsModel: VfsModel, fileId: RdFileId) : InputStream() {
    private val lifetimeDefinition = LifetimeDefinition()
    private val latch = CountDownLatch(1)
    private val scheduler = vfsModel.protocolOrThrow.scheduler.asRdDispatcher.backgroundScheduler

    @Volatile
    private var inputStream: ByteArrayInputStream? = null

    @Volatile
    private var error: Throwable? = null

    @Volatile
    private var isClosed = false

    init {
      // the subscription is cleaned up by the [lifetimeDefinition]
      vfsModel.getContent.start(lifetimeDefinition, fileId, scheduler).result.adviseOnce(lifetimeDefinition) { content ->
        if (isClosed) return@adviseOnce

        try {
          content.unwrap().let {
            // A failed unwrap or a non-ByteArray payload is stored in error instead of a stream.
            inputStream = ByteArrayInputStream(it as ByteArray)
          }
        }
        catch (e: Throwable) {
          error = e
        }
        finally {
          latch.countDown()
        }
      }
    }

    // For example, a latch wait of 1200 ms logs a warning because it reaches the 1000 ms
    // threshold.
    private fun <T> logLatency(block: () -> T): T {
      val beforeBlock = System.currentTimeMillis()
      return block().also {
        val beforeSend = System.currentTimeMillis() - beforeBlock
        if (beforeSend >= LatencyLogThreshold) {
          LOG.warn("Slow sync call for ProtocolVirtualFile input stream: $beforeSend ms")
        }
      }
    }

    private fun getInputStream(): InputStream {
      // The content is delivered on this scheduler, so waiting for it from that scheduler could
      // never finish.
      if (scheduler.isActive) {
        throw IllegalStateException("Illegal thread: ${Thread.currentThread()}. Access to the InputStream from this thread can cause a deadlock")
      }
      // Every read waits here, but after the latch is released the wait returns at once; after
      // 3000 ms without a result a TimeoutException is thrown.
      if (!logLatency { latch.await(Timeout, TimeUnit.MILLISECONDS) }) throw TimeoutException("Failed to get InputStream in $Timeout ms")
      // With no stream, the stored error, if any, becomes the cause of the IOException.
      return inputStream
             ?: if (error != null) throw IOException("Failed to read from ProtocolBaseInputStream", error)
             else throw IOException("Failed to read from ProtocolBaseInputStream")
    }

    override fun read(): Int = getInputStream().read()

    override fun read(b: ByteArray, off: Int, len: Int): Int = getInputStream().read(b, off, len)

    override fun skip(n: Long): Long = getInputStream().skip(n)

    override fun available(): Int = getInputStream().available()

    // Repeated calls are no-ops; terminating the lifetime ends the content subscription.
    override fun close() {
      if (isClosed) return
      inputStream?.close()
      lifetimeDefinition.terminate()
      isClosed = true
    }

    companion object {
      private const val LatencyLogThreshold = 1000L
    }
  }


  class SessionListener : ClientSessionListener {
    override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      // Binds the shared manager to each new app session.
      ThinClientVirtualFileManager.getInstance().bindModel(session)
    }
  }


  companion object {
    private val LOG = logger<ThinClientVirtualFileManager>()
    /**
     * Milliseconds; used both for the blocking path lookup and for waiting on stream content.
     */
    private const val Timeout = 3000L

    fun getInstance(): ThinClientVirtualFileManager = service()
  }
}
