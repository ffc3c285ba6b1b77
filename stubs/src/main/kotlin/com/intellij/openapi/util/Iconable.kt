// Stand-in for the host platform's flags of the icons asked of a file or element.
package com.intellij.openapi.util

interface Iconable {
  companion object {
    /** The icon shows whether the file may be written. */
    const val ICON_FLAG_READ_STATUS = 0x0002
  }
}
