// Stand-in for the host platform's disposable objects and their parent-child tree.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
