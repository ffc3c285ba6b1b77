// Stand-in for the host platform's path helpers.
package com.intellij.util

object PathUtil {
  @JvmStatic
  fun toSystemIndependentName(path: String): String = path.replace('\\', '/')

  /** The last part of the path: "a/b/c.txt" gives "c.txt". */
  @JvmStatic
  fun getFileName(path: String): String = toSystemIndependentName(path).trimEnd('/').substringAfterLast('/')
}
