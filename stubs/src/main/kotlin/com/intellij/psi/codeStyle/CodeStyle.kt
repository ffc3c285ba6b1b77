// Stand-in for the host platform's code style: the indent options of a file, which providers
// (extension point "com.intellij.fileIndentOptionsProvider") may give per file, and the project's
// settings manager that tells the listeners when a file's code style changed.
package com.intellij.psi.codeStyle

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import org.jdom.Element

class CodeStyleSettings

class CommonCodeStyleSettings {
  class IndentOptions {
    @JvmField var INDENT_SIZE = 4
    @JvmField var CONTINUATION_INDENT_SIZE = 8
    @JvmField var TAB_SIZE = 4
    @JvmField var USE_TAB_CHARACTER = false

    /** Reads the options written as `<option name="INDENT_SIZE" value="2"/>`; others are left as they are. */
    fun readExternal(element: Element) {
      for (option in element.getChildren("option").filterIsInstance<Element>()) {
        val value = option.getAttributeValue("value") ?: continue
        when (option.getAttributeValue("name")) {
          "INDENT_SIZE" -> value.toIntOrNull()?.let { INDENT_SIZE = it }
          "CONTINUATION_INDENT_SIZE" -> value.toIntOrNull()?.let { CONTINUATION_INDENT_SIZE = it }
          "TAB_SIZE" -> value.toIntOrNull()?.let { TAB_SIZE = it }
          "USE_TAB_CHARACTER" -> USE_TAB_CHARACTER = value.toBoolean()
        }
      }
    }
  }
}

abstract class FileIndentOptionsProvider {
  /** The file's own indent options; null when the provider has none for it. */
  abstract fun getIndentOptions(project: Project, settings: CodeStyleSettings, file: VirtualFile): CommonCodeStyleSettings.IndentOptions?
}

/** Listener of a project's code style changes. */
fun interface CodeStyleSettingsListener {
  fun codeStyleSettingsChanged(event: CodeStyleSettingsChangeEvent)

  companion object {
    @JvmField
    val TOPIC = Topic(CodeStyleSettingsListener::class.java)
  }
}

class CodeStyleSettingsChangeEvent(val project: Project, val virtualFile: VirtualFile?)

class CodeStyleSettingsManager(private val project: Project) {
  /** Tells the project's listeners that the code style of the file changed. */
  fun fireCodeStyleSettingsChanged(file: VirtualFile) {
    project.messageBus.syncPublisher(CodeStyleSettingsListener.TOPIC).codeStyleSettingsChanged(CodeStyleSettingsChangeEvent(project, file))
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): CodeStyleSettingsManager = project.service()
  }
}
