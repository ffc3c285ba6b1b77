// Stand-in for the host platform's local file system: the files of this machine's disk, one
// VirtualFile per path, read from and written to the disk.
package com.intellij.openapi.vfs

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class LocalFileSystem private constructor() : VirtualFileSystem() {
  private val files = ConcurrentHashMap<Path, LocalFile>()

  override fun getProtocol(): String = PROTOCOL

  override fun findFileByPath(path: String): VirtualFile? = findFileByNioFile(Path.of(path))

  fun findFileByNioFile(path: Path): VirtualFile? {
    val normalized = path.toAbsolutePath().normalize()
    if (!Files.exists(normalized)) return null
    return files.computeIfAbsent(normalized) { LocalFile(it) }
  }

  /**
   * Does nothing in this stub, since each lookup checks the disk itself; the platform's refresh
   * brings its cached view of the disk up to date.
   */
  override fun refresh(asynchronous: Boolean) {}

  override fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

  override fun getNioPath(file: VirtualFile): Path? = (file as? LocalFile)?.nioPath

  private inner class LocalFile(val nioPath: Path) : VirtualFile() {
    override fun getName(): String = nioPath.fileName?.toString() ?: nioPath.toString()
    override fun getPath(): String = nioPath.toString().replace(File.separatorChar, '/')
    override fun getFileSystem(): VirtualFileSystem = this@LocalFileSystem
    override fun getParent(): VirtualFile? = nioPath.parent?.let(::findFileByNioFile)
    override fun getChildren(): Array<VirtualFile> =
      if (isDirectory()) Files.list(nioPath).use { stream -> stream.sorted().toList().mapNotNull(::findFileByNioFile).toTypedArray() } else emptyArray()
    override fun isWritable(): Boolean = Files.isWritable(nioPath)
    override fun isDirectory(): Boolean = Files.isDirectory(nioPath)
    override fun isValid(): Boolean = Files.exists(nioPath)
    override fun getLength(): Long = Files.size(nioPath)
    override fun getTimeStamp(): Long = Files.getLastModifiedTime(nioPath).toMillis()
    override fun contentsToByteArray(): ByteArray = Files.readAllBytes(nioPath)
    override fun getInputStream(): InputStream = Files.newInputStream(nioPath)
    /**
     * The stamps are ignored in this stub, so the disk's own modification time stands; the
     * platform applies the stamps it is given.
     */
    override fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream = Files.newOutputStream(nioPath)
    override fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?) {
      postRunnable?.run()
    }

    override fun createChildData(requestor: Any?, name: String): VirtualFile =
      findFileByNioFile(Files.createFile(nioPath.resolve(name))) ?: throw java.io.IOException("Cannot create $name in $nioPath")
  }

  companion object {
    const val PROTOCOL = "file"
    private val instance = LocalFileSystem()

    @JvmStatic
    fun getInstance(): LocalFileSystem = instance
  }
}

object VfsUtil {
  /** The file of the local disk; null when it does not exist. */
  @JvmStatic
  fun findFileByIoFile(file: File, refreshIfNeeded: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(file.toPath())

  @JvmStatic
  fun findFile(file: Path, refreshIfNeeded: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(file)

  @JvmStatic
  fun getUserHomeDir(): VirtualFile? = LocalFileSystem.getInstance().findFileByPath(System.getProperty("user.home"))
}

/** The file's path on the local disk; null for a file of another file system. */
fun VirtualFile.toNioPathOrNull(): Path? = getFileSystem().getNioPath(this)
