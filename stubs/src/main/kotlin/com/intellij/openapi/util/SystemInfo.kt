// Stand-in for the host platform's facts about the operating system this process runs on.
package com.intellij.openapi.util

import com.intellij.util.system.OS

object SystemInfoRt {
  @JvmField val isWindows: Boolean = OS.CURRENT == OS.Windows
  @JvmField val isMac: Boolean = OS.CURRENT == OS.macOS
  @JvmField val isUnix: Boolean = !isWindows
}

object SystemInfo {
  @JvmField val isWindows: Boolean = SystemInfoRt.isWindows
  @JvmField val isLinux: Boolean = OS.CURRENT == OS.Linux
  @JvmField val isUnix: Boolean = SystemInfoRt.isUnix
  @JvmField val isMac: Boolean = SystemInfoRt.isMac
}
