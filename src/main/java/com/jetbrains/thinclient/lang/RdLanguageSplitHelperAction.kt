/*
 * Lets a developer pick a frontend plugin from the plugins loaded in this IDE and a backend plugin
 * id fetched over RPC, then shows which content modules and split-table extensions sit on the
 * wrong side. actionPerformed runs the two chooser dialogs in order and stops if either is
 * cancelled or confirmed with no selection. It then launches a coroutine that collects module info
 * and opens InfoDialog on the EDT. Each chooser remembers its last confirmed choice in the
 * project's PropertiesComponent under its own key. InfoDialog lists modules with failing
 * extensions before passing ones and offers a Markdown checklist of the failures only.
 */
package com.jetbrains.thinclient.lang

import com.intellij.icons.AllIcons
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.impl.PsiManagerEx
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.listCellRenderer.textListCellRenderer
import com.jetbrains.rd.platform.codeWithMe.lang.RdLanguageSplitHelper
import com.jetbrains.rd.platform.codeWithMe.lang.RdLanguageSplitHelper.Companion.ExtensionInfo
import com.jetbrains.rd.platform.codeWithMe.lang.RdLanguageSplitHelper.Companion.ModuleInfo
import com.jetbrains.rd.platform.codeWithMe.lang.RdLanguageSplitHelper.Companion.ModulesInfo
import com.jetbrains.rd.platform.codeWithMe.lang.RdLanguageSplitHelper.Companion.Severity
import com.jetbrains.rd.platform.codeWithMe.lang.RdLanguageSplitRpc
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.Action
import javax.swing.Icon
import javax.swing.JComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared by the action and its dialogs: warnings when a chooser is confirmed without a selection,
 * and an error when the Markdown report cannot get a PSI file.
 */
private val logger = Logger.getInstance(RdLanguageSplitHelperAction::class.java)

class RdLanguageSplitHelperAction : DumbAwareAction() {

  // update only sets a flag, so it can run on a background thread.
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // Always enabled and visible; the project check happens in actionPerformed instead.
    e.presentation.isEnabledAndVisible = true
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Without a project in the event context the action does nothing.
    val project = e.getData(CommonDataKeys.PROJECT) ?: return

    val frontendPluginChooserDialog = FrontendPluginChooserDialog(project)
    if (!frontendPluginChooserDialog.showAndGet())
      return

    val selectedFrontendPlugin = frontendPluginChooserDialog.selectedPlugin
    // OK can be pressed while the combo box is still empty, for example when no remembered id
    // matched, so a null selection is possible here.
    if (selectedFrontendPlugin == null) {
      logger.warn("Frontend plugin was not selected")
      return
    }

    val backendPluginChooserDialog = BackendPluginChooserDialog(project)
    if (!backendPluginChooserDialog.showAndGet())
      return

    val selectedBackendPluginId = backendPluginChooserDialog.selectedPlugin
    if (selectedBackendPluginId == null) {
      logger.warn("Backend plugin was not selected")
      return
    }

