// Stand-in for the host platform's HTML editor tabs. Headless, opening one records its title and
// HTML (and prints the title), as the tab the user would see.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

object HTMLEditorProvider {
  class OpenedEditor(val project: Project, val title: String, val html: String)

  /** The HTML tabs opened so far. */
  val opened: MutableList<OpenedEditor> = CopyOnWriteArrayList()

  @JvmStatic
  fun openEditor(project: Project, title: String, html: String) {
    opened.add(OpenedEditor(project, title, html))
    println("HTML tab: $title")
  }
}
