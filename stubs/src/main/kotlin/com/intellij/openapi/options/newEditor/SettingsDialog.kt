// Stand-in for the host platform's Settings dialog (modal, or non-modal) and its factories: the
// dialog lists the pages of the groups it is given, shows the selected page (headless: its component
// is created and told it was shown), applies the changed pages on OK and frees them when it closes.
// A search text shows only the pages whose names or searchable options hold it.
package com.intellij.openapi.options.newEditor

import com.intellij.ide.ui.search.SearchableOptionsRegistrar
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.ex.ConfigurableVisitor
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.util.messages.Topic
import java.awt.AWTEvent
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.event.AncestorEvent

/** The search text typed in the settings editor. */
class SettingsFilter(val spotlightFilterText: String?)

/** Paints the search text's hits on the shown page; headless, there is nothing to paint. */
open class SpotlightPainter(target: JComponent, updater: (SpotlightPainter) -> Unit) {
  open fun update(filter: SettingsFilter?, configurable: Configurable?, component: JComponent?) {}
}

/** A page asks the settings editor to check it again (e.g. whether it is modified). */
fun interface ExternalUpdateRequest {
  fun requestUpdate(configurable: Configurable)

  companion object {
    @JvmField
    val TOPIC = Topic(ExternalUpdateRequest::class.java)
  }
}

/** A page that lists the pages under it, by name, below its description. */
fun createConfigurablesListPanel(description: String, configurables: List<Configurable>, settings: Settings?): JComponent =
  JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    add(JLabel(description))
    configurables.forEach { add(JLabel(it.displayName)) }
  }

/** The pages of a settings dialog and the one shown. */
internal class SettingsEditor(groups: List<ConfigurableGroup>, selected: Configurable?, filter: String?, private val painter: SpotlightPainter?) : Disposable {
  val filter = SettingsFilter(filter)
  private val created = LinkedHashMap<Configurable, JComponent?>()
  var selected: Configurable? = null
    private set

  /** The pages in tree order, with their depth; with a search text, those that match it. */
  val pages: List<Pair<Configurable, Int>> = buildList {
    fun visit(pages: Array<Configurable>, depth: Int) {
      for (page in pages) {
        add(page to depth)
        (page as? Configurable.Composite)?.let { visit(it.configurables, depth + 1) }
      }
    }
    groups.forEach { visit(it.configurables, 0) }
  }.filter { (page, _) -> filter.isNullOrEmpty() || page.displayName.contains(filter, true) || SearchableOptionsRegistrar.hasOption(ConfigurableVisitor.getId(page), filter) }

  /** The editor's panel: it gives the settings (Settings.KEY) to the data context of what is in it. */
  val component: JPanel = object : JPanel(BorderLayout()), UiDataProvider {
    override fun uiDataSnapshot(sink: DataSink) = sink.set(Settings.KEY, settings)
  }

  private val settings = object : Settings() {
    override fun find(id: String): Configurable? = pages.firstOrNull { ConfigurableVisitor.getId(it.first) == id }?.first

    override fun select(configurable: Configurable?) = this@SettingsEditor.select(configurable)
  }

  init {
    select(selected?.takeIf { page -> pages.any { it.first == page } } ?: pages.firstOrNull()?.first)
  }

  /** Shows the page: its component is created (and reset) once, put in the editor and told it was shown. */
  fun select(configurable: Configurable?) {
    if (configurable == selected) return
    selected?.let { hide(it) }
    selected = configurable
    if (configurable == null) return
    val pageComponent = created.getOrPut(configurable) { configurable.createComponent().also { configurable.reset() } }
    if (pageComponent != null) {
      component.add(pageComponent, BorderLayout.CENTER)
      pageComponent.ancestorListeners.forEach { it.ancestorAdded(AncestorEvent(pageComponent, AncestorEvent.ANCESTOR_ADDED, pageComponent, component)) }
    }
    painter?.update(filter, configurable, pageComponent)
  }

  private fun hide(configurable: Configurable) {
    val pageComponent = created[configurable] ?: return
    component.remove(pageComponent)
    pageComponent.ancestorListeners.forEach { it.ancestorRemoved(AncestorEvent(pageComponent, AncestorEvent.ANCESTOR_REMOVED, pageComponent, component)) }
  }

  /** Applies the pages that were shown and are modified. */
  fun apply() = created.keys.filter { it.isModified() }.forEach { it.apply() }

  override fun dispose() {
    selected?.let { hide(it) }
    created.keys.forEach { it.disposeUIResources() }
  }

