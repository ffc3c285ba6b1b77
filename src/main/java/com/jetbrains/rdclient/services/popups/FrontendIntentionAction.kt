/*
 * Presents one backend-supplied popup menu item as an IDE intention action. Its text, shortcut,
 * priority and display flags are read from the item, while running and previewing it send the
 * item's itemId to the popup model's executeItem and previewItem calls. Availability follows the
 * popup lifetime, so the action goes dead once the popup ends. toAnAction wraps it for the action
 * system, and the companion comparator orders such actions by their backend index, even when they
 * are reached through delegates or gutter actions.
 */
package com.jetbrains.rdclient.services.popups

import com.intellij.codeInsight.FileModificationService
import com.intellij.codeInsight.daemon.impl.GutterIntentionAction
import com.intellij.codeInsight.intention.CustomizableIntentionAction
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionDelegate
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.ShortcutProvider
import com.intellij.openapi.actionSystem.ShortcutSet
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiFile
import com.jetbrains.ide.model.popups.RdPopupMenuItemPriority
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.ui.util.RichTextHtmlUtils
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdclient.FrontendBundle
import java.util.Comparator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FrontendIntentionAction(private val backendIndex: Int, private val popupLifetime: Lifetime, internal val popupModel: RdPopupMenuModel, internal val popupMenuModelItem: RdPopupMenuModelItem)
  : CustomizableIntentionAction, ShortcutProvider, PriorityAction {
  /**
   * The item's text is rendered with its attributed parts highlighted, and getFamilyName reuses
   * the same string.
   */
  override fun getText(): String = RichTextHtmlUtils.highlightAttributedParts(popupMenuModelItem.text)

  override fun getFamilyName(): String = text

  /**
   * Stays true only while the popup lifetime is alive, so invoke fails once the popup has been
   * terminated.
   */
  override fun isAvailable(project: Project, editor: Editor?, psiFile: PsiFile?): Boolean = popupLifetime.isAlive

  override fun invoke(project: Project, editor: Editor?, psiFile: PsiFile?) {
    if (!isAvailable(project, editor, psiFile))
      error("an attempt to run unavailable intention action")
    // A false answer stops the action before the backend is asked anything. A null psiFile, as
    // passed by MyAction, skips this write check.
    if (psiFile != null && !FileModificationService.getInstance().preparePsiElementsForWrite(psiFile)) return
    // The backend call runs asynchronously on the UI inside popupLifetime, so invoke returns
    // before the result arrives and the work is cancelled when the popup ends.
    popupLifetime.launchOnUi {
      try {
        val applied = popupModel.executeItem.startSuspending(popupMenuModelItem.itemId)
        // False means the backend declined to apply the item, so the user gets an info message
        // titled with the family name in title case.
        if (!applied) {
          Messages.showInfoMessage(project, FrontendBundle.message("intentions.not.available"), StringUtil.toTitleCase(familyName))
        }
      }
      catch (e: CancellationException) {
        // Cancellation is rethrown so that ending the lifetime is not logged or shown as a
        // failure.
        throw e
      }
      catch (t: Throwable) {
        // Any other failure is logged with the item text, and an error dialog is shown.
        LOG.error("Failed to execute intention ${popupMenuModelItem.text}", t)
        Messages.showErrorDialog(project, FrontendBundle.message("intentions.not.implemented"), StringUtil.toTitleCase(familyName))
      }
    }
  }

  /**
   * Blocks the calling thread cancellably while the preview request runs on the Default
   * dispatcher. A null from toInfo becomes EMPTY.
   */
  override fun generatePreview(project: Project, editor: Editor, psiFile: PsiFile): IntentionPreviewInfo = runBlockingCancellable {
    withContext(Dispatchers.Default) {
      val rdPreview = popupModel.previewItem.startSuspending(popupMenuModelItem.itemId)
      val fileType = psiFile.fileType
      rdPreview.toInfo(fileType) ?: IntentionPreviewInfo.EMPTY
    }
  }

  /**
   * The edit is made by the backend call, so invoke is not wrapped in a write action.
   */
  override fun startInWriteAction(): Boolean = false

  override fun getShortcut(): ShortcutSet? = popupMenuModelItem.tryGetClientShortcut()

  /**
   * When the item has no customizableActionProperties, this and the next three properties fall
   * back to the interface defaults.
   */
  override fun isShowSubmenu(): Boolean = popupMenuModelItem.customizableActionProperties?.isShowSubmenu ?: super.isShowSubmenu()

  override fun isSelectable(): Boolean = popupMenuModelItem.customizableActionProperties?.isSelectable ?: super.isSelectable()

  override fun isShowIcon(): Boolean = popupMenuModelItem.customizableActionProperties?.isShowIcon ?: super.isShowIcon()

  override fun getTooltipText(): String = popupMenuModelItem.customizableActionProperties?.tooltipText ?: super.getTooltipText()

  override fun getRangesToHighlight(editor: Editor, file: PsiFile): List<CustomizableIntentionAction.RangeToHighlight> =
    super.getRangesToHighlight(editor, file)

  /**
   * Passes a null editor and file to owner, so action runs skip the file write preparation.
   */
  private class MyAction(val owner: FrontendIntentionAction, private val project: Project) :
    AnAction(owner.text, null, owner.popupMenuModelItem.icon?.fromModel()) {
    init {
      // Items without a client shortcut get the empty set instead of null.
      shortcutSet = owner.shortcut ?: CustomShortcutSet.EMPTY
    }

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent): Unit = owner.invoke(project, null, null)

    override fun update(e: AnActionEvent) {
      // Hides and disables the action once the popup lifetime has ended.
      e.presentation.isEnabledAndVisible = owner.isAvailable(project, null, null)
    }
  }

  fun toAnAction(project: Project): AnAction = MyAction(this, project)

  override fun getPriority(): PriorityAction.Priority {
    // A null priority maps to NORMAL, and each backend priority maps to the matching IDE priority.
    return when (popupMenuModelItem.priority) {
      null -> PriorityAction.Priority.NORMAL
      RdPopupMenuItemPriority.TOP -> PriorityAction.Priority.TOP
      RdPopupMenuItemPriority.HIGH -> PriorityAction.Priority.HIGH
      RdPopupMenuItemPriority.NORMAL -> PriorityAction.Priority.NORMAL
      RdPopupMenuItemPriority.LOW -> PriorityAction.Priority.LOW
      RdPopupMenuItemPriority.BOTTOM -> PriorityAction.Priority.BOTTOM
    }
  }

  companion object {
    // Orders frontend intentions by their backend index; any other pair compares as equal.
    val BACKEND_ONLY_COMPARATOR: Comparator<IntentionAction>

    init {
      fun extractFrontendIntention(intention: IntentionAction): FrontendIntentionAction? {
        // Unwraps delegates first, and then finds a wrapped MyAction's owner through a gutter
        // action.
        val originalAction = IntentionActionDelegate.unwrap(intention)
        return when (originalAction) {
          is FrontendIntentionAction -> originalAction
          is GutterIntentionAction -> (originalAction.action as? MyAction)?.owner
          else -> null
        }
      }

      BACKEND_ONLY_COMPARATOR = Comparator { o1, o2 ->
        val a1 = extractFrontendIntention(o1)
        val a2 = extractFrontendIntention(o2)
        // Example: backend indexes 3 and 5 compare as negative, so 3 comes first. If either action
        // is not a frontend intention, the result is 0.
        if (a1 != null && a2 != null) a1.backendIndex.compareTo(a2.backendIndex) else 0
      }
    }
  }
}
