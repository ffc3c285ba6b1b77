/*
 * A non-modal dialog that lists the Lux frontend components known to LuxClientService and shows
 * details for the chosen one: properties, creation stack, signal strings, input events and text.
 * registerComponent gives each holder its own event and signal list models, fed by listeners tied
 * to lifetime, and the service's listener keeps the list and maps current as components come and
 * go. The component list writes selectedComponent, and each detail view subscribes with
 * afterChange to swap in that holder's models. Painting the traffic column may switch wire stats
 * to per-entity mode, and dispose sets them back to Simple and ends every subscription.
 */
package com.jetbrains.thinclient.lux.actions

import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.util.transform
import com.intellij.openapi.rd.util.launchBackground
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.UiUtils
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.protocol.wire.WireStatsMode
import com.intellij.ui.ColorChooserService
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTabbedPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.rows
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.list.LeftRightRenderer
import com.intellij.ui.speedSearch.FilteringListModel
import com.intellij.ui.table.JBTable
import com.intellij.ui.util.preferredWidth
import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxMouseEventType
import com.jetbrains.rd.ide.model.LxMouseWheelEvent
import com.jetbrains.rd.ide.model.LxWindowEvent
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.thinclient.lux.LuxClientService
import com.jetbrains.thinclient.lux.holders.LuxFrontendComponentHolder
import com.jetbrains.thinclient.lux.holders.LuxFrontendComponentsListener
import com.jetbrains.thinclient.lux.holders.LuxFrontendPanelHolder
import com.jetbrains.thinclient.lux.holders.LuxFrontendWindowHolder
import com.jetbrains.thinclient.lux.holders.LuxFrontendFrameHolder
import com.jetbrains.thinclient.lux.holders.LuxFrontendDialogHolder
import com.jetbrains.thinclient.lux.service.LuxHighlighterService
import java.awt.BorderLayout
import javax.swing.Action
import javax.swing.DefaultListModel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

@Suppress("UnstableApiUsage")
internal class LuxInspectorDialog : DialogWrapper(true) {
  /**
   * Owns every listener and background job this dialog registers; dispose terminates it, so
   * service and panel callbacks stop feeding the models once the dialog is gone.
   */
  private val lifetime = LifetimeDefinition()
  /**
   * The one shared selection: the component list writes it, and the properties table, events,
   * text, commands and source-stack views rebuild from it. It holds null when the list selection
   * is cleared.
   */
  val selectedComponent = AtomicProperty<LuxFrontendComponentHolder?>(null)

  private val componentsModel = DefaultListModel<LuxFrontendComponentHolder>()
  /**
   * Per-holder models, filled in registerComponent and dropped in componentRemoved; views already
   * showing a removed holder's model keep that reference until the selection changes.
   */
  private val eventModels = mutableMapOf<LuxFrontendComponentHolder, DefaultListModel<LxEvent>>()
  private val signalModels = mutableMapOf<LuxFrontendComponentHolder, DefaultListModel<String>>()

  private val isComponentSelected = LuxInspectorDialogIsComponentSelectedClosure(this)

  companion object {
    private val clientService get() = LuxClientService.instance
  }

  /**
   * Appends the holder to the list model, then creates its event and signal models and passes each
   * to a listener closure registered on the holder's panel under lifetime, so both subscriptions
   * end when the dialog is disposed.
   */
  private fun registerComponent(component: LuxFrontendComponentHolder) {
    componentsModel.addElement(component)
    val eventsModel = DefaultListModel<LxEvent>()
    eventModels[component] = eventsModel
    component.panel.eventSynchronizer.addListener(lifetime, LuxInspectorDialogRegisterComponentClosure(eventsModel))

    val signalModel = DefaultListModel<String>()
    signalModels[component] = signalModel
    component.panel.addSignalListener(lifetime, LuxInspectorDialogRegisterComponentClosure2(signalModel))
  }

