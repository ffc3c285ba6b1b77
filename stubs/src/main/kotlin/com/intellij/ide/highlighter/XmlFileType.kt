// Stand-in for the host platform's XML file type.
package com.intellij.ide.highlighter

import com.intellij.openapi.fileTypes.FileType
import javax.swing.Icon

class XmlFileType private constructor() : FileType {
  override fun getName() = "XML"
  override fun getDescription() = "XML"
  override fun getDefaultExtension() = "xml"
  /**
   * No icon here, unlike the platform's.
   */
  override fun getIcon(): Icon? = null
  override fun isBinary() = false

  companion object {
    @JvmField
    val INSTANCE = XmlFileType()
  }
}
