// Stand-in for the host platform's access tokens: something held until it is finished.
package com.intellij.openapi.application

abstract class AccessToken : AutoCloseable {
  abstract fun finish()

  override fun close() = finish()
}
