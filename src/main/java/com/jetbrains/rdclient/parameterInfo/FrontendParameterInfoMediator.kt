/*
 * Connects a parameter-info session, described by a reactive ParameterInfoContextsModel, to the
 * IDE's parameter info popup in one editor. The factory `new` registers the mediator with a host,
 * turns off hover popups for the session's lifetime and subscribes `update` to the model's
 * context. On each context change, `update` either creates a popup through the
 * ShowParameterInfoHandler list, asks the existing controller to refresh through the
 * ExternalParameterInfoChangesProvider topic, or disposes it. The controller is always located by
 * the initial parameter-list start offset. When the lifetime ends, pending alarm requests are
 * cancelled and one last change is fired at that offset.
 */
package com.jetbrains.rdclient.parameterInfo

import com.intellij.codeInsight.hint.ExternalParameterInfoChangesProvider
import com.intellij.codeInsight.hint.ParameterInfoControllerBase
import com.intellij.codeInsight.hint.ShowParameterInfoContext
import com.intellij.codeInsight.hint.ShowParameterInfoHandler
import com.intellij.lang.Language
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorMouseHoverPopupControl
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.Alarm
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.ide.model.ParameterInfoContext
import com.jetbrains.rd.ide.model.ParameterInfoContextsModel
import com.jetbrains.rd.ide.model.SignatureItemModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.valueOrDefault

