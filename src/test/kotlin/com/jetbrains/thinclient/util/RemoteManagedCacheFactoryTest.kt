/*
 * Tests the managed cache factory registered for "com.intellij.managedCacheFactory", whose caches
 * keep entries on the backend as well as locally. The first test shows a cache on another base
 * directory reading through to the backend and then filling its own copy later. The second shows
 * the registry keys that make the local side a bounded in-memory store. Each test cancels the
 * instance's coroutine scope before stopping the client.
 */
package com.jetbrains.thinclient.util

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.io.DataExternalizer
import com.intellij.util.io.KeyDescriptor
import com.intellij.util.io.cache.ManagedCache
import com.intellij.util.io.cache.ManagedCacheFactory
import com.jetbrains.thinclient.TestClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.DataInput
import java.io.DataOutput
import java.nio.file.Files
import java.nio.file.Path

class RemoteManagedCacheFactoryTest {
  /**
   * Keys are written as four-byte ints, and values as modified UTF-8 through DataOutput.writeUTF.
   */
  private object Ints : KeyDescriptor<Int> {
    override fun save(out: DataOutput, value: Int) = out.writeInt(value)
    override fun read(input: DataInput): Int = input.readInt()
  }

  private object Strings : DataExternalizer<String> {
    override fun save(out: DataOutput, value: String) = out.writeUTF(value)
    override fun read(input: DataInput): String = input.readUTF()
  }

  private val factory get() = ExtensionPointName<ManagedCacheFactory>("com.intellij.managedCacheFactory").extensionList.single()
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  private fun cache(project: Project, base: Path, version: Int = 1): ManagedCache<Int, String> =
    factory.createCache(project, base, "markup", Ints, Strings, version, scope)

  /**
   * Polls every 20 ms until the block gives a non-null value; withTimeout fails the test with a
   * TimeoutCancellationException after 10 seconds.
   */
  private suspend fun <T : Any> eventually(value: suspend () -> T?): T = withTimeout(10_000) {
    var result = value()
    while (result == null) {
      delay(20)
      result = value()
    }
    result
  }

  @Test
  fun `a cache keeps its entries on the backend too, and a new local cache gets them from there`() {
    val client = TestClient()
    val project = client.project()
    runBlocking {
      val cache = cache(project, Files.createTempDirectory("caches"))
      cache.put(1, "one")
      cache.put(2, "two")
      // The removal reaches the backend too, so the fresh cache below finds no entry 2.
      cache.remove(2)
      assertEquals("one", cache.get(1))

      // A frontend with an empty local cache (another base path) reads the backend's entries,
      // and copies them into its local cache.
      val fresh = cache(project, Files.createTempDirectory("caches"))
      assertEquals("one", fresh.get(1))
      assertNull(fresh.get(2))
      // The copy into the fresh local cache happens later, so the entries are polled until they
      // are non-empty rather than read once.
      assertEquals(listOf(1 to "one"), eventually { fresh.entries().toList().takeIf { it.isNotEmpty() } })

      // Another version of the cache starts empty on the backend.
      assertNull(cache(project, Files.createTempDirectory("caches"), version = 2).get(1))
    }
    scope.cancel()
    client.stop()
  }

  @Test
  fun `with the registry key on, the local side is in memory and keeps only the most recently used entries`() {
    val client = TestClient()
    val project = client.project()
    Registry.get("cache.markup.in.memory.enabled").setValue("true")
    Registry.get("cache.markup.in.memory.size").setValue("2")
    val base = Files.createTempDirectory("caches")
    runBlocking {
      val cache = cache(project, base)
      cache.put(1, "one")
      cache.put(2, "two")
      cache.get(1)
      // With a size of 2, reading entry 1 makes entry 2 the least recently used, so putting entry
      // 3 evicts entry 2 locally.
      cache.put(3, "three")
      // Entry 2 was the least recently used: the local side dropped it, the backend still has it.
      assertEquals(setOf(1, 3), cache.entries().toList().map { it.first }.toSet())
      assertEquals("two", cache.get(2))
    }
    // An in-memory local side writes nothing under the base directory.
    assertTrue(Files.list(base).use { it.toList() }.isEmpty())
    scope.cancel()
    client.stop()
  }
}
