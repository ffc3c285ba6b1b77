package com.jetbrains.thinclient.lang

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.panel
import javax.swing.Action
import javax.swing.JComponent

class RdLanguageSplitGenerateTableAction : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = true
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.getData(CommonDataKeys.PROJECT) ?: return
    val fileChooserDescriptor = FileChooserDescriptorFactory.singleFile()
      .withTitle("Choose CSV File")
      .withDescription("Choose an exported CSV file from Local Editor UX table")
      .withExtensionFilter("CSV files", "csv")
    val fileChooser = FileChooserFactory.getInstance().createFileChooser(fileChooserDescriptor, project, null)
    val toSelect = fileChooser.choose(project).firstOrNull() ?: return
    // Files with no local path, such as entries inside an archive, end the action silently.
    val nioFile = toSelect.toNioPath() ?: return
    val csvTable = readCsv(nioFile)
    val exportedLines = exportCsvToKotlin(csvTable)
    GeneratedCodeDialog(project, exportedLines).show()
  }

  private class GeneratedCodeDialog(private val project: Project, private val lines: List<String>) : DialogWrapper(project, false) {

    init {
      title = "Generated Table Code"
      // DialogWrapper requires init() after the title is set, or the dialog has no content.
      init()
    }

    override fun createCenterPanel(): JComponent {
      val dialogPanel = panel {
        createCenterPanel(this)
      }
      return JBScrollPane(dialogPanel)
    }

    override fun createActions(): Array<Action> {
      // Only OK is offered, because the dialog just shows generated text.
      return arrayOf(okAction)
    }

    private fun createCenterPanel(panel: Panel) = with(panel) {
      row {
        val editor = RdInternalDialogUtils.buildEditor(project) {
          for (line in lines) {
            append(line).append('\n')
          }

          // Drops the trailing newline added after the last line. With an empty list, lastIndex is
          // -1 and this throws.
          deleteCharAt(lastIndex)
        }
        // The editor is never released through EditorFactory when the dialog closes.
        cell(editor.component)
      }
    }
  }
}