  /** The page list as the settings tree shows it: indented names, with their markers. */
  fun describe(): String = pages.joinToString(" | ") { (page, depth) ->
    "  ".repeat(depth) + page.displayName + ((page as? ConfigurableMarkerProvider)?.markerText?.let { " ($it)" } ?: "")
  }
}

open class SettingsDialog : DialogWrapper {
  private val editor: SettingsEditor

  /**
   * The key and both button flags are ignored here, while the platform's dialog shows Apply and
   * Reset buttons as asked.
   */
  constructor(project: Project?, key: String, configurable: Configurable, showApplyButton: Boolean, showResetButton: Boolean) : super(project) {
    editor = SettingsEditor(listOf(SingleGroup(configurable)), configurable, null, null)
    start()
  }

  constructor(parent: Component, key: String, configurable: Configurable, showApplyButton: Boolean, showResetButton: Boolean) : super(null, parent) {
    editor = SettingsEditor(listOf(SingleGroup(configurable)), configurable, null, null)
    start()
  }

  constructor(project: Project, groups: List<ConfigurableGroup>, configurable: Configurable?, filter: String?) : super(project) {
    editor = SettingsEditor(groups, configurable, filter, spotlightPainterFactory(project, JPanel(), disposable) {})
    start()
  }

  private fun start() {
    title = "Settings"
    init()
    IdeFocusManager.getGlobalInstance().requestFocus(editor.component, true)
  }

  override fun createCenterPanel(): JComponent = editor.component

  /** The painter of the search text's hits on the shown page. */
  open fun spotlightPainterFactory(project: Project?, target: JComponent, parent: Disposable, updater: (SpotlightPainter?) -> Unit): SpotlightPainter =
    SpotlightPainter(target, updater)

  override fun doOKAction() = applyAndClose(true)

  /** Applies the changed pages and closes the dialog (saving the settings when asked). */
  open fun applyAndClose(scheduleSave: Boolean) {
    // scheduleSave is ignored here, so nothing is saved, unlike the platform's dialog, which saves
    // the settings when asked.
    editor.apply()
    close(OK_EXIT_CODE)
  }

  override fun doCancelAction() = doCancelAction(null)

  open fun doCancelAction(source: AWTEvent?) = super.doCancelAction()

  override fun dispose() {
    editor.dispose()
    super.dispose()
  }

  private class SingleGroup(private val configurable: Configurable) : ConfigurableGroup {
    override fun getDisplayName(): String = configurable.displayName
    override fun getConfigurables(): Array<Configurable> = arrayOf(configurable)
  }
}

open class SettingsDialogFactory {
  open fun create(project: Project?, key: String, configurable: Configurable, showApplyButton: Boolean, showResetButton: Boolean): DialogWrapper =
    SettingsDialog(project, key, configurable, showApplyButton, showResetButton)

  open fun create(parent: Component, key: String, configurable: Configurable, showApplyButton: Boolean, showResetButton: Boolean): DialogWrapper =
    SettingsDialog(parent, key, configurable, showApplyButton, showResetButton)

  open fun create(project: Project, groups: List<ConfigurableGroup>, configurable: Configurable?, filter: String?): DialogWrapper =
    SettingsDialog(project, groups, configurable, filter)

  companion object {
    @JvmStatic
    fun getInstance(): SettingsDialogFactory = ApplicationManager.getApplication().getService(SettingsDialogFactory::class.java)!!
  }
}

/**
 * The Settings as a window that does not block the IDE. Headless, showing it prints its pages; a
 * queued answer ("OK", or else) applies or cancels it, else it stays open.
 */
open class SettingsNonModalDialog(val project: Project, groups: List<ConfigurableGroup>, configurable: Configurable?, filter: String?) {
  private val editor = SettingsEditor(groups, configurable, filter, null)

  fun show() {
    println("[Settings] ${editor.describe()}")
    onShown()
    val answer = Messages.answers.poll()?.choice ?: return
    if (answer == "OK") {
      editor.apply()
      afterApply()
    }
    else {
      afterCancel()
    }
    editor.dispose()
  }

  protected open fun onShown() {}

  protected open fun afterApply() {}

  protected open fun afterCancel() {}
}

open class SettingsNonModalDialogFactory {
  open fun createDialog(project: Project, groups: List<ConfigurableGroup>, configurable: Configurable?, filter: String?): SettingsNonModalDialog =
    SettingsNonModalDialog(project, groups, configurable, filter)

  companion object {
    @JvmStatic
    fun getInstance(): SettingsNonModalDialogFactory = ApplicationManager.getApplication().getService(SettingsNonModalDialogFactory::class.java)!!
  }
}
