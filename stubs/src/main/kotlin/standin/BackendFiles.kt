// Stand-in for the backend's remote file system: it serves the files of its folder, from the disk,
// to the frontend's file-system calls (look-ups by id or path, contents, properties, write access
// requests), sends the new properties of the files the frontend syncs when they change, and tells
// the language it gives a file. In console text the frontend sends, it links the names of the
// folder's files (with a line, as "name.ext:12"), and keeps the links the frontend follows. It keeps
// the managed caches the frontend stores on it, and answers the language-split check for its plugins.
// It sends the extra data (serialized payloads) that the backend keeps for a file or for the project.
package standin

import com.intellij.ide.vfs.VirtualFileId
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.platform.managed.cache.CacheId
import com.intellij.platform.managed.cache.RemoteManagedCacheApi
import com.intellij.platform.managed.cache.RemoteManagedCacheBuildParams
import com.intellij.platform.project.ProjectId
import com.intellij.platform.rpc.RemoteApis
import com.intellij.platform.split.lang.FileLanguageUpdate
import com.intellij.platform.split.lang.LanguageSubstitutionRemoteApi
import com.jetbrains.codeWithMe.model.ProjectExtraDataHolder
import com.jetbrains.codeWithMe.model.ProjectExtrasModel
import com.jetbrains.codeWithMe.model.RdFileProperties
import com.jetbrains.codeWithMe.model.VirtualFileExtraDataHolder
import com.jetbrains.codeWithMe.model.VirtualFilesExtrasModel
import com.jetbrains.codeWithMe.model.RdFileSnapshot
import com.jetbrains.codeWithMe.model.RdFileType
import com.jetbrains.codeWithMe.model.RdFindFileParams
import com.jetbrains.codeWithMe.model.userPermissionModel
import com.jetbrains.codeWithMe.model.vfsModel
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.UnsafeBuffer
import com.jetbrains.rd.ide.model.FilterHighlighterModelBase
import com.jetbrains.rd.platform.codeWithMe.lang.RdLanguageSplitHelper
import com.jetbrains.rd.platform.codeWithMe.lang.RdLanguageSplitRpc
import com.jetbrains.rd.ide.model.FilterHyperlinkModel
import com.jetbrains.rd.ide.model.FilterNavigationContext
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.filterProviderModel
import com.jetbrains.rd.ide.model.RdFileIdNew
import com.jetbrains.rd.ide.model.RdFileIdOld
import com.jetbrains.rd.protocol.IdeRootMarshallersProvider
import com.jetbrains.rd.protocol.StableIdentities
import com.jetbrains.rd.util.lifetime.Lifetime
import fleet.openmap.SerializedValue
import fleet.rpc.core.Blob
import fleet.rpc.core.BlobSerializer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asFlow
import java.nio.ByteBuffer
import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class BackendFiles(folder: Path, private val protocol: IProtocol, private val lifetime: Lifetime) {
  val folder: Path = folder.toAbsolutePath().normalize()
  private val model get() = protocol.vfsModel
  private val ids = ConcurrentHashMap<Path, RdFileIdNew>()
  private val paths = ConcurrentHashMap<RdFileId, Path>()
  private val nextId = AtomicInteger()
  private val synced = ConcurrentHashMap.newKeySet<RdFileId>()
  private val creationStamp = Files.readAttributes(this.folder, BasicFileAttributes::class.java).creationTime().toMillis()

  private val languageUpdates = MutableSharedFlow<FileLanguageUpdate>(replay = Int.MAX_VALUE)
  private val caches = ConcurrentHashMap<CacheId, Pair<Int, ConcurrentHashMap<ByteBuffer, ByteArray>>>()

  /** The console hyperlinks the frontend followed, in order. */
  val navigations: MutableList<FilterNavigationContext> = CopyOnWriteArrayList()

  fun start() {
    // A file the frontend looks up is answered, and its properties go out as an update too (the frontend
    // takes the properties of a file it asked for by id from the updates).
    model.findFile.set { params: RdFindFileParams -> find(params)?.also { model.updates.fire(RdFileSnapshot(it.id, properties(pathOf(it.id)!!, withContent = false))) } }
    model.getContent.set { id: RdFileId -> Files.readAllBytes(pathOf(id) ?: throw FileNotFoundException("No file $id")) }
    model.startSyncing.advise(lifetime) { synced.add(it) }
    model.stopSyncing.advise(lifetime) { synced.removeAll(it.toSet()) }
    protocol.userPermissionModel.requestWriting.set { files: List<RdFileId> -> files.forEach(::grantWriting) }
    RemoteApis.register(LanguageSubstitutionRemoteApi::class, object : LanguageSubstitutionRemoteApi {
      override suspend fun getFileLanguageUpdates(projectId: ProjectId): Flow<FileLanguageUpdate> = languageUpdates
    })
    RemoteApis.register(RemoteManagedCacheApi::class, object : RemoteManagedCacheApi {
      override suspend fun createCacheAndProvideEntries(cacheId: CacheId, buildParams: RemoteManagedCacheBuildParams): Flow<Pair<ByteArray, ByteArray>> {
        val (_, entries) = caches.compute(cacheId) { _, cache ->
          cache?.takeIf { it.first == buildParams.serDeVersion } ?: (buildParams.serDeVersion to ConcurrentHashMap())
        }!!
        return entries.map { (key, value) -> key.array() to value }.asFlow()
      }

      override suspend fun put(cacheId: CacheId, key: ByteArray, value: ByteArray?) {
        val entries = caches[cacheId]?.second ?: return
        if (value == null) entries.remove(ByteBuffer.wrap(key)) else entries[ByteBuffer.wrap(key)] = value
      }

      override suspend fun get(cacheId: CacheId, key: ByteArray): ByteArray? = caches[cacheId]?.second?.get(ByteBuffer.wrap(key))
    })
    RemoteApis.register(RdLanguageSplitRpc::class, object : RdLanguageSplitRpc {
      override suspend fun getPluginIdList(): List<String> = PluginManagerCore.plugins.map { it.pluginId.idString }

      override suspend fun getModulesInfo(pluginId: String): RdLanguageSplitHelper.Companion.ModulesInfo {
        val plugin = PluginManagerCore.plugins.firstOrNull { it.pluginId.idString == pluginId } ?: error("No plugin $pluginId")
        return RdLanguageSplitHelper(RdLanguageSplitHelper.Companion.ModuleType.BE).collectModulesInfo(plugin)
      }
    })
  }

  private var solution: Solution? = null

  /** Sends the file's extra data of the extension: the payload is the data in its JSON form. */
  fun sendFileExtraData(path: Path, extensionId: String, payload: String) =
    solution!!.getOrCreateExtension(VirtualFilesExtrasModel::class, ::VirtualFilesExtrasModel).sendExtraData
      .fire(VirtualFileExtraDataHolder(fileId(path), extensionId, payload))

  /** Sends the project's extra data of the extension, in its JSON form. */
  fun sendProjectExtraData(extensionId: String, payload: String) =
    solution!!.getOrCreateExtension(ProjectExtrasModel::class, ::ProjectExtrasModel).sendExtraData.fire(ProjectExtraDataHolder(extensionId, payload))

  /** Serves the solution's console filters (links to the folder's files in the text, and the links followed) and extra data. */
  fun serve(solution: Solution) {
    this.solution = solution
    val filters = solution.filterProviderModel
    filters.applyFilter.set { context -> fileLinks(context.text) }
    filters.navigate.advise(lifetime) { navigations.add(it) }
  }

  private fun fileLinks(text: String): List<FilterHighlighterModelBase> {
    val names = listFiles().map { it.substringAfterLast('/') }.toSet()
    return Regex("""([\w.-]+\.\w+)(:(\d+))?""").findAll(text).filter { it.groupValues[1] in names }.mapIndexed { index, match ->
      val properties = mapOf("file" to match.groupValues[1], "line" to match.groupValues[3])
      FilterHyperlinkModel(true, "HYPERLINK_ATTRIBUTES", index, properties, match.range.first, match.range.last + 1)
    }.toList()
  }

  /** Gives the file the language of the id, and tells the frontend. */
  fun substituteLanguage(path: Path, languageId: String) {
    languageUpdates.tryEmit(FileLanguageUpdate(rpcId(fileId(path)), languageId))
  }

  /** The file's id in the form it goes over RPC: the id written by the protocol's serializers, as a blob. */
  fun rpcId(id: RdFileId): VirtualFileId {
    val context = SerializationCtx(Serializers(IdeRootMarshallersProvider), StableIdentities)
    val buffer = UnsafeBuffer(ByteArray(20))
    context.serializers.writePolymorphic(context, buffer, id)
    return VirtualFileId(SerializedValue.fromDeserializedValue(Blob(buffer.array), BlobSerializer))
  }

  /** The files of the folder, by their paths as the frontend sees them. */
  fun listFiles(): List<String> = Files.walk(folder).use { stream ->
    stream.filter { Files.isRegularFile(it) }.sorted().map(::pathString).toList()
  }

  /** The id under which the frontend knows the file at this path of the folder. */
  fun fileId(path: Path): RdFileId {
    val normalized = path.toAbsolutePath().normalize()
    return ids.computeIfAbsent(normalized) {
      val number = nextId.incrementAndGet()
      RdFileIdNew(number, number, creationStamp).also { id -> paths[id] = it }
    }
  }

  /** The file of the folder that the id names; null for an unknown id or a path outside the folder. */
  fun pathOf(id: RdFileId): Path? = when (id) {
    // Saved editor entries may keep the backend's id without the file system's creation time (-1).
    is RdFileIdNew -> paths[id] ?: paths.entries.firstOrNull { (known, _) ->
      id.managingFsCreationTimestamp == -1L && (known as RdFileIdNew).backendId == id.backendId
    }?.value
    is RdFileIdOld -> inFolder(id.path)
    else -> null
  }

  /** Tells the frontend the file's properties after a change, when it syncs the file. */
  fun changed(path: Path) {
    val id = ids[path.toAbsolutePath().normalize()] ?: return
    if (id in synced) model.updates.fire(RdFileSnapshot(id, properties(path, withContent = false)))
  }

  private fun find(params: RdFindFileParams): RdFileSnapshot? {
    val path = params.fileId?.let(::pathOf) ?: params.path?.let(::inFolder) ?: return null
    if (!Files.isRegularFile(path)) return null
    return RdFileSnapshot(params.fileId ?: fileId(path), properties(path, params.requestContent))
  }

  private fun inFolder(path: String): Path? = runCatching { Path.of(path).toAbsolutePath().normalize() }.getOrNull()?.takeIf { it.startsWith(folder) }

  private fun properties(path: Path, withContent: Boolean): RdFileProperties {
    val exists = Files.isRegularFile(path)
    val name = path.fileName.toString()
    // The file type comes only from the name's extension, upper-cased, or PLAIN_TEXT when there is
    // none, and is never binary in this stub, unlike the IDE, whose file types are matched by its
    // file type registry and include binary ones such as images or class files.
    return RdFileProperties(
      name = name,
      path = pathString(path),
      protocol = "file",
      isWritable = exists && isWritable(path),
      isValid = exists,
      length = if (exists) Files.size(path) else 0,
      modificationStamp = if (exists) Files.getLastModifiedTime(path).toMillis() else 0,
      fileType = RdFileType(name.substringAfterLast('.', "").uppercase().ifEmpty { "PLAIN_TEXT" }, isBinary = false),
      isSplitForbidden = false,
      content = if (withContent && exists) Files.readAllBytes(path) else null,
    )
  }

  /** Whether the file's permissions let its owner write it (the owner may be a user who writes anyway). */
  private fun isWritable(path: Path): Boolean =
    runCatching { java.nio.file.attribute.PosixFilePermission.OWNER_WRITE in Files.getPosixFilePermissions(path) }.getOrElse { Files.isWritable(path) }

  /** Makes the file writable, as the backend's user allows it. */
  private fun grantWriting(id: RdFileId) {
    val path = pathOf(id) ?: return
    path.toFile().setWritable(true)
    changed(path)
  }

  private fun pathString(path: Path) = path.toAbsolutePath().normalize().toString().replace('\\', '/')
}