    // Only the final dialog runs in a coroutine; both choosers have already been shown and closed
    // at this point.
    val coroutineScope = e.coroutineScope
    coroutineScope.launch { showInfoDialog(project, selectedFrontendPlugin, selectedBackendPluginId) }
  }

  private suspend fun showInfoDialog(project: Project, frontendPlugin: IdeaPluginDescriptor, backendPluginId: String) {
    val modulesInfo = RdLanguageSplitFrontendHelper.collectAllModulesInfo(frontendPlugin, backendPluginId)
    // Swing dialogs must be created and shown on the EDT, so only this part switches dispatcher.
    withContext(Dispatchers.EDT) {
      InfoDialog(
        project,
        modulesInfo,
        frontendPlugin.pluginId.idString,
        backendPluginId
      ).show()
    }
  }

  // Lists backend plugin ids returned by RdLanguageSplitRpc; the combo box is bound to
  // selectedPlugin, which is written when OK applies the panel.
  class BackendPluginChooserDialog(private val project: Project) : DialogWrapper(project, false) {
    /**
     * Stays null unless createCenterPanel restores a remembered id or the user picks one.
     */
    var selectedPlugin: String? = null

    companion object {
      private const val LAST_CHOSEN_PLUGIN_KEY = "RdLanguageSplitHelperAction.lastChosenBackendPlugin"
    }

    init {
      title = "Choose Plugin to Check"
      // init() builds the center panel, so the RPC load below runs while the dialog is being
      // constructed, before showAndGet.
      init()
    }

    override fun createCenterPanel(): JComponent {
      // Blocks the calling thread behind a modal progress indicator until the suspend RPC call
      // returns.
      val plugins: List<String> = runWithModalProgressBlocking(project, "Loading Backend Plugins") { loadPluginIds() }

      val lastSelectedPluginId = PropertiesComponent.getInstance(project).getValue(LAST_CHOSEN_PLUGIN_KEY)
      // The remembered id is kept only if the backend still reports it; otherwise the selection
      // starts as null.
      selectedPlugin = plugins.firstOrNull { it == lastSelectedPluginId }

      return panel {
        row {
          label("Choose backend plugin:").bold()
        }
        row("Plugin:") {
          comboBox(plugins, textListCellRenderer { it })
            .applyToComponent {
              setSwingPopup(false)
            }
            .focused()
            .bindItem(this@BackendPluginChooserDialog::selectedPlugin)
        }
      }
    }

    private suspend fun loadPluginIds(): List<String> = RdLanguageSplitRpc.getInstance().getPluginIdList()

    override fun doOKAction() {
      super.doOKAction()
      // Saved after super.doOKAction has applied the bindings, so the stored id is the one the
      // user confirmed.
      PropertiesComponent.getInstance(project).setValue(LAST_CHOSEN_PLUGIN_KEY, selectedPlugin)
    }
  }

  class FrontendPluginChooserDialog(private val project: Project) : DialogWrapper(project, false) {
    /**
     * Every plugin PluginManagerCore knows in this IDE, ordered by id so the combo box is
     * alphabetical.
     */
    private val plugins = PluginManagerCore.plugins.sortedWith(PluginIdComparator())

    /**
     * Restored at construction from the remembered id; null when that plugin is no longer present.
     */
    var selectedPlugin: IdeaPluginDescriptor? = plugins.firstOrNull {
      it.pluginId.idString == PropertiesComponent.getInstance(project).getValue(LAST_CHOSEN_PLUGIN_KEY)
    }

    companion object {
      private const val LAST_CHOSEN_PLUGIN_KEY = "RdLanguageSplitHelperAction.lastChosenFrontendPlugin"
    }

    init {
      title = "Choose Plugin to Check"
      init()
    }

    override fun createCenterPanel(): JComponent = panel {
      row {
        label("Choose frontend plugin:").bold()
      }
      row("Plugin:") {
        // Shows the plugin id, or empty text for a null item.
        comboBox(plugins, textListCellRenderer { it?.pluginId?.idString ?: "" })
          .applyToComponent {
            setSwingPopup(false)
          }
          .focused()
          .bindItem(this@FrontendPluginChooserDialog::selectedPlugin)
      }
    }

    override fun doOKAction() {
      super.doOKAction()
      PropertiesComponent.getInstance(project).setValue(LAST_CHOSEN_PLUGIN_KEY, selectedPlugin?.pluginId?.idString)
    }

    /**
     * Plain string comparison of ids, so "com.b" sorts before "org.a".
     */
    private class PluginIdComparator : Comparator<IdeaPluginDescriptor> {
      override fun compare(a: IdeaPluginDescriptor, b: IdeaPluginDescriptor): Int {
        return compareValues(a.pluginId.idString, b.pluginId.idString)
      }
    }
  }

  // Shows one collapsible group per content module, with its split-table extensions and their
  // implementations, plus an optional group for missing mandatory extensions and a collapsed
  // Markdown report.
  class InfoDialog(private val project: Project,
                   private val info: ModulesInfo,
                   private val frontendPluginId: String,
                   private val backendPluginId: String) : DialogWrapper(project, false) {
    init {
      title = "Modules Info"
      init()
    }

    companion object {
      private fun getErrorColor(severity: Severity): JBColor {
        return when (severity) {
          Severity.ERROR -> JBColor.red
          Severity.WARNING -> JBColor.orange
        }
      }

      private fun getErrorIcon(severity: Severity): Icon {
        return when (severity) {
          Severity.ERROR -> AllIcons.General.Error
          Severity.WARNING -> AllIcons.General.Warning
        }
      }

      /**
       * The worst failure decides: any failing ERROR gives the cross, else any failing WARNING
       * gives the warning sign, else the check mark. Successful extensions are ignored whatever
       * their severity, so [succeeded ERROR, failed WARNING] yields the warning sign and an empty
       * list yields the check mark.
       */
      private fun getStringIcon(extensions: List<ExtensionInfo>): String {
        return when {
          extensions.any { !it.isSuccess && it.severity == Severity.ERROR } -> "❌"
          extensions.any { !it.isSuccess && it.severity == Severity.WARNING } -> "⚠️"
          else -> "✅"
        }
      }
    }

    override fun createCenterPanel(): JComponent {
      // Modules A (all succeed), C and B (each with a failure) come out as B, C, A: failing first,
      // then by name.
      val sortedModules = info.modules.sortedWith(
        ModuleNameTieBreaker(ModuleSucceededComparator()))
      val dialogPanel = panel {
        row {
          val comment = "If you don't see a module here, it usually means that it is not added " +
                        "as a content module. " +
                        "If you see wrong module type (e.g. \"frontend\" instead of \"common\"), it most probably means " +
                        "that it is added as a content module only to frontend, and just included into backend XML as a \"v1\" module. " +
                        "Check carefully that you chose correct frontend and backend plugin ids, otherwise this list " +
                        "will be totally incorrect."
          text("Content modules for <code>$frontendPluginId</code> (frontend) and <code>$backendPluginId</code> (backend) plugins")
            .comment(comment, maxLineLength = 80)
        }
        val markdownRow = collapsibleGroup("Markdown report (errors only)") {
          row {
            markdownEditor(this, getMarkdownReport(sortedModules))
          }
        }
        // Starts collapsed and sits directly below the header without extra space.
        markdownRow.expanded = false
        markdownRow.topGap(TopGap.NONE)
        // Adds nothing when there are no missing mandatory extensions.
        missingMandatoryExtensionsGroup(this)
        for (module in sortedModules) {
          val moduleRow = collapsibleGroup("${getStringIcon(module.extensions)} ${getModuleGroupTitle(module)} [${module.moduleType}]") {
            // Failing extensions come first; among equals, the one with more implementations
            // leads.
            val sortedExtensions = module.extensions.sortedWith(
              ImplementationCountTieBreaker(ExtensionSuccessComparator()))
            if (sortedExtensions.isNotEmpty()) {
              row {
                text("Extensions:").bold()
              }
            }
            else {
              row {
                text("<i>No extensions from the split table found</i>")
              }
            }
            for (e in sortedExtensions) {
              extensionNameRow(this, e)
              panel {
                indent {
                  this.row {
                    cell(
                      RdInternalDialogUtils.buildEditor(project, true) {
                        for (implementation in e.implementationList) {
                          appendLine(implementation)
                        }
                        deleteCharAt(this.lastIndex) // last newline
                      }.component
                    )
                  }
                }
              }
            }
          }
          // Module groups start collapsed and are packed without gaps so long lists stay compact.
          moduleRow.expanded = false
          moduleRow.topGap(TopGap.NONE).bottomGap(BottomGap.NONE)
        }
      }.withPreferredWidth(700)

      // Scrolls vertically only; the width comes from the 700 preferred width set on the panel.
      val scrollPane = JBScrollPane(dialogPanel,
                                    JBScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                    JBScrollPane.HORIZONTAL_SCROLLBAR_NEVER)
      return scrollPane
    }

    private fun getModuleGroupTitle(module: ModuleInfo): String {
      // Names starting with "Main module of" are shown as they are; any other name becomes "Module
      // `name`". The Markdown headings reuse this title.
      return if (module.moduleName.startsWith("Main module of")) module.moduleName else "Module `${module.moduleName}`"
    }

    private fun extensionNameRow(panel: Panel, extensionInfo: ExtensionInfo) {
      panel.row {
        // A failing extension shows its severity icon and a bold, severity-coloured note saying
        // where it must run.
        val statusIcon = if (extensionInfo.isSuccess) AllIcons.General.GreenCheckmark else getErrorIcon(extensionInfo.severity)
        icon(statusIcon).gap(RightGap.SMALL)
        val epName = extensionInfo.epName
        text(epName)
        if (!extensionInfo.isSuccess) {
          text("[must be in ${extensionInfo.whereItRuns}]").bold().applyToComponent {
            foreground = getErrorColor(extensionInfo.severity)
          }
        }
      }
    }

    private fun missingMandatoryExtensionsGroup(panel: Panel) {
      val missingExtensions = info.missingMandatoryExtensions
      if (missingExtensions.isEmpty()) {
        return
      }
      // The icon reflects only the missing extensions, with the same worst-failure rule as the
      // module titles.
      val icon = getStringIcon(missingExtensions)
      panel.group("${icon} Missing mandatory extensions") {
        missingExtensions.forEach { extension ->
          extensionNameRow(this, extension)
        }
      }
    }

    private fun markdownEditor(row: Row, text: String) {
      // The ".md" name lets the PSI file and the highlighter below be resolved for the Markdown
      // file type.
      val file = LightVirtualFile("report.md", text)
      val psiFile = (PsiManagerEx.getInstanceEx(project).fileManager.findFile(file)) ?: run {
        logger.error("Failed to create PSI file for Markdown report")
        return
      }
      val factory = EditorFactory.getInstance()
      val document = psiFile.fileDocument
      // createViewer gives a read-only editor over the report's document.
      val editor = factory.createViewer(document, project)
      // Throws IllegalStateException if the editor is not an EditorEx; EditorFocusOnShowAdapter's
      // cast relies on this.
      check(editor is EditorEx)
      editor.settings.isLineNumbersShown = false
      editor.highlighter = EditorHighlighterFactory.getInstance().createEditorHighlighter(editor.project, file)
      // Moves keyboard focus into the editor's content whenever its component becomes shown.
      editor.component.addComponentListener(EditorFocusOnShowAdapter(editor))
      val cell = row.cell(editor.component)
      cell.align(AlignX.FILL)
    }

    /**
     * Builds a task-list report of failures only. Missing mandatory extensions come first as
     * unchecked items. Then each module with failures gets a heading, each failing extension a
     * bullet, and each implementation a nested unchecked item. For module foo of type X whose
     * extension ep failed with implementations a and b, the result is "### Module `foo` (X)", "-
     * `ep` must be in W", "  - [ ] `a`", "  - [ ] `b`". With no failures the result is an empty
     * string.
     */
    private fun getMarkdownReport(sortedModules: List<ModuleInfo>): String {
      val res = StringBuilder()
      val missingMandatoryExtensions = info.missingMandatoryExtensions
      if (!missingMandatoryExtensions.isEmpty()) {
        res.appendLine("### Missing mandatory extensions")
        for (extension in missingMandatoryExtensions) {
          res.appendLine("- [ ] `${extension.epName}` must be in ${extension.whereItRuns}")
        }
      }
      for (module in sortedModules) {
        val extensionsWithErrors = module.extensions.filter { !it.isSuccess }
        if (extensionsWithErrors.isEmpty()) {
          continue
        }
        res.appendLine("### " + getModuleGroupTitle(module) + " (${module.moduleType})")
        for (extension in extensionsWithErrors) {
          res.appendLine("- `${extension.epName}` must be in ${extension.whereItRuns}")
          for (implementation in extension.implementationList) {
            res.appendLine("  - [ ] `$implementation`")
          }
        }
      }
      return res.toString()
    }

    override fun createActions(): Array<Action> {
      // The dialog is informational, so it offers only OK and no Cancel.
      return arrayOf(okAction)
    }

    /**
     * compareValues orders false before true, so modules with any failing extension precede fully
     * successful ones; a module with no extensions counts as successful because all() on an empty
     * list is true.
     */
    private class ModuleSucceededComparator : Comparator<RdLanguageSplitHelper.Companion.ModuleInfo> {
      override fun compare(a: RdLanguageSplitHelper.Companion.ModuleInfo, b: RdLanguageSplitHelper.Companion.ModuleInfo): Int {
        return compareValues(
          a.extensions.all { it.isSuccess }, b.extensions.all { it.isSuccess }
        )
      }
    }

    private class ModuleNameTieBreaker(private val previous: Comparator<RdLanguageSplitHelper.Companion.ModuleInfo>
    ) : Comparator<RdLanguageSplitHelper.Companion.ModuleInfo> {
      override fun compare(a: RdLanguageSplitHelper.Companion.ModuleInfo, b: RdLanguageSplitHelper.Companion.ModuleInfo): Int {
        // Falls back to the module name only when the wrapped comparator returns 0.
        return previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.moduleName, b.moduleName)
      }
    }

    private class ExtensionSuccessComparator : Comparator<RdLanguageSplitHelper.Companion.ExtensionInfo> {
      override fun compare(a: RdLanguageSplitHelper.Companion.ExtensionInfo, b: RdLanguageSplitHelper.Companion.ExtensionInfo): Int {
        // false sorts before true, so failing extensions come first.
        return compareValues(a.isSuccess, b.isSuccess)
      }
    }

    // Ties are ordered with more implementations first
    private class ImplementationCountTieBreaker(private val previous: Comparator<RdLanguageSplitHelper.Companion.ExtensionInfo>
    ) : Comparator<RdLanguageSplitHelper.Companion.ExtensionInfo> {
      override fun compare(a: RdLanguageSplitHelper.Companion.ExtensionInfo, b: RdLanguageSplitHelper.Companion.ExtensionInfo): Int {
        // Negating the sizes reverses the order: sizes 3 and 1 compare as -3 against -1, so the
        // list with 3 comes first.
        return previous.compare(a, b).takeIf { it != 0 } ?: compareValues(-a.implementationList.size, -b.implementationList.size)
      }
    }

    private class EditorFocusOnShowAdapter(private val editor: Editor) : ComponentAdapter() {
      /**
       * The cast holds because markdownEditor only attaches this adapter after checking that the
       * editor is an EditorEx.
       */
      override fun componentShown(e: ComponentEvent?) {
        (editor as EditorEx).contentComponent.requestFocus()
      }
    }
  }
}
