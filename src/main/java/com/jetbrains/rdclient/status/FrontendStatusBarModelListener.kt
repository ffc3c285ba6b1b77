/*
 * Mirrors the status bar widgets described by a remote StatusBarModel onto the local status bar of
 * a client project session. extensionCreated watches the id-to-widget map. For each entry it first
 * checks that no local widget, widget manager record or factory already claims that ID, then
 * converts the protocol model into a StatusBarWidget through the overloaded fromProtocol functions
 * and adds it. Each added widget is tied to the lifetime of its map entry. Its presentations
 * forward clicks, popup requests and refreshes back over the model only while that lifetime is
 * alive.
 */
package com.jetbrains.rdclient.status

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.status.IdeStatusBarImpl
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager
import com.intellij.ui.ClickListener
import com.intellij.util.Consumer
import com.intellij.util.application
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.ide.model.ComponentRect
import com.jetbrains.rd.ide.model.CustomWidgetModel
import com.jetbrains.rd.ide.model.IconWidgetPresentationModel
import com.jetbrains.rd.ide.model.MouseEventModel
import com.jetbrains.rd.ide.model.MultipleTextValuesWidgetPresentationModel
import com.jetbrains.rd.ide.model.PredefinedWidgetModel
import com.jetbrains.rd.ide.model.RectangleModel
import com.jetbrains.rd.ide.model.StatusBarModel
import com.jetbrains.rd.ide.model.TextWidgetPresentationModel
import com.jetbrains.rd.ide.model.WidgetModel
import com.jetbrains.rd.ide.model.WidgetPresentationModel
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdclient.ui.bindableUi.views.utils.toModel
import java.awt.Component
import java.awt.Rectangle
import java.awt.event.MouseEvent
import javax.swing.Icon

/**
 * Implements SolutionExtListener and keeps no state beyond the logger, so all per-widget state
 * lives in the lifetimes and closures created below.
 */
class FrontendStatusBarModelListener : SolutionExtListener<StatusBarModel> {
  companion object {
    private val logger = Logger.getInstance(FrontendStatusBarModelListener::class.java)
  }

