// Stand-in for the host platform's archive writer: entries (bytes, files, whole folders) go into a
// zip file.
package com.intellij.util.io

import java.io.Closeable
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

abstract class Compressor : Closeable {
  abstract fun addFile(entryName: String, content: ByteArray)

  fun addFile(entryName: String, file: Path) = addFile(entryName, Files.readAllBytes(file))

  /** The folder's files, under the entry name. */
  fun addDirectory(entryName: String, directory: Path) {
    Files.walk(directory).use { paths ->
      paths.filter { Files.isRegularFile(it) }.forEach { addFile(entryName + "/" + directory.relativize(it).toString().replace('\\', '/'), it) }
    }
  }

  class Zip(file: Path) : Compressor() {
    private val output = ZipOutputStream(Files.newOutputStream(file))

    override fun addFile(entryName: String, content: ByteArray) {
      output.putNextEntry(ZipEntry(entryName))
      output.write(content)
      output.closeEntry()
    }

    override fun close() = output.close()
  }
}
