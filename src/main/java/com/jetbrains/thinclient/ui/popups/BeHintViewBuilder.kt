/*
 * Turns a BeHint model into an IntelliJ hint on screen. Construction builds the content view,
 * converts the settings into HintManager flags and a timeout, and strips action buttons from the
 * content. show then waits for the focused data context and picks a placement from the hint's
 * position context: editor gutter, editor caret, a tree or table's selected item, a component, a
 * screen point, a lux panel, or a default spot in the focused window. Each path ends in
 * HintManagerImpl, and the optional hidden callback is wired either as the showHint hide action or
 * as a listener on a LightweightHint.
 */
package com.jetbrains.thinclient.ui.popups

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.hint.HintManagerImpl
import com.intellij.codeInsight.hint.HintUtil
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.ui.HintHint
import com.intellij.ui.HintListener
import com.intellij.ui.LightweightHint
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.getApplication
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BePosition
import com.jetbrains.rd.ide.model.BeHint
import com.jetbrains.rd.ide.model.BeHintDisplayFlags
import com.jetbrains.rd.ide.model.BeHintSettings
import com.jetbrains.rd.ide.model.BePopupPositionComponentContext
import com.jetbrains.rd.ide.model.BePopupPositionDirectTransferContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorGutterContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rd.ide.model.BePopupPositionTreeOrTableSelectedItemContext
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.bindable.views.contextProviders.BeContextProvider
import com.jetbrains.rd.ui.bindable.views.listControl.utils.tryGetSelectedItemBounds
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rdclient.editors.toEditor
import com.jetbrains.thinclient.lux.LuxClientService
import java.awt.Container
import java.awt.KeyboardFocusManager
import java.awt.Point
import java.util.EnumSet
import java.util.EventObject
import javax.swing.JComponent

@Suppress("UnstableApiUsage")
class BeHintViewBuilder(private val beHint: BeHint, private val lifetime: Lifetime) {
    /**
     * Built once per builder and tied to lifetime; every placement path displays this same Swing
     * component, so calling show twice reuses it.
     */
    private val hintComponent = beHint.content.getView(lifetime)

    /**
     * Bitwise OR of HintManager hide and update constants, filled in by the init block from the
     * hint settings.
     */
    private var flags: Int = 0
    /**
     * Passed as is to every HintManagerImpl call.
     */
    private var timeout: Int = 0

    /**
     * Read at hide time on the showHint path, but captured when the LightweightHint is prepared on
     * the editor and gutter paths, so it must be set before show to reach every path; it is also
     * invoked directly when there is no focused window.
     */
    private var onHintHiddenCallback: (() -> Unit)? = null

    companion object {
        private val logger = Logger.getInstance(BeHintViewBuilder::class.java)

        /**
         * Folds the set with bitwise OR starting from 0, so an empty set yields 0 and each flag
         * adds its HintManager bit; HideByEscape plus HideByAnyKey gives HIDE_BY_ESCAPE or
         * HIDE_BY_ANY_KEY. The when is used as an expression, so a new enum value fails to compile
         * until it is mapped.
         */
        fun decodeFlags(flagsEnum: EnumSet<BeHintDisplayFlags>): Int {
            return flagsEnum.fold(0) { acc, flag ->
                acc or when (flag) {
                    BeHintDisplayFlags.HideByEscape -> HintManager.HIDE_BY_ESCAPE
                    BeHintDisplayFlags.HideByAnyKey -> HintManager.HIDE_BY_ANY_KEY
                    BeHintDisplayFlags.HideByLookupItemChange -> HintManager.HIDE_BY_LOOKUP_ITEM_CHANGE
                    BeHintDisplayFlags.HideByTextChange -> HintManager.HIDE_BY_TEXT_CHANGE
                    BeHintDisplayFlags.HideByOtherHint -> HintManager.HIDE_BY_OTHER_HINT
                    BeHintDisplayFlags.HideByScrolling -> HintManager.HIDE_BY_SCROLLING
                    BeHintDisplayFlags.HideIfOutOfEditor -> HintManager.HIDE_IF_OUT_OF_EDITOR
                    BeHintDisplayFlags.UpdateByScrolling -> HintManager.UPDATE_BY_SCROLLING
                    BeHintDisplayFlags.HideByMouseover -> HintManager.HIDE_BY_MOUSEOVER
                    BeHintDisplayFlags.DontConsumeEscape -> HintManager.DONT_CONSUME_ESCAPE
                    BeHintDisplayFlags.HideByCaretMove -> HintManager.HIDE_BY_CARET_MOVE
                }
            }
        }
    }