  init {
    title = "Lux Inspector"
    isModal = false

    // DialogWrapper.init builds the UI through createCenterPanel, so the list and views exist
    // before any holder is registered. Holders already present are added first, and the listener
    // below handles later ones.
    init()

    for (holder in clientService.allComponents) {
      registerComponent(holder)
    }

    clientService.addComponentListener(lifetime, object : LuxFrontendComponentsListener {
      override fun componentAdded(component: LuxFrontendComponentHolder) {
        registerComponent(component)
      }

      override fun componentRemoved(component: LuxFrontendComponentHolder) {
        eventModels.remove(component)
        componentsModel.removeElement(component)
        signalModels.remove(component)
      }
    })
  }

  /**
   * Sets wire stats back to Simple because the speed renderer may have switched them to PerEntity,
   * then ends every lifetime-bound listener before the base disposal.
   */
  override fun dispose() {
    val wireStats = clientService.wireStats
    if (wireStats != null) {
      wireStats.statsMode = WireStatsMode.Simple
    }
    lifetime.terminate(true)
    super.dispose()
  }

  /**
   * An empty array leaves the dialog with no OK or Cancel buttons.
   */
  override fun createActions(): Array<Action> = arrayOf()

  override fun createCenterPanel(): JBTabbedPane {
    val pane = JBTabbedPane()
    val clientSidePanel = OnePixelSplitter(false)
    clientSidePanel.firstComponent = createComponentsListPanel()
    clientSidePanel.secondComponent = createComponentDetailsPanel()
    pane.addTab("Lux client side", clientSidePanel)
    val panel = JPanel(BorderLayout()).apply {
      add(JBLabel("Under construction..."), BorderLayout.CENTER)
    }
    pane.addTab("Lux host side", panel)
    return pane
  }

  private fun createComponentsListPanel() = panel {
    allComponentsHighlighter()
    componentsList()
    propertiesTable()
  }

  /**
   * The checkbox starts from the highlighter's current state and writes each toggle back to it.
   */
  private fun Panel.allComponentsHighlighter() = row {
    val highlighter = LuxHighlighterService.instance
    checkBox("Highlight all components").selected(highlighter.isHighlighted).selected.addListener {
      highlighter.isHighlighted = it
    }
    button("Color") {
      ColorChooserService.instance.showPopup(
        null, highlighter.color,
        { color, _ -> highlighter.color = color!! },
        null, true
      )
    }
  }

  /**
   * selectedValue is null when the selection is cleared, and that null reaches selectedComponent,
   * so the detail views see it.
   */
  private fun Panel.componentsList() = row {
    val list = JBList(componentsModel)
    list.addListSelectionListener {
      selectedComponent.set(list.selectedValue)
    }
    list.cellRenderer = createComponentsListRenderer()
    lifetime.launchBackground(action = LuxInspectorDialogComponentsListListClosure1x1x2(list))
    scrollCell(list).resizableColumn().align(Align.FILL)
    resizableRow()
  }

  /**
   * LeftRightRenderer puts the description on the left of each row and the traffic figures on the
   * right.
   */
  private fun createComponentsListRenderer(): ListCellRenderer<LuxFrontendComponentHolder> {
    val descriptionRenderer: SimpleListCellRenderer<LuxFrontendComponentHolder> = SimpleListCellRenderer.create { label, value, index ->
      label.text = getShortDescription(value)
    }

    val speedRenderer = createSpeedRenderer()

    return LeftRightRenderer(descriptionRenderer, speedRenderer)
  }

  /**
   * Builds the row text from the holder's concrete type, for example "Panel class=" followed by
   * the class name; for dialogs, "[MODAL]" appears only when the dialog is modal.
   */
  private fun getShortDescription(holder: LuxFrontendComponentHolder): String {
    return when (holder) {
      is LuxFrontendPanelHolder -> "Panel class=" + holder.info.className
      is LuxFrontendWindowHolder -> "Window class=" + holder.info.className
      is LuxFrontendFrameHolder -> "Frame class=" + holder.info.className
      is LuxFrontendDialogHolder -> "Dialog " + (if (holder.dialog.isModal) "[MODAL]" else "") + " title=" + holder.dialog.title + "), class=" + holder.info.className
      else -> "Unknown lux component: " + holder
    }
  }

