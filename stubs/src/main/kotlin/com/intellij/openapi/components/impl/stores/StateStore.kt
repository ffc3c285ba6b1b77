// Stand-in for the host platform's settings store: the application's settings are files under the
// settings folder ("options/editor.xml"...), read, written and deleted through its stream provider.
package com.intellij.openapi.components.impl.stores

import com.intellij.configurationStore.ComponentStoreImpl
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.PathManager
import java.io.InputStream
import java.nio.file.Files

interface StreamProvider {
  /** Gives the file's content to the consumer (null: there is no such file); answers whether it was there. */
  fun read(fileSpec: String, consumer: (InputStream?) -> Unit): Boolean
  fun write(fileSpec: String, content: ByteArray)
  fun delete(fileSpec: String): Boolean
}

interface StateStorageManager {
  val streamProvider: StreamProvider
}

interface IComponentStore {
  val storageManager: StateStorageManager
}

private object ApplicationStore : ComponentStoreImpl() {
  override val storageManager = object : StateStorageManager {
    override val streamProvider = object : StreamProvider {
      private fun path(fileSpec: String) = PathManager.getOriginalConfigDir().resolve(fileSpec)

      override fun read(fileSpec: String, consumer: (InputStream?) -> Unit): Boolean {
        val file = path(fileSpec)
        if (!Files.isRegularFile(file)) {
          consumer(null)
          return false
        }
        Files.newInputStream(file).use(consumer)
        return true
      }

      override fun write(fileSpec: String, content: ByteArray) {
        Files.createDirectories(path(fileSpec).parent)
        Files.write(path(fileSpec), content)
      }

      override fun delete(fileSpec: String): Boolean = Files.deleteIfExists(path(fileSpec))
    }
  }
}

/** The application's settings store. */
val Application.stateStore: IComponentStore get() = ApplicationStore
