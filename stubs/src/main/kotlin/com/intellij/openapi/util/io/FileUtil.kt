// Stand-in for the host platform's file path helpers.
package com.intellij.openapi.util.io

object FileUtil {
  /** Whether the path is the ancestor path or lies under it (separators '/' or '\'). */
  @JvmStatic
  fun startsWith(path: String, ancestor: String): Boolean {
    val normalizedPath = path.replace('\\', '/')
    val normalizedAncestor = ancestor.replace('\\', '/').trimEnd('/')
    return normalizedPath == normalizedAncestor || normalizedPath.startsWith("$normalizedAncestor/")
  }
}
