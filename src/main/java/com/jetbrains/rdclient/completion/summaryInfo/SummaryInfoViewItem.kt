package com.jetbrains.rdclient.completion.summaryInfo

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.LookupSummaryInfoText
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * An entry of the summary popup: its title, and under it, while expanded, its text in a console that
 * makes links of stack traces.
 */
class SummaryInfoViewItem(entry: LookupSummaryInfoText, project: Project, lifetime: Lifetime) {
  private val text = ComponentFactories.getConsoleView(project, lifetime)

  val component = JPanel(BorderLayout())

  init {
    // The text is printed once, up front, and only shown or hidden later.
    text.print(entry.text, ConsoleViewContentType.NORMAL_OUTPUT)
    // Hidden until the entry is expanded, so a collapsed entry shows its title alone.
    text.isVisible = false
    component.add(ComponentFactories.htmlMultiLineLabelPane(entry.title), BorderLayout.NORTH)
    component.add(text, BorderLayout.CENTER)
  }

  fun setExpanded(expanded: Boolean) {
    text.isVisible = expanded
  }
}
