/*
 * Turns a protocol balloon model into a platform balloon and keeps it in place. loadBalloon builds
 * the balloon from the model settings and ties its disposal and hiding to the lifetime.
 * showBalloon shows it once the focused data context is ready. The position tracker then
 * recomputes the anchor through the getLocation overloads, which resolve each position-context
 * kind and fall back to a point near the active window. lastVisibleLocation is shared by the
 * tracker and the editor guess, so a balloon whose anchor scrolls out of view stays at its last
 * visible point.
 */
package com.jetbrains.thinclient.ui.popups

import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Disposer
import com.intellij.ui.awt.AnchoredPoint
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.awt.RelativeRectangle
import com.intellij.util.application
import com.intellij.util.ui.PositionTracker
import com.jetbrains.rd.ide.model.BeBalloon
import com.jetbrains.rd.ide.model.BePopupPositionComponentContext
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionDirectTransferContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorGutterContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rd.ide.model.BePopupPositionTreeOrTableSelectedItemContext
import com.jetbrains.rd.platform.colors.toColor
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.bindable.views.contextProviders.BeContextProvider
import com.jetbrains.rd.ui.bindable.views.listControl.utils.tryGetSelectedItemBounds
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdclient.editors.toEditorOrNull
import com.jetbrains.thinclient.lux.LuxClientService

import java.awt.Component
import java.awt.KeyboardFocusManager
import java.awt.Point

import javax.swing.JComponent
import javax.swing.SwingUtilities

import kotlin.math.max

/**
 * Binds a [BeBalloon] to the UI-side [Balloon] popup. The platform's own [Balloon] implementation is used,
 * configured with settings of the model. Positioning the popup is implemented inside [BalloonPositionTracker].
 *
 * Lifetime handling:
 * - The `hideWithResult` signal is fired when the [Balloon] is closed while the [lifetime] is still alive.
 * - When the [lifetime] of the [BeBalloon] is terminated, the [Balloon] is hidden.
 */
internal class BalloonViewControl(private val model: BeBalloon, private val lifetime: Lifetime) {

  companion object {
    /**
     * Logs under the ThinClientPopupsHost category, not under this class.
     */
    private val logger = logger<ThinClientPopupsHost>()
  }

  /**
   * Last anchor point known to lie inside its component's visible area, or a point clamped into
   * that area; null until the tracker first computes a location.
   */
  private var lastVisibleLocation: RelativePoint? = null

  /**
   * The balloon is built at once but shown only after the focus data context arrives
   * asynchronously, and the updateLayout subscription is made only at that point.
   */
  fun showBalloon() {
    val balloon = loadBalloon()
    DataManager.getInstance().dataContextFromFocusAsync.onSuccess { dataContext ->
      balloon.show(dataContext)

      model.updateLayout.advise(lifetime) {
        // Revalidation is posted to the event dispatch thread whichever thread fires the signal.
        SwingUtilities.invokeLater { balloon.revalidate() }
      }
    }
  }

  private fun loadBalloon(): Balloon {
    // The content view is bound to the same lifetime as the balloon.
    val content = model.content.getView(lifetime)
    val beSettings = model.settings
    // Disposable nested in the lifetime; the balloon is disposed together with it.
    val balloonDisposable: Disposable = lifetime.createNestedDisposable()
    val balloon = JBPopupFactory.getInstance().createBalloonBuilder(content)
      .setBorderColor(beSettings.borderColor.toColor())
      .setFillColor(beSettings.fillColor.toColor())
      .setShowCallout(beSettings.showCallout)
      .setCloseButtonEnabled(beSettings.closeButtonEnabled)
      .setFadeoutTime(beSettings.fadeoutTime)
      .setAnimationCycle(beSettings.animationCycle)
      .setClickHandler({}, beSettings.closeOnClick)
      .setDialogMode(beSettings.dialogMode)
      .setTitle(beSettings.title)
      .setShadow(beSettings.shadow)
      .setSmallVariant(beSettings.smallVariant)
      .setBlockClicksThroughBalloon(beSettings.blockClicks)
      .setRequestFocus(beSettings.requestFocus)
      .setDisposable(balloonDisposable)
      .setHideOnFrameResize(beSettings.hideOnFrameResize)
      .setHideOnLinkClick(beSettings.hideOnLinkClick)
      .setHideOnAction(beSettings.hideOnAction)
      .setHideOnClickOutside(beSettings.hideOnClickOutside)
      .setHideOnKeyOutside(beSettings.hideOnKeyOutside)
      .createBalloon()

    // The balloon is hidden here while the lifetime is terminating, so the onClosed listener below
    // sees it as not alive and does not report a result back to the model.
    lifetime.onTermination {
      if (logger.isTraceEnabled) logger.trace("caught `lifetime.onTermination`. Hiding the ui balloon.")
      Disposer.dispose(balloonDisposable)
      balloon.hide()
    }

    balloon.addListener(object : JBPopupListener {
      override fun onClosed(event: LightweightWindowEvent) {
        if (logger.isTraceEnabled) logger.trace("caught `balloon onClosed`. Firing `hideWithResult` signal with result=${event.isOk}.")

        if (lifetime.isNotAlive) {
          if (logger.isTraceEnabled) logger.trace("ignore `balloon onClosed`: lifetime is dead")
        } else {
          if (logger.isTraceEnabled) logger.trace("handle `balloon onClosed`: lifetime is alive. Firing `hideWithResult` signal with result=${event.isOk}.")
          // Only a close that happens while the lifetime is alive reports back, passing whether
          // the popup closed with an OK result.
          model.hideWithResult.fire(event.isOk)
        }
      }
    })

    return balloon
  }