@Suppress("UnstableApiUsage")
class FrontendParameterInfoMediator private constructor(
  val lifetime: Lifetime,
  private val editor: Editor,
  private val project: Project,
  private val model: ParameterInfoContextsModel
) {
  private val alarmFrontendUpdate = Alarm()
  private val updatePublisher = project.messageBus.syncPublisher(ExternalParameterInfoChangesProvider.TOPIC)
  /**
   * Set only while `update` runs. `update` requires it to be false, so a context change fired from
   * inside an update throws instead of nesting.
   */
  internal var reentrancyGuard = false
  /**
   * Makes the first update dispose, exactly once, any controller already sitting at the initial
   * offset, so the session starts from its own popup.
   */
  private var firstTime = true

  companion object {
    private val LOG: Logger = Logger.getInstance(FrontendParameterInfoMediator::class.java)
    private const val DELAY_MS = 200
    fun new(lifetime: Lifetime,
            editor: Editor,
            project: Project,
            model: ParameterInfoContextsModel,
            holder: FrontendParameterInfoHost
    ): FrontendParameterInfoMediator {
      if (LOG.isTraceEnabled) {
        LOG.trace("Create ${FrontendParameterInfoMediator::class.simpleName} with initial range ${model.initialContext.range}.")
      }
      val mediator = FrontendParameterInfoMediator(lifetime, editor, project, model)
      holder.registerParameterInfoMediator(lifetime, mediator)
      // Popups are disabled now and re-enabled when the lifetime terminates, and only if the
      // lifetime is still alive.
      lifetime.bracketIfAlive({ EditorMouseHoverPopupControl.disablePopups(editor) }, { EditorMouseHoverPopupControl.enablePopups(editor) })
      // Subscribing last means `update` can only run after the host registration and the popup
      // suppression are in place.
      mediator.attachToModel()
      return mediator
    }
  }


  // public API
  val items: List<SignatureItemModel>
    get() {
      assertLifetime()
      return parameterInfoContext().items
    }

  val matchedSignature: Int?
    get() {
      assertLifetime()
      return parameterInfoContext().matchedSignature;
    }

  /**
   * Read from `initialContext`, not the current context, so this offset stays fixed while `range`
   * moves. The controller lookup depends on that.
   */
  val initialStartParameterList: Int; get() {
    assertLifetime()
    return model.initialContext.range.from
  }

  val range: TextRange; get() {
    assertLifetime()
    return parameterInfoContext().range.let { (from, to) -> TextRange(from, to) }
  }


  // private API

  private fun parameterInfoContext(): ParameterInfoContext {
    // Until the model's context has a value, the initial context stands in for it.
    return model.context.valueOrDefault(model.initialContext)
  }

  private fun assertLifetime() {
    LOG.assertTrue(lifetime.isAlive, "lifetime.isAlive")
  }

  /**
   * Looked up again on every access, never cached, so a disposed controller stops being found.
   */
  private val parameterInfoController: ParameterInfoControllerBase?
    get() = ParameterInfoControllerBase.findControllerAtOffset(editor, initialStartParameterList)

  @RequiresEdt(generateAssertion = false)
  private fun update(ctx: ParameterInfoContext) {
    if (!lifetime.isAlive) return
    require(!reentrancyGuard)
    try {
      reentrancyGuard = true

      if (LOG.isTraceEnabled) LOG.trace("Updating...")

      if (firstTime) {  // Drop the controller that existed before the first update
        parameterInfoController?.let {
          if (LOG.isTraceEnabled) LOG.trace("Dropping the previous controller")
          Disposer.dispose(it)
        }
        firstTime = false
      }

      val existingController = parameterInfoController
      // Example: no controller, suppressSuggestion true and not forced by the user, so nothing is
      // shown. An existing controller under the same flags is disposed and
      // `hintContextuallyDisposed` is fired.
      when (existingController) {
        null -> {
          if (LOG.isTraceEnabled) LOG.trace("Create parameter info")

          if (ctx.suppressSuggestion) {
            if (model.initialContext.isForcedByUser) createParameterInfo() else return
          } else {
            createParameterInfo()
          }
        }
        else -> {
          if (LOG.isTraceEnabled) LOG.trace("Update parameter info")

          if (ctx.suppressSuggestion) {
            if (model.initialContext.isForcedByUser) {
              updatePublisher.fireChangeAtOffset(editor, initialStartParameterList)
            } else {
              Disposer.dispose(existingController)
              model.hintContextuallyDisposed.fire()
            }
          } else {
            updatePublisher.fireChangeAtOffset(editor, initialStartParameterList)
          }
        }
      }
    }
    finally {
      // Reset in `finally` so that an exception in one update doesn't make every later update fail
      // the `require`.
      reentrancyGuard = false
    }
  }

  private fun attachToModel() {
    model.context.advise(lifetime, this::update)

    // Captured now because the getter asserts a live lifetime, and that assertion would fail
    // inside the termination callback.
    val startParameterList = initialStartParameterList
    lifetime.onTermination {
      if (LOG.isTraceEnabled) LOG.trace("Parameter info session lifetime is terminated.")
      alarmFrontendUpdate.cancelAllRequests()
      updatePublisher.fireChangeAtOffset(editor, startParameterList)
    }
  }

  private fun createParameterInfo() {
    ThreadingAssertions.assertEventDispatchThread()
    val documentManager = PsiDocumentManager.getInstance(project)
    val file = documentManager.getPsiFile(editor.document)
    if (file == null) {
      LOG.error("file == null")
      return
    }
    // The popup is anchored at the initial parameter-list start, with no highlighted element and
    // no focus request.
    invoke(project, editor, file, initialStartParameterList, null, false)
  }

  fun invoke(project: Project, editor: Editor, file: PsiFile, lBraceOffset: Int, highlightedElement: PsiElement?, requestFocus: Boolean) {
    ThreadingAssertions.assertEventDispatchThread()
    // Committing keeps the PSI in step with the document text before `findElementAt` uses the
    // caret offset.
    PsiDocumentManager.getInstance(project).commitAllDocuments()

    val offset = editor.caretModel.offset
    var element = file.findElementAt(offset)
    // At the end of the text, no element starts at the caret offset, so the character just before
    // it is tried.
    if (element == null && offset > 0) {
      element = file.findElementAt(offset - 1)
    }

    if (element == null) return

    val context = ShowParameterInfoContext(editor, project, element.containingFile, offset, lBraceOffset, requestFocus)
    context.highlightedElement = highlightedElement
    context.requestFocus = requestFocus
    val language = element.language
    val languages = arrayOf<Language>(language, file.viewProvider.baseLanguage)
    // A null result from getHandlers aborts the call. An empty array falls back to a single
    // FrontendParameterInfoHandler.
    val handlers = (ShowParameterInfoHandler.getHandlers(project, *languages) ?: return).ifEmpty { arrayOf(FrontendParameterInfoHandler())}

    // Alternative resolve lets handlers find elements even while the project is in dumb mode.
    DumbService.getInstance(project)
      .runWithAlternativeResolveEnabled {
        // The first handler that finds an element shows the popup, and the remaining handlers are
        // skipped.
        for (handler in handlers) {
          val e2 = handler.findElementForParameterInfo(context)
          if (e2 != null) {
            handler.showParameterInfo(e2, context)
            break
          }
        }
      }
  }
}
