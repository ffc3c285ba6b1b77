/*
 * Shows a question-style hint in the editor for each popup action the backend publishes, and keeps
 * it in step with that reactive value. Each non-null PopupActionModel opens a new hint lifetime
 * from hintLifetimes. showAutoImportPopup checks the editor, the auto-import setting, the UI
 * context timestamps and any active parameter info before it builds a label and shows it through
 * HintManagerImpl. Ending a lifetime hides its hint, so starting a new one always closes the
 * previous one. The model is kept in popupActionModel so that reshowAutoImportPopup and scrolling
 * can show the hint again.
 */
package com.jetbrains.rdclient.intentions

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.hint.HintManagerImpl
import com.intellij.codeInsight.hint.HintUtil
import com.intellij.codeInsight.hint.ParameterInfoControllerBase
import com.intellij.codeInsight.hint.ScrollAwareHint
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.runAndLogException
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.ui.ColorUtil
import com.intellij.ui.HintHint
import com.intellij.ui.LightweightHint
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.ide.editor.calculateVisibleRange
import com.jetbrains.rd.ide.model.PopupActionAnchoring
import com.jetbrains.rd.ide.model.PopupActionModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.ui.util.RichTextHtmlUtils
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rd.util.threading.coroutines.lifetimedCoroutineScope
import com.jetbrains.rdclient.FrontendBundle
import com.jetbrains.rdclient.document.textControlId
import com.jetbrains.rdclient.editors.toEditorOrNull
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.services.uiContext.UiContextManager
import javax.swing.JComponent
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FrontendActionPopupHost(val project: Project, val coroutineScope: CoroutineScope) : LifetimedService() {

  companion object {
    internal val logger = logger<FrontendActionPopupHost>()

    // Used for cases where intention action's text spans a single line
    private val SINGLE_LINE_ATTRIBUTES = TextAttributes().apply {
      effectColor = HintUtil.getHintBorderColor()
      effectType = EffectType.LINE_UNDERSCORE
    }

    // Used for cases where intention action's text spans multiple lines
    private val MULTILINE_ATTRIBUTES = TextAttributes().apply {
      effectColor = HintUtil.getHintBorderColor()
      effectType = EffectType.BOXED
    }
  }

  /**
   * Set while the backend value is non-null and cleared when its view lifetime ends;
   * reshowAutoImportPopup does nothing while it is null.
   */
  private var popupActionModel: PopupActionModel? = null

  /**
   * Each next() ends the previous lifetime, which runs that bracket's closing block and hides the
   * earlier hint before a new one can appear.
   */
  private val hintLifetimes = SequentialLifetimes(serviceLifetime)

  init {
    // Subscribes on the UI thread, because showAutoImportPopup asserts it is on the EDT.
    serviceLifetime.launchOnUi {
      bindWithModel()
    }
  }

  private fun bindWithModel() {
    val backend = IdeBackend.getInstance(project)

    // viewNotNull calls the handler only for non-null values, with a lifetime that ends when the
    // value changes or becomes null.
    backend.solution.actionPopupSession.popupAction.viewNotNull(serviceLifetime) { lt, popupActionModel ->
      try {
        // bracketIfAlive runs the first block only while lt is alive and runs the second when lt
        // ends, so the stored model and the hint are cleared together.
        lt.bracketIfAlive({
                            this.popupActionModel = popupActionModel
                            val lifetime = hintLifetimes.next()
                            showAutoImportPopup(popupActionModel = popupActionModel,
                                                lifetime = lifetime)
                          }, {
                            this.popupActionModel = null
                            hintLifetimes.terminateCurrent()
                          })
      }
      catch (t: Throwable) {
        logger.error(t)
        // Clearing the backend value after a failure ends this view, so the same model is not
        // handled again.
        backend.solution.actionPopupSession.popupAction.value = null
      }
    }
  }

  /**
   * Gives the text of the first shortcut bound to the show-intentions action, or null when there
   * is no shortcut or the lookup throws; the exception is logged, not rethrown.
   */
  private fun getSuffixText(): String? {
    val actionManager = ActionManager.getInstance()
    var altEnter: AnAction? = null

    logger.runAndLogException {
      altEnter = actionManager.getAction(IdeActions.ACTION_SHOW_INTENTION_ACTIONS)
    }

    return altEnter?.shortcutSet?.shortcuts?.firstOrNull()?.let { KeymapUtil.getShortcutText(it) }
  }

  /**
   * Each early return leaves the lifetime alive but showing nothing, until the next model or
   * reshow starts a new lifetime.
   */
  private fun showAutoImportPopup(popupActionModel: PopupActionModel, lifetime: LifetimeDefinition) {
    ThreadingAssertions.assertEventDispatchThread()
    val editor = popupActionModel.textControlId.toEditorOrNull() ?: return

    if (!IdeBackend.getInstance(project).isAutoImportEnabled(editor)) {
      return
    }
    // Stale timestamps mean the UI context has changed since the backend computed this popup.
    if (!UiContextManager.getInstance(project).isActualValues(popupActionModel.timestamps)) {
      return
    }
    if (editor.textControlId != popupActionModel.textControlId) {
      return
    }

    if (ParameterInfoControllerBase.existsForEditor(editor)) {
      if (logger.isTraceEnabled) {
        logger.trace("Don't show auto import hint if parameter info is active.")
      }
      return
    }

    val startOffset = popupActionModel.startOffset
    val endOffset = popupActionModel.endOffset
    // An offset past the end of the text, for example after the document shrank, cannot be mapped
    // to a line.
    if (endOffset > editor.document.textLength)
      return

    val startLine = editor.document.getLineNumber(startOffset)
    val endLine = editor.document.getLineNumber(endOffset)
    val textAttributes = if (startLine == endLine) SINGLE_LINE_ATTRIBUTES else MULTILINE_ATTRIBUTES
    val captionHtml = if (popupActionModel.escapeAndHighlight)
      RichTextHtmlUtils.escapeAndHighlight(popupActionModel.caption)
    else
      popupActionModel.caption.toString()
    val shortcutColor = ColorUtil.toHex(HintUtil.SHORTCUT_FOREGROUND_COLOR)
    // With a shortcut, the caption is formatted together with the colored shortcut text; without
    // one, only the caption HTML is used.
    val caption = getSuffixText()?.let {
      FrontendBundle.message("editor.auto.import.caption_0.shortcut_color_1.shortcut_suffix_2",
                             captionHtml,
                             shortcutColor,
                             it)
    } ?: captionHtml
    val icon = popupActionModel.icon?.let { fromModel(it) }
    val label = HintUtil.createQuestionLabel(caption, icon).apply {
      isFocusable = false
    }
    // ScrollAwareHint lets the hint manager call editorScrolled when the editor scrolls.
    val hint = object : LightweightHint(label), ScrollAwareHint {
      override fun show(parentComponent: JComponent, x: Int, y: Int, focusBackComponent: JComponent?, hintHint: HintHint) {
        // Takes 3 from the top inset for the vertical insets and 1 from the left inset for the
        // horizontal ones, and marks the hint to appear at once and to close only when closed
        // explicitly.
        val h = hintHint
          .setBorderInsets(JBUI.insets(hintHint.borderInsets.top - 3, hintHint.borderInsets.left - 1))
          .setShowImmediately(true)
          .setExplicitClose(true)

        super.show(parentComponent, x, y, focusBackComponent, h)
      }

      override fun editorScrolled() {
        @Suppress("UnstableApiUsage")
        val visibleArea = editor.calculateVisibleRange()
        // If either end of the range is still visible, the hint is shown again with no delay; this
        // starts a new lifetime, which hides the current hint first.
        if (visibleArea.contains(startOffset) || visibleArea.contains(endOffset)) {
          reshowAutoImportPopup(0.milliseconds)
        }
      }
    }

    val anchoring = popupActionModel.anchoring
    // The when covers all three anchorings, and the HintManager constant is converted to Short for
    // the hint APIs.
    val anchor = when (anchoring) {
      PopupActionAnchoring.Above -> HintManager.ABOVE
      PopupActionAnchoring.Right -> HintManager.RIGHT
      PopupActionAnchoring.Under -> HintManager.UNDER
    }.toShort()

    // The position comes from displayOffset, which can differ from the highlighted start and end
    // offsets.
    val displayPoint = HintManagerImpl.getHintPosition(
      hint, editor,
      editor.offsetToVisualPosition(popupActionModel.displayOffset), anchor)

    // The hint is shown only if no later next() or hideHint has already ended this lifetime, and
    // it is hidden when the lifetime ends.
    lifetime.bracketIfAlive({
                              HintManagerImpl.getInstanceImpl().showQuestionHint(editor,
                                                                                 startOffset, endOffset, displayPoint, textAttributes,
                                                                                 hint,
                                                                                 FrontendQuestionAction(logger, editor, popupActionModel),
                                                                                 712,
                                                                                 anchor)
                            }, {
                              hint.hide()
                            })
  }

  /**
   * Hides the hint by ending the current lifetime; popupActionModel stays set, so a later reshow
   * can bring the hint back.
   */
  fun hideHint() {
    ThreadingAssertions.assertEventDispatchThread()
    hintLifetimes.terminateCurrent()
  }

  fun reshowAutoImportPopup(delay: Duration) {
    if (popupActionModel == null)
      return

    // Taking the lifetime before the launch hides any visible hint at once, even while the delay
    // is still pending.
    val lifetime = hintLifetimes.next()

    // UNDISPATCHED runs the coroutine in the caller's thread until its first suspension, the
    // delay.
    coroutineScope.launch(Dispatchers.EDT, CoroutineStart.UNDISPATCHED) {
      // The block is cancelled when the lifetime ends, so a newer reshow or hideHint drops a
      // pending delay.
      lifetimedCoroutineScope(lifetime) {
        if (logger.isTraceEnabled) {
          logger.trace("Auto import hint will be shown after $delay.")
        }

        delay(delay)

        // The model is read again after the delay, because it may have been cleared in the
        // meantime.
        showAutoImportPopup(popupActionModel = popupActionModel ?: return@lifetimedCoroutineScope,
                            lifetime = lifetime)
      }
    }
  }

}