  /**
   * Painting a holder that has no statisticsData yet, while wire stats exist, switches stats to
   * PerEntity and turns on gathering for its panel. This runs on every paint until data appears.
   */
  private fun createSpeedRenderer(): SimpleListCellRenderer<LuxFrontendComponentHolder> {
    val speedRenderer = SimpleListCellRenderer.create<LuxFrontendComponentHolder> { label, holder, _ ->
      if (holder.statisticsData == null) {
        val wireStats = clientService.wireStats
        if (wireStats != null) {
          wireStats.statsMode = WireStatsMode.PerEntity
          holder.panel.enableStatisticsGathering()
        }
      }
      label.text = formatComponentTrafficString(holder)
    }
    // The width is fixed to that of a wide sample string, so the column does not resize as the
    // figures change.
    speedRenderer.preferredWidth = speedRenderer.getFontMetrics(speedRenderer.font).stringWidth("↑999.99 MB/s / ↓999.99 MB/s")
    return speedRenderer
  }

  /**
   * Speeds go through Formats.formatFileSize, with "/s" added; until statistics exist the row
   * shows "???" in place of both values.
   */
  private fun formatComponentTrafficString(holder: LuxFrontendComponentHolder): String {
    val statisticsData = holder.statisticsData
    if (statisticsData != null) {
      return "↑" + Formats.formatFileSize(statisticsData.sendSpeed) + "/s / ↓" + Formats.formatFileSize(statisticsData.receiveSpeed) + "/s"
    }
    return "↑??? B/s / ↓??? B/s"
  }

  /**
   * A new LuxPropertyTableModel is built only for a non-null selection; when the selection clears,
   * the table keeps its last model, and the row's enabled state follows isComponentSelected.
   */
  private fun Panel.propertiesTable() = row {
    val propertiesTable = JBTable()
    selectedComponent.afterChange { holder ->
      if (holder != null) {
        propertiesTable.model = LuxPropertyTableModel(holder.panel)
      }
    }
    cell(propertiesTable).resizableColumn().align(Align.FILL)

    enabledIf(isComponentSelected)
  }

  private fun createComponentDetailsPanel() = panel {
    row {
      val detailsPane = JBTabbedPane()
      detailsPane.addTab("Source stack", createSourceStackPanel())
      detailsPane.addTab("Commands", createCommandsPanel())
      detailsPane.addTab("Events", createEventsListPanel())
      detailsPane.addTab("Text", createTextPanel())
      cell(detailsPane).align(Align.FILL)
      resizableRow()
    }
    createButtons()
  }

  /**
   * The filters list starts empty and is filled later by the text field and checkbox rows; an
   * event is shown only if every filter accepts it, so with no filters every event is shown. The
   * FilteringListModel wraps the holder's event model, and refilter applies the current filters at
   * once.
   */
  private fun createEventsList(filters: MutableList<(LxEvent) -> Boolean>): JBList<LxEvent> {
    val eventsList = JBList<LxEvent>()
    eventsList.cellRenderer = object : SimpleListCellRenderer<LxEvent>() {
      override fun customize(list: JList<out LxEvent>, value: LxEvent, index: Int, selected: Boolean, hasFocus: Boolean) {
        text = lxEventToString(value)
      }
    }
    selectedComponent.afterChange { holder ->
      eventsList.model = if (holder != null) {
        FilteringListModel(eventModels[holder]).also { model ->
          model.setFilter { event -> filters.all { filter -> filter(event) } }
          model.refilter()
        }
      }
      else {
        DefaultListModel<LxEvent>()
      }
    }
    return eventsList
  }

  /**
   * The filters list is created here and shared: createEventsList reads it whenever it refilters,
   * and the two rows below add their predicates to it.
   */
  private fun createEventsListPanel(): JBScrollPane {
    return JBScrollPane(panel {
      val filters: MutableList<(LxEvent) -> Boolean> = mutableListOf()
      val eventsList = createEventsList(filters)
      eventsFilterTextField(eventsList, filters)
      eventListCheckBoxes(eventsList, filters)
      row {
        val cell = scrollCell(eventsList)
        cell.align(Align.FILL).resizableColumn()
        resizableRow()
      }
    })
  }

  private fun createTextPanel(): DialogPanel = panel {
    val textList = createTextList()
    row {
      scrollCell(textList).align(Align.FILL).resizableColumn()
      resizableRow()
    }
  }

