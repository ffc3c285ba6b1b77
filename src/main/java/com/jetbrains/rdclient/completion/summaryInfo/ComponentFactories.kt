/*
 * Builds read-only Swing panes that serve as multi-line labels and creates console views tied to a
 * lifetime. htmlMultiLineLabelPane starts from multiLineLabelPane and then installs an HTML kit,
 * so links open in a browser and text uses the label font. getConsoleView adds the project's
 * stack-trace filters and passes the console to initConsole, which disposes it when the lifetime
 * ends.
 */
package com.jetbrains.rdclient.completion.summaryInfo

import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.project.Project
import com.intellij.ui.BrowserHyperlinkListener
import com.intellij.unscramble.AnalyzeStacktraceUtil
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JTextPane
import javax.swing.text.html.HTMLEditorKit
import org.jetbrains.annotations.Nls

internal class ComponentFactories {
  companion object {
    fun htmlMultiLineLabelPane(@Nls text: String = ""): JTextPane {
      val pane = multiLineLabelPane(text)
      pane.contentType = "text/html"
      pane.addHyperlinkListener(BrowserHyperlinkListener.INSTANCE)
      pane.putClientProperty("JEditorPane.honorDisplayProperties", true)

      val kit = HTMLEditorKit()
      val styleSheet = kit.styleSheet
      // The family comes from the label font that multiLineLabelPane set, so HTML text matches
      // plain labels.
      styleSheet.addRule("body { font-family: ${pane.font.family}; }")
      styleSheet.addRule("p { margin: 4 0 4 0; }")

      pane.editorKit = kit
      // Installing the kit (as setting the content type did) gives the pane a new, empty document, so
      // the text is set again.
      pane.text = text

      return pane
    }

    fun multiLineLabelPane(@Nls text: String = ""): JTextPane {
      val pane = JTextPane()
      pane.isEditable = false
      // A null background lets the pane show its parent's background.
      pane.background = null
      pane.border = JBUI.Borders.empty()
      pane.font = JBUI.Fonts.label()
      pane.text = text
      pane.minimumSize = null
      return pane
    }

    fun getConsoleView(project: Project, lifetime: Lifetime): ConsoleViewImpl {
      val console = TextConsoleBuilderFactory.getInstance()
        .createBuilder(project)
        .filters(AnalyzeStacktraceUtil.EP_NAME.getExtensions(project))
        .console as ConsoleViewImpl
      initConsole(console, lifetime)
      return console
    }

    private fun initConsole(it: ConsoleViewImpl, lifetime: Lifetime) {
      // bracket runs the first block now and the second when the lifetime terminates, which
      // disposes the console at that point.
      lifetime.bracket({
                         it.allowHeavyFilters()
                         it.getComponent()
                       }, {
                         it.dispose()
                       })
    }
  }
}