    /**
     * Runs before any caller can reach show, so flags, timeout and the cleaned component are ready
     * for every placement path.
     */
    init {
        applySettings(beHint.settings)
        hideAllActionButtons(hintComponent)
    }

    private fun applySettings(settings: BeHintSettings): BeHintViewBuilder {
        flags = decodeFlags(settings.displayFlags)
        timeout = settings.timeout
        return this
    }

    /**
     * A missing position falls back to ABOVE, the same as TOP.
     */
    private fun decodePosition(pos: BePosition?): Short = when (pos) {
        null, BePosition.TOP -> HintManager.ABOVE
        BePosition.BOTTOM -> HintManager.UNDER
        BePosition.RIGHT -> HintManager.RIGHT
        BePosition.LEFT -> HintManager.LEFT
    }

    /**
     * Returns the builder so it can be chained before show.
     */
    fun setOnHintHiddenCallback(onHintHidden: () -> Unit): BeHintViewBuilder {
        onHintHiddenCallback = onHintHidden
        return this
    }

    /**
     * Nothing is displayed synchronously: placement runs only in onSuccess of the focus data
     * context future, so if the future is rejected neither the hint nor the callback happens.
     */
    fun show() {
        val dataContextFuture = DataManager.getInstance().dataContextFromFocusAsync

        dataContextFuture.onSuccess { dataContext ->
            when (val context = beHint.context.valueOrNull) {
                is BePopupPositionEditorGutterContext -> {
                    val editor = context.editorId.toEditor()
                    showGutterHint(
                        editor,
                        context.line,
                        context.horizontalOffset,
                        decodePosition(context.position)
                    )
                }

                is BePopupPositionEditorContext -> {
                    // Editor placement anchors at the caret, on the side chosen by the context
                    // position.
                    val editor = context.editorId.toEditor()
                    showEditorHint(editor, decodePosition(context.position))
                }

                is BePopupPositionTreeOrTableSelectedItemContext -> {
                    // Resolves the tree or table from its data id in the current client session; a
                    // lookup miss or a missing selection leads to the default location below.
                    val convertedComponent = ConverterStorage
                        .getInstance(ClientSessionsUtil.getCurrentSession(getApplication()))
                        .tryGetComponentByDataId(context.componentId)

                    val bounds = convertedComponent?.tryGetSelectedItemBounds()

                    if (bounds != null) {
                        // Anchors at the right edge and vertical middle of the selected item:
                        // bounds at (10, 20) sized 100x30 give (110, 35) in the component's
                        // coordinates.
                        val newPoint = Point(
                            bounds.point.point.x + bounds.dimension.width,
                            bounds.point.point.y + bounds.dimension.height / 2
                        )

                        showHint(RelativePoint(bounds.component, newPoint))
                    } else {
                        // Fallback case
                        showHintInDefaultLocation()
                    }
                }

                is BePopupPositionComponentContext -> {
                    // The project from the focused data context goes to BeContextProvider; a null
                    // point from it falls back to the default location.
                    val project = CommonDataKeys.PROJECT.getData(dataContext!!)

                    val point = BeContextProvider.getPointFromContext(project, context, null)
                    if (point != null) {
                        showHint(point)
                    } else {
                        showHintInDefaultLocation()
                    }
                }

                is BePopupPositionScreenPointContext -> {
                    // The context coordinates are used as an absolute screen point.
                    val point = RelativePoint(Point(context.x, context.y))
                    showHint(point)
                }

                is BePopupPositionDirectTransferContext -> {
                    // Coordinates are relative to the lux panel; when the panel cannot be found,
                    // show returns with nothing displayed and the hidden callback is not called.
                    val luxComponent = LuxClientService.instance.getComponentById(context.luxId)
                    val component = luxComponent?.panel;
                    if (component == null) {
                        return@onSuccess
                    }

                    val point = RelativePoint(
                        component,
                        Point(context.x, context.y)
                    )

                    showHint(point)
                }

                else -> {
                    // Any other or absent context falls back to the focused window.
                    showHintInDefaultLocation()
                }
            }
        }
    }

