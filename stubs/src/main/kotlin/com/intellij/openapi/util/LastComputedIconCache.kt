// Stand-in for the host platform's cache of the icon last computed for a file and flags.
package com.intellij.openapi.util

import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon

object LastComputedIconCache {
  private val icons = ConcurrentHashMap<kotlin.Pair<String, Int>, Icon>()

  @JvmStatic
  fun get(file: VirtualFile, flags: Int): Icon? = icons[file.url to flags]

  @JvmStatic
  fun put(file: VirtualFile, icon: Icon?, flags: Int) {
    if (icon == null) icons.remove(file.url to flags) else icons[file.url to flags] = icon
  }
}
