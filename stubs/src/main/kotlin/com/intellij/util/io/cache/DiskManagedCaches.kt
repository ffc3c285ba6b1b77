// Stand-in for the host platform's default managed caches: a cache is a folder under the base
// path, an entry a file named after the key's bytes that holds the value's bytes.
package com.intellij.util.io.cache

import com.intellij.openapi.project.Project
import com.intellij.util.io.DataExternalizer
import com.intellij.util.io.KeyDescriptor
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.HexFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

internal object DiskManagedCaches : ManagedCacheFactory {
  override fun <K, V> createCache(
    project: Project, basePath: Path, cacheName: String, keySerializer: KeyDescriptor<K>, valueSerializer: DataExternalizer<V>,
    serDeVersion: Int, coroutineScope: CoroutineScope,
  ): ManagedCache<K, V> = DiskCache(basePath.resolve("$cacheName.v$serDeVersion"), keySerializer, valueSerializer)

  private class DiskCache<K, V>(private val folder: Path, private val keys: DataExternalizer<K>, private val values: DataExternalizer<V>) :
    ManagedCache<K, V> {
    private val hex = HexFormat.of()

    private fun <T> bytes(value: T, externalizer: DataExternalizer<T>): ByteArray =
      ByteArrayOutputStream().also { externalizer.save(DataOutputStream(it), value) }.toByteArray()

    private fun <T> read(bytes: ByteArray, externalizer: DataExternalizer<T>): T = externalizer.read(DataInputStream(bytes.inputStream()))

    private fun entry(key: K): Path = folder.resolve(hex.formatHex(bytes(key, keys)))

    override suspend fun put(key: K, value: V) {
      Files.createDirectories(folder)
      Files.write(entry(key), bytes(value, values))
    }

    override suspend fun get(key: K): V? = entry(key).takeIf(Files::isRegularFile)?.let { read(Files.readAllBytes(it), values) }

    override suspend fun remove(key: K) {
      Files.deleteIfExists(entry(key))
    }

    override suspend fun entries(): Flow<Pair<K, V>> {
      if (!Files.isDirectory(folder)) return emptyList<Pair<K, V>>().asFlow()
      val files = Files.list(folder).use { it.toList() }
      return files.map { read(hex.parseHex(it.fileName.toString()), keys) to read(Files.readAllBytes(it), values) }.asFlow()
    }
  }
}
