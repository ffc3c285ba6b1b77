// Stand-in for the remote-development platform's archive helpers: one zip copied into another.
package com.intellij.remoteDev.util

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.io.Compressor
import java.nio.file.Path
import java.util.zip.ZipFile

/** Copies every entry of the zip under the prefix (empty: at the top); the description names the zip in the log. */
fun Compressor.addAllFromZip(zip: Path, prefix: String, description: String) {
  ZipFile(zip.toFile()).use { source ->
    for (entry in source.entries()) {
      if (entry.isDirectory) continue
      val folder = prefix.replace('\\', '/').trimEnd('/')
      addFile(if (folder.isEmpty()) entry.name else folder + "/" + entry.name, source.getInputStream(entry).use { it.readAllBytes() })
    }
    Logger.getInstance("#com.intellij.remoteDev.util").info("Added ${source.size()} entries of the $description logs from $zip")
  }
}