  override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: StatusBarModel) {
    // view runs the lambda for each entry present now and for each one added later, passing a
    // lifetime that ends when that entry is removed or replaced. If the project has no status bar
    // at that moment, the entry is skipped for this value.
    model.id2Widgets.view(lifetime) { widgetLifetime, widgetId, widgetModel ->
      val statusBar = WindowManager.getInstance().getStatusBar(session.project) ?: return@view
      // This lookup only feeds the debug log, and shouldAddHostWidget repeats it.
      val clienWidget = statusBar.getWidget(widgetId)
      if (logger.isDebugEnabled) {
        logger.debug("Got the following current widget with ID '$widgetId': $clienWidget.")
      }
      if (shouldAddHostWidget(session.project, widgetId, statusBar)) {
        if (logger.isDebugEnabled) {
          logger.debug("Widget with ID '$widgetId' not found on a clint side. Proceed with the widget.")
        }
        addProtocolWidgetToStatusBar(widgetLifetime, session.project, widgetModel, widgetId, statusBar)
      }
    }
  }

  /**
   * Returns true only when nothing local claims the ID: it is not on the bar,
   * StatusBarWidgetsManager has not created it, and no registered StatusBarWidgetFactory uses it.
   * The first match stops the checks, so a local implementation always takes precedence over the
   * remote one.
   */
  private fun shouldAddHostWidget(
    project: Project,
    widgetId: String,
    statusBar: StatusBar
  ): Boolean {
    // Avoiding duplicates.
    val clienWidget = statusBar.getWidget(widgetId)
    if (clienWidget != null) {
      if (logger.isDebugEnabled) {
        logger.debug("Widget with ID \'$widgetId\' already exists on a client side. No need to add it on a status bar.")
      }
      return false
    }

    // Catches widgets that a local factory produced but that are not currently on the bar, so the
    // remote copy does not appear in their place.
    val wasWidgetCreated = project.service<StatusBarWidgetsManager>().wasWidgetCreated(widgetId)
    if (wasWidgetCreated) {
      if (logger.isDebugEnabled) {
        logger.debug("Widget with ID \'$widgetId\' have registered factory on a client side. Check if widget enabled.")
      }
      return false
    }

    // A matching factory blocks the remote version even if it has never created its widget.
    val factory = StatusBarWidgetFactory.EP_NAME.extensionList.firstOrNull { it.id == widgetId }
    if (factory != null) {
      if (logger.isDebugEnabled) {
        logger.debug(
          "Widget with ID \'$widgetId\' have registered factory EP on a client side. Ignore backend widget version."
        )
      }
      return false
    }

    if (logger.isDebugEnabled) {
      logger.debug("Widget with ID \'$widgetId\' not found on a client side. Allow to add this widget on a status bar.")
    }
    return true
  }

  private fun addProtocolWidgetToStatusBar(
    lifetime: Lifetime,
    project: Project,
    model: WidgetModel,
    widgetId: String,
    statusBar: StatusBar
  ) {
    // Unsupported model or presentation types yield null, and then nothing is added.
    val widget = fromProtocol(model, lifetime, widgetId, project) ?: return
    // A model without an anchor is passed as an empty anchor string.
    val anchor = model.anchor ?: ""
    // The nested disposable is disposed when the entry's lifetime ends, which ties the added
    // widget to that entry.
    val parentDisposable = lifetime.createNestedDisposable()
    if (logger.isDebugEnabled) {
      logger.debug("Add host widget with ID \'$widgetId\' presentation on client status bar.")
    }
    statusBar.addWidget(widget, anchor, parentDisposable)
    // Each fire of updated only asks the status bar to refresh this ID; the presentation getters
    // then read the latest property values.
    model.updated.advise(lifetime) { statusBar.updateWidget(widgetId) }
  }

  /**
   * Dispatches on the concrete model type; any other WidgetModel subtype is not shown.
   */
  private fun fromProtocol(
    model: WidgetModel,
    widgetLifetime: Lifetime,
    widgetId: String,
    project: Project
  ): StatusBarWidget? = when (model) {
    is PredefinedWidgetModel -> fromProtocol(model, widgetLifetime, widgetId, project)
    is CustomWidgetModel -> fromProtocol(model, widgetLifetime, widgetId)
    else -> null
  }

  private fun fromProtocol(
    model: PredefinedWidgetModel,
    widgetLifetime: Lifetime,
    widgetId: String,
    project: Project
  ): StatusBarWidget? {
    // An unknown presentation type drops the whole predefined widget.
    val presentation = fromProtocol(model.presentation, widgetLifetime, widgetId, project) ?: return null
    return HostStatusBarWidget(widgetId, presentation)
  }

  private fun fromProtocol(
    model: WidgetPresentationModel,
    widgetLifetime: Lifetime,
    widgetId: String,
    project: Project
  ): StatusBarWidget.WidgetPresentation? = when (model) {
    is MultipleTextValuesWidgetPresentationModel -> fromProtocol(model, widgetLifetime, widgetId, project)
    is IconWidgetPresentationModel -> fromProtocol(model, widgetLifetime)
    is TextWidgetPresentationModel -> fromProtocol(model, widgetLifetime)
    else -> null
  }

  private fun fromProtocol(
    model: MultipleTextValuesWidgetPresentationModel,
    widgetLifetime: Lifetime,
    widgetId: String,
    project: Project
  ) = object : DelegatingWidgetPresentation(widgetLifetime, model), StatusBarWidget.MultipleTextValuesPresentation {
    // No local popup is built. The request is forwarded with the widget's screen bounds, or with
    // null when they cannot be found, and null is returned so the status bar opens nothing itself.
    override fun getPopup(): ListPopup? {
      with(widgetLifetime) {
        if (isAlive) {
          model.showPopup.fire(getWidgetComponentScreenPosition())
        }
      }
      return null
    }

    override fun getSelectedValue(): String? = model.selectedValue.value

    override fun getIcon() = model.icon.value?.fromModel()

    // Returns null when the status bar is not an IdeStatusBarImpl, which is where
    // getWidgetComponent comes from, or when no component is registered for this ID.
    private fun getWidgetComponentScreenPosition(): RectangleModel? {
      val statusBar = WindowManager.getInstance().getStatusBar(project)
      if (statusBar !is IdeStatusBarImpl) {
        return null
      }
      val widgetComponent = statusBar.getWidgetComponent(widgetId) ?: return null
      return getComponentScreenBounds(widgetComponent)
    }

    // Returns the lifetime-guarded click consumer from DelegatingWidgetPresentation.
    override fun getClickConsumer(): Consumer<MouseEvent>? = super.getClickConsumer()
  }

  private fun fromProtocol(model: TextWidgetPresentationModel, widgetLifetime: Lifetime) =
    object : DelegatingWidgetPresentation(widgetLifetime, model), StatusBarWidget.TextPresentation {
      // Missing text shows as empty.
      override fun getText(): String = model.text.valueOrNull ?: ""

      // Missing alignment becomes 0f, the same value as Component.LEFT_ALIGNMENT.
      override fun getAlignment() = model.alignment.valueOrNull?.toFloat() ?: 0f
    }

  private fun fromProtocol(model: IconWidgetPresentationModel, widgetLifetime: Lifetime) =
    object : DelegatingWidgetPresentation(widgetLifetime, model), StatusBarWidget.IconPresentation {
      override fun getIcon(): Icon? = model.icon.value?.fromModel()
    }

  private fun fromProtocol(model: CustomWidgetModel, widgetLifetime: Lifetime, widgetId: String): StatusBarWidget? {
    // The Swing view is bound to the widget lifetime, so it lives as long as the map entry does.
    val component = model.content.getView(widgetLifetime)
    // The listener is installed on every component in the view's hierarchy as it exists now, so
    // children added later get no listener. A click on any child is forwarded only if it is a
    // button-1 click that is not a popup trigger and the root component is enabled. The root's
    // screen bounds are sent, not the child's.
    object : ClickListener() {
      override fun onClick(event: MouseEvent, clickCount: Int): Boolean {
        return if (!event.isPopupTrigger && event.button == MouseEvent.BUTTON1 && component.isEnabled) {
          model.click.fire(getComponentScreenBounds(component))
          true
        }
        else {
          true
        }
      }
    }.also {
      UIUtil.forEachComponentInHierarchy(component) { c -> it.installOn(c, true) }
    }

    return FrontendStatusBarModelListenerFromProtocolClosure6(widgetId, component)
  }

  /**
   * Base class for the three presentation kinds. It supplies tooltip, shortcut and click
   * forwarding, and reads the model's properties on each call instead of caching them.
   */
  private abstract class DelegatingWidgetPresentation(
    private val widgetLifetime: Lifetime,
    private val presentationModel: WidgetPresentationModel
  ) : StatusBarWidget.WidgetPresentation {
    override fun getTooltipText(): String? = presentationModel.tooltipText.value

    override fun getShortcutText(): String? = presentationModel.shortcutText.value

    /**
     * Built once per presentation, so the status bar gets the same consumer instance each time.
     * Clicks that arrive after the widget lifetime has ended are dropped rather than fired.
     */
    private val mouseClickConsumer = Consumer<MouseEvent> {
      with(widgetLifetime) {
        if (isAlive) {
          presentationModel.click.fire(it.toProtocol())
        }
      }
    }

    override fun getClickConsumer(): Consumer<MouseEvent>? = mouseClickConsumer

    // Screen rectangles are not transferred; placeholder rectangles fill the model.
    private fun MouseEvent.toProtocol(): MouseEventModel {
      val dummyRect = ComponentRect(-1, -1, -1, -1)
      // componentId is null when the event carries no component; otherwise it is looked up for the
      // application's current client session.
      val componentId = component?.let {
        ConverterStorage.getComponentId(it, ClientSessionsUtil.getCurrentSession(application))
      }
      return MouseEventModel(
        getID(), modifiersEx, x, y, clickCount, button, dummyRect, dummyRect, componentId
      )
    }
  }

  /**
   * AWT's locationOnScreen throws IllegalComponentStateException when the component is not
   * showing, so this works only for displayed components. For example, a 120x20 component at
   * screen point (300, 1000) becomes a rectangle model at 300,1000 sized 120x20.
   */
  private fun getComponentScreenBounds(component: Component): RectangleModel =
    Rectangle(component.locationOnScreen, component.size).toModel()
}
