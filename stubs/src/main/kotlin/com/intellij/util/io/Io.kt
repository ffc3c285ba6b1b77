// Stand-in for the host platform's file and future helpers.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await as awaitFuture

suspend fun <T> CompletableFuture<T>.await(): T = awaitFuture()

/** Writes the text, creating the parent folders first. */
fun Path.write(data: String): Path {
  parent?.let { Files.createDirectories(it) }
  return Files.writeString(this, data)
}

/** The dispatcher for work that blocks its thread. */
val blockingDispatcher: kotlinx.coroutines.CoroutineDispatcher get() = kotlinx.coroutines.Dispatchers.IO
