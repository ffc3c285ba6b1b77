// Stand-in for the host platform's file statuses: how a file stands under version control.
package com.intellij.openapi.vcs

class FileStatus(val id: String, val color: java.awt.Color? = null) {
  override fun toString() = id

  companion object {
    @JvmField val NOT_CHANGED = FileStatus("NOT_CHANGED")
    @JvmField val MODIFIED = FileStatus("MODIFIED", java.awt.Color(0x297BDE))
  }
}