    private fun showHintInDefaultLocation() {
        val activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusedWindow

        if (activeWindow != null) {
            // Places the hint 50 pixels in from the left and 50 up from the bottom of the focused
            // window; a window 800 high gives (50, 750).
            val defaultLocation = RelativePoint(activeWindow, Point(50, activeWindow.height - 50))
            showHint(defaultLocation)
        } else {
            // The hidden callback still runs here, so a caller sees the same end signal as when a
            // shown hint closes.
            onHintHiddenCallback?.invoke()
            logger.error("Active window is null. Unable to show hint")
        }
    }

    /**
     * HintManagerImpl shows the component at the point and calls the hidden callback from its hide
     * action.
     */
    private fun showHint(point: RelativePoint) {
        HintManagerImpl.getInstanceImpl()
            .showHint(hintComponent, point, flags, timeout) {
                onHintHiddenCallback?.invoke()
            }
    }

    private fun showGutterHint(editor: Editor, lineNumber: Int, horizontalOffset: Int, position: Short) {
        val hint = prepareLightweightHint()

        // Created at the origin point; updateBackground then sets its colors before it is handed
        // to showGutterHint.
        val hint1 = HintHint(editor, Point())

        updateBackground(hint1, hintComponent)

        HintManagerImpl.getInstanceImpl()
            .showGutterHint(
                hint,
                editor,
                lineNumber,
                horizontalOffset,
                flags,
                timeout,
                false,
                hint1
            )
    }

    private fun showEditorHint(editor: Editor, position: Short) {
        val hint = prepareLightweightHint()

        // The caret's logical position is the anchor; getHintPosition turns it into a point on the
        // requested side of the caret.
        val constraint = editor.caretModel.logicalPosition

        val point = HintManagerImpl.getHintPosition(hint, editor, constraint, position)

        val hint1 = HintManagerImpl.createHintHint(editor, point, hint, position)
            .setShowImmediately(true)

        updateBackground(hint1, hintComponent)

        HintManagerImpl.getInstanceImpl()
            .showEditorHint(
                hint,
                editor,
                point,
                flags,
                timeout,
                false,
                hint1
            )
    }

    private fun prepareLightweightHint(): LightweightHint {
        // Each call wraps the shared hintComponent in a new LightweightHint.
        val lightweightHint = LightweightHint(hintComponent)

        // When the model fires onHidden within lifetime, the hint is closed once; later fires are
        // ignored.
        beHint.onHidden.adviseOnce(lifetime) {
            lightweightHint.hide()
        }

        onHintHiddenCallback?.let { cb ->
            lightweightHint.addHintListener(object : HintListener {
                override fun hintHidden(event: EventObject) {
                    // The listener removes itself first, so the callback runs once per hint even
                    // if hide events repeat.
                    lightweightHint.removeHintListener(this)
                    cb()
                }
            })
        }

        return lightweightHint
    }

    /**
     * Makes the hint's text background match the content's HintLabel so the hint frame and its
     * content share one color.
     */
    private fun updateBackground(hint: HintHint, component: JComponent): HintHint {
        // Special case for regular hints
        if (component is HintUtil.HintLabel) {
            hint.setTextBg(component.background)

        } else {
            // Find hint's actual label
            val hintLabel = UIUtil.findComponentOfType(component, HintUtil.HintLabel::class.java)

            // Paint all parent nodes of HintLabel with its background
            if (hintLabel != null) {
                // Walks up from the label to the content root, painting every ancestor including
                // the root; the loop ends because findComponentOfType returns a descendant of
                // component, and afterwards component.background equals the label background.
                var componentToPaint: Container = hintLabel
                while (componentToPaint != component) {
                    componentToPaint = componentToPaint.parent
                    componentToPaint.background = hintLabel.background
                }

                hint.setTextBg(component.background)
            } else {
                // Unable to find hint's label. Use custom background
                hint.setBorderColor(HintUtil.getHintBorderColor())
                // Without a label, the standard hint border and information colors are used
                // instead.
                hint.setTextBg(HintUtil.getInformationColor())
            }
        }

        return hint
    }

    private fun hideAllActionButtons(component: JComponent) {
        // Disabled as well as hidden, so the buttons neither show nor respond while the content is
        // displayed as a hint.
        for (actionButton in UIUtil.findComponentsOfType(component, ActionButton::class.java)) {
            actionButton.isEnabled = false
            actionButton.isVisible = false
        }
    }
}
