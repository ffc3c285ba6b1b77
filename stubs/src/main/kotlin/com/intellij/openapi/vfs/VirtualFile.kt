// Stand-in for the host platform's virtual files.
package com.intellij.openapi.vfs

abstract class VirtualFile {
  abstract val path: String
}