  private fun Balloon.show(dataContext: DataContext) {
    if (logger.isTraceEnabled) logger.trace("showing balloon in UI.")
    // The context may be unset, in which case every location falls back to the default point.
    val context = model.context.valueOrNull

    // Without a context or a position in it, the balloon is placed above its anchor.
    val position = context?.position
      ?.let { BeUtil.toBalloonPosition(it) }
      ?: Balloon.Position.above

    // The initial location is computed once, only to choose the component the tracker follows.
    val initialLocation = getLocation(context, this, dataContext)

    val originalComponent = initialLocation.originalComponent
    // When the original component is a window, track the component resolved by the point instead.
    val trackingComponent =
      if (originalComponent is java.awt.Window) initialLocation.component
      else originalComponent

    val tracker = BalloonPositionTracker(context, dataContext, trackingComponent)
    show(tracker, position)
  }

  private inner class BalloonPositionTracker(
    private val context: BePopupPositionContext?,
    private val dataContext: DataContext,
    component: Component,
  ) : PositionTracker<Balloon>(component) {

    /**
     * Called by the platform on each layout. If the component is not a JComponent, the fresh point
     * is always used. Otherwise a point inside the visible rectangle is used and remembered.
     */
    override fun recalculateLocation(balloon: Balloon): RelativePoint {
      val location = getLocation(context, balloon, dataContext)

      val component = location.originalComponent as? JComponent
      val visibleRect = component?.visibleRect
      return if (visibleRect == null || visibleRect.contains(location.originalPoint)) {
        lastVisibleLocation = location
        location
      }
      else {
        // When the anchor is outside the visible area, the previously remembered point is kept so
        // the balloon does not jump. Only when none exists is the point clamped into the visible
        // rectangle with fitTo and remembered.
        lastVisibleLocation ?: RelativePoint(
          location.originalComponent,
          BeUtil.fitTo(location.originalPoint, visibleRect)
        ).also {
          lastVisibleLocation = it
        }
      }
    }

  }

  /**
   * Dispatches on the context kind. A null context, an unknown kind or any lookup that yields null
   * falls back to getDefaultLocation.
   */
  private fun getLocation(context: BePopupPositionContext?, balloon: Balloon, dataContext: DataContext): RelativePoint {
    val location = when (context) {
      is BePopupPositionEditorContext -> {
        // An editor id that no longer resolves to an editor gives null and thus the default
        // location.
        context.editorId.toEditorOrNull()?.let { getLocation(context, it, balloon) }
      }

      is BePopupPositionTreeOrTableSelectedItemContext -> {
        // The component is looked up by its data id in the current session's converter storage.
        // Without a selected item, the result is null.
        val storage = ConverterStorage.getInstance(ClientSessionsUtil.getCurrentSession(application))
        val component = storage.tryGetComponentByDataId(context.componentId)
        component?.tryGetSelectedItemBounds()?.let { getLocation(it) }
      }

      is BePopupPositionComponentContext -> {
        val project = CommonDataKeys.PROJECT.getData(dataContext)
        // The balloon's preferred size is passed so the provider can place the point with the
        // popup's size in mind.
        BeContextProvider.getPointFromContext(project, context, balloon.preferredSize)
      }

      is BePopupPositionDirectTransferContext -> {
        LuxClientService.instance
          .getComponentById(context.luxId)?.panel?.let {
            // The coordinates are taken relative to the panel of the component found by its id.
            RelativePoint(it, Point(context.x, context.y))
          }
      }

      is BePopupPositionScreenPointContext -> {
        // A screen point with no component; the coordinates are used as given.
        RelativePoint(Point(context.x, context.y))
      }

      else -> {
        null
      }
    }
    return location ?: getDefaultLocation()
  }

