// Stand-in for the host platform's connection manager, to which a join link is handed.
package com.intellij.remoteDev.ui

import java.net.URI

interface ConnectionManager {
  fun getProductName(): String
  fun connect(userName: String, uri: URI, onDone: () -> Unit)
  val canClose: Boolean
  fun close()
}