  private fun createTextList(): JBList<String> {
    val textList = JBList<String>()
    selectedComponent.afterChange { holder ->
      textList.model = if (holder != null) {
        LuxInspectorDialogCreateTextListClosure1x1x1x1(holder)
      }
      else {
        DefaultListModel()
      }
    }
    return textList
  }

  /**
   * The text filter is a substring match on lxEventToString, and an empty field matches every
   * event; typing "Moved" keeps only events whose text contains that word. Refiltering happens
   * only when the model is a FilteringListModel, which is when a component is selected.
   */
  private fun Panel.eventsFilterTextField(eventsList: JBList<LxEvent>, filters: MutableList<(LxEvent) -> Boolean>) = row {
    val textField = textField()
      .align(AlignX.FILL)
      .onChanged { (eventsList.model as? FilteringListModel<*>)?.refilter() }
      .component
    UiUtils.setEmptyState(textField, "Filter events")
    filters.add { textField.text in lxEventToString(it) }
  }

  private fun Panel.eventListCheckBoxes(eventsList: JBList<LxEvent>, filters: MutableList<(LxEvent) -> Boolean>) = row {
    val checkBox = checkBox("Hide MouseMoving events")
      .align(AlignX.LEFT)
      .onChanged { (eventsList.model as? FilteringListModel<*>)?.refilter() }
      .component
    // An event is hidden only when the box is ticked and the event is a mouse event of type Moved.
    filters.add { !checkBox.isSelected || it !is LxMouseEvent || it.type != LxMouseEventType.Moved }
  }

  private fun createSourceStackPanel(): DialogPanel = panel {
    row {
      // Read-only view: edits in the text area never change the selection
      val sourceArea = textArea()
        .bindText(selectedComponent.transform({ it?.creationStack ?: "" }, { null }))
        .align(Align.FILL)
        .rows(10)
        .component
      sourceArea.isEditable = false
      resizableRow()
    }
  }

  /**
   * Shows the selected holder's signal strings; the model is not replaced when the selection
   * clears, so the last holder's list stays visible.
   */
  private fun createCommandsPanel(): DialogPanel = panel {
    val list = JBList<String>()
    selectedComponent.afterChange { holder ->
      if (holder != null) {
        list.model = signalModels[holder]
      }
    }
    row {
      scrollCell(list).resizableColumn().align(Align.FILL)
      resizableRow()
    }
  }

  /**
   * Force Repaint asks the selected panel to have the host repaint. Force Close disposes the
   * holder's window and is enabled only for holders that are not LuxFrontendPanelHolder; the whole
   * row follows isComponentSelected.
   */
  private fun Panel.createButtons() = row {
    button("Force Repaint") {
      val holder = selectedComponent.get()
      val framePanel = holder?.panel
      framePanel?.forceHostToRepaint()
    }

    button("Force Close") {
      val holder = selectedComponent.get()
      holder?.window?.dispose()
    }.enabledIf(selectedComponent.transform { it != null && it !is LuxFrontendPanelHolder })
    enabledIf(isComponentSelected)
  }

  /**
   * Used both to render events and to match the text filter, so any change to this format changes
   * what the filter field finds.
   */
  private fun lxEventToString(value: LxEvent): String = when (value) {
    is LxKeyEvent -> "KeyEvent: type=" + value.type + ", keyCode='" + value.keyCode + "', keyChar='" + value.keyChar + "' modifiers=" + value.modifiers
    is LxMouseEvent -> {
      "MouseEvent: type=" + value.type + ", button=" + value.button + ", x=" + value.x + ", y=" + value.y + ", xAbs=" + value.xAbs + ", yAbs=" + value.yAbs + ", modifiers=" + value.modifiers
    }
    is LxMouseWheelEvent -> {
      "MouseWheelEvent: type=" + value.type + ", x=" + value.x + ", y=" + value.y + ", xAbs=" + value.xAbs + ", yAbs=" + value.yAbs + ", modifiers=" + value.modifiers +
      ", scrollAmount=" + value.scrollAmount + ", wheelRotation=" + value.wheelRotation
    }
    is LxWindowEvent -> "WindowEvent: type=" + value.type + ", opposite=" + value.oppositeWindow
    else -> value.toString()
  }
}
