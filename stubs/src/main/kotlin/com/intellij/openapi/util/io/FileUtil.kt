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

object FileUtilRt {
  /** The name without its last extension ("a.tar.gz" gives "a.tar"). */
  @JvmStatic
  fun getNameWithoutExtension(name: String): String = name.substringBeforeLast('.')

  /** The last extension, without the dot; empty when there is none. */
  @JvmStatic
  fun getExtension(name: String): String = name.substringAfterLast('.', "")
}