  private fun getDefaultLocation(): RelativePoint {
    logger.warn("Balloon location cannot be determined - showing in default position")
    val activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
    if (activeWindow != null) {
      // This is 50 pixels right of and 50 pixels above the active window's bottom-left corner.
      return AnchoredPoint(AnchoredPoint.Anchor.BOTTOM_LEFT, activeWindow, Point(50, -50))
    }
    // With no active window, the balloon goes to the screen origin.
    return RelativePoint(Point())
  }

  private fun getLocation(rectangle: RelativeRectangle): RelativePoint {
    val originalPoint = rectangle.point.originalPoint
    // The point is the right edge and the vertical middle of the rectangle. For example, origin
    // (10, 20) and size 100x16 give (109, 28). For a zero width, max keeps x at the left edge.
    val pointOnComponent = Point(originalPoint.x + max(0, rectangle.dimension.width - 1), originalPoint.y + rectangle.dimension.height / 2)
    return RelativePoint(rectangle.point.originalComponent, pointOnComponent)
  }

  private fun getLocation(context: BePopupPositionEditorContext, editor: Editor, balloon: Balloon): RelativePoint =
    when (context) {
      is BePopupPositionEditorAnchorContext -> {
        val anchor = context.anchor
        // The anchor's line, column and leansForward flag are mapped to pixels on the editor
        // content component.
        val logicalPosition = LogicalPosition(anchor.line, anchor.column, anchor.leansForward)
        val point = editor.logicalPositionToXY(logicalPosition)
        RelativePoint(editor.contentComponent, point)
      }

      is BePopupPositionEditorGutterContext -> {
        // The gutter context requires an EditorImpl, because the overload casts to it.
        getLocation(context, editor)
      }

      else -> {
        guessBestPopupLocation(editor, balloon)
      }
    }

  private fun guessBestPopupLocation(editor: Editor, balloon: Balloon): RelativePoint {
    val popupFactory = JBPopupFactory.getInstance()

    val last = lastVisibleLocation
    // When the caret-based best location is not visible, the last visible point is reused if there
    // is one.
    if (!popupFactory.isBestPopupLocationVisible(editor) && last != null) {
      return last
    }

    val bestLocation = popupFactory.guessBestPopupLocation(editor)
    // When there is room above the caret line for the balloon, the point moves up one line. For
    // example, with lineHeight 18 and balloon height 60, y=200 exceeds 78 and becomes 182. The
    // check reads point, but the shift is applied to originalPoint.
    if (bestLocation.point.y > editor.lineHeight + balloon.preferredSize.height) {
      bestLocation.originalPoint.translate(0, -editor.lineHeight)
      return RelativePoint(bestLocation.originalComponent, bestLocation.originalPoint)
    }

    return bestLocation
  }

  private fun getLocation(
    context: BePopupPositionEditorGutterContext,
    editor: Editor,
  ): RelativePoint {
    // Any Editor that is not an EditorImpl makes this cast throw.
    val impl = editor as EditorImpl
    val gutterPart = impl.gutterComponentEx
    val dotPt = impl.logicalPositionToXY(LogicalPosition(context.line, 0))
    // Without a single icon, x falls back to the middle of the icons area. For example, an offset
    // of 30 and a width of 16 give 38.
    val x = tryGuessGutterX(gutterPart, context.line) ?: (gutterPart.iconAreaOffset + gutterPart.iconsAreaWidth / 2)
    // dotPt.y is the top of the line, so adding half the line height centres the point. For
    // example, top 180 and height 18 give 189.
    val y = dotPt.y + impl.lineHeight / 2
    return RelativePoint(gutterPart, Point(x, y))
  }

  /**
   * Tries to guess the x coordinate on the gutter line where a popup should be shown.
   * Returns null unless the line has exactly one gutter icon renderer with a known center point.
   */
  private fun tryGuessGutterX(gutterPart: EditorGutterComponentEx, line: Int) =
    gutterPart
      .getGutterRenderers(line)
      .filterIsInstance<GutterIconRenderer>()
      .takeIf { it.size == 1 }
      ?.single()
      ?.let(gutterPart::getCenterPoint)
      ?.x
}
