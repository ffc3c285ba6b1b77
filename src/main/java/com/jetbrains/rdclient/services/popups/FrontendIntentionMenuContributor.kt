/*
 * Merges the backend's Alt+Enter items for the caret offset into the platform's intentions info.
 * collectActions builds a data context holding only the project and editor, and stamps the request
 * with timestamps from it. It takes a fresh popup lifetime, calls the backend synchronously and
 * drops a reply whose timestamps no longer match the UI context. bindPopupModel then wraps each
 * item in a FrontendIntentionAction, resolves its submenu and routes it by kind. Plain intentions
 * replace frontend ones whose unwrapped text matches, and frontend intentions left over are logged
 * as errors.
 */
package com.jetbrains.rdclient.services.popups

import com.intellij.codeInsight.daemon.impl.HighlightInfo.IntentionActionDescriptor
import com.intellij.codeInsight.daemon.impl.IntentionMenuContributor
import com.intellij.codeInsight.daemon.impl.ShowIntentionsPass
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionDelegate
import com.intellij.codeInsight.intention.impl.EditFoldingOptionsAction
import com.intellij.formatting.contextConfiguration.ConfigureCodeStyleOnSelectedFragment
import com.intellij.frontend.FrontendApplicationInfo
import com.intellij.frontend.FrontendType
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ShortcutSet
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.ide.model.popups.IRdPopupMenuModel
import com.jetbrains.ide.model.popups.IntentionsPopupModel
import com.jetbrains.ide.model.popups.RdIntentionsPopupRequest
import com.jetbrains.ide.model.popups.RdEmptyPopupMenuModel
import com.jetbrains.ide.model.popups.RdExpandSubmenuRequest
import com.jetbrains.ide.model.popups.RdPopupMenuItemKind
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.ide.model.popups.RdPopupMenuModelItems
import com.jetbrains.ide.model.popups.RdPopupSubmenuModel
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.ui.util.RichTextHtmlUtils
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.services.uiContext.UiContextManager

import javax.swing.KeyStroke

internal val LOG = logger<FrontendIntentionMenuContributor>()

/**
 * Puts the backend's intentions at the caret into the Alt+Enter menu: each backend item replaces the
 * frontend intention of the same text. The items live until the next menu is asked for.
 */
class FrontendIntentionMenuContributor : IntentionMenuContributor {
  // Each next() call ends the lifetime handed out before it, so objects bound to an earlier menu
  // are torn down once a new menu is collected.
  private val popupLifetimes = SequentialLifetimes(Lifetime.Eternal)

  // Returns without touching intentions when there is no backend, the backend's menu is not used,
  // the call yields null, or the reply is stale; an empty model is checked but never bound.
  override fun collectActions(hostEditor: Editor, hostFile: PsiFile, intentions: ShowIntentionsPass.IntentionsInfo, passIdToShowIntentionsFor: Int, offset: Int) {
    val project = hostFile.project
    val backend = IdeBackend.tryGetInstance(project) ?: return
    if (!backend.useIdeaAltEnterMenu()) return
    val filePath = hostFile.viewProvider.virtualFile.path
    // Only the project and editor keys are answered; every other key gives null, so the timestamps
    // below are taken from this minimal context.
    val dataContext = DataContext { dataId ->
      when (dataId) {
        CommonDataKeys.PROJECT.name -> project
        CommonDataKeys.EDITOR.name -> hostEditor
        else -> null
      }
    }
    // These timestamps travel with the request and come back on the model, where isCurrent
    // compares them with the UI context manager.
    val timestamps = ActionTimestampModelProvider.createTimestampModelSet(SHOW_INTENTIONS_ACTION_ID, dataContext, false)
    // Taken before the call so the request and every wrapper built from its reply belong to this
    // menu, and the previous menu's lifetime ends here.
    val popupLifetime = popupLifetimes.next()
    val menu = backend.solution.getOrCreateExtension(IntentionsPopupModel::class, ::IntentionsPopupModel).getPopupMenu
    val popupModel = backend.callSynchronously(menu, RdIntentionsPopupRequest(filePath, offset, timestamps), popupLifetime) ?: return
    // A menu made for a state of the UI that has changed since is dropped.
    if (!popupModel.isCurrent(project)) {
      LOG.trace("The backend's intentions are out of date")
      return
    }
    if (popupModel is RdPopupMenuModel) {
      bindPopupModel(popupLifetime, project, backend, popupModel, intentions)
    }
  }

  private companion object {
    const val SHOW_INTENTIONS_ACTION_ID = "ShowIntentionActions"
  }
}

private fun bindPopupModel(popupLifetime: Lifetime, project: Project, backend: IdeBackend, popupModel: RdPopupMenuModel, intentions: ShowIntentionsPass.IntentionsInfo) {
  // If the items are not filled in yet or have another type, nothing is added.
  val items = popupModel.items.valueOrNull as? RdPopupMenuModelItems ?: return

  if (LOG.isTraceEnabled) {
    LOG.trace("Got intentions (count=${items.value.size})")
  }

  // The index passed in is the item's position in the backend list.
  items.value.forEachIndexed { i, item ->
    val frontendIntention =
      FrontendIntentionAction(
        i,
        popupLifetime,
        popupModel,
        item
      )

    val substep = convertSubstep(
      popupLifetime,
      popupModel,
      item
    )

    // The substep list becomes the descriptor's submenu, and the icon is converted from the model;
    // the remaining arguments stay null.
    val descriptor = IntentionActionDescriptor(
      frontendIntention, substep, null, item.icon?.fromModel(),
      null, null, null, null
    )

    // Gutter items go in as actions rather than descriptors; any kind not listed, plain intentions
    // included, goes through the text-based replace.
    when (item.kind) {
      RdPopupMenuItemKind.ErrorFix -> intentions.errorFixesToShow.add(descriptor)
      RdPopupMenuItemKind.InspectionFix -> intentions.inspectionFixesToShow.add(descriptor)
      RdPopupMenuItemKind.Gutter -> intentions.guttersToShow.add(frontendIntention.toAnAction(project))
      RdPopupMenuItemKind.Notification -> intentions.notificationActionsToShow.add(descriptor)
      else -> addOrReplaceIntention(intentions.intentionsToShow, descriptor)
    }
  }

  // Runs after every item is merged, so only frontend intentions with no backend counterpart of
  // the same text are left to report.
  logUnreplacedFrontendIntentions(intentions.intentionsToShow)
}

// An intention with the same text is replaced by the new descriptor, otherwise the descriptor is appended
private fun addOrReplaceIntention(intentions: MutableList<IntentionActionDescriptor>, descriptor: IntentionActionDescriptor) {
  // Only the first match is replaced. With [Rename, Fix], a backend Fix overwrites index 1, while
  // Add gets -1 and is appended as a third entry.
  val existingIndex = intentions.indexOfFirst { hasSameText(it.action, descriptor.action) }
  if (existingIndex < 0) {
    intentions.add(descriptor)
  } else {
    intentions[existingIndex] = descriptor
  }
}

private fun logUnreplacedFrontendIntentions(descriptors: List<IntentionActionDescriptor>) {
  // On a remote-dev guest frontend nothing is logged at all.
  val isRemoteDevGuest = (FrontendApplicationInfo.getFrontendType() as? FrontendType.Remote)?.isGuest() == true

  if (isRemoteDevGuest) {
    // Skip error logging in this case.
    return
  }

  for (descriptor in descriptors) {
    // Backend items placed by bindPopupModel are skipped.
    if (descriptor.action is FrontendIntentionAction) continue
    // The innermost action is used so that the exclusions below and the logged class name see the
    // real intention, not a wrapper.
    val leafAction = IntentionActionDelegate.unwrap(descriptor.action)
    // Known frontend-only intentions are not reported
    if (leafAction is EditFoldingOptionsAction) {
      continue
    }
    if (leafAction is ConfigureCodeStyleOnSelectedFragment) {
      continue
    }

    // One error per leftover frontend intention, naming its text and class.
    LOG.error("Failed to replace frontend intention (" +
              "'${descriptor.action.text}' " +
              "(${leafAction::class.java.name})) " +
              "with backend one. ")
  }
}

/**
 * Unwrapping both sides lets a delegate-wrapped frontend intention match a backend one that shows
 * the same text.
 */
private fun hasSameText(left: IntentionAction, right: IntentionAction): Boolean {
  val leftLeaf = IntentionActionDelegate.unwrap(left)
  val rightLeaf = IntentionActionDelegate.unwrap(right)
  return leftLeaf.text == rightLeaf.text
}

private fun convertSubstep(popupLifetime: Lifetime,
                           popupModel: RdPopupMenuModel,
                           popupMenuModelItem: RdPopupMenuModelItem): List<IntentionAction> {
  // Items that cannot expand get no submenu.
  if (!popupMenuModelItem.canExpand) return emptyList()

  val subItems = popupMenuModelItem.subItems
  // Sub items sent along with the item are used as they are, and their indices start again at 0
  // within the submenu.
  if (subItems != null) {
    return subItems.mapIndexed { i, item ->
      FrontendIntentionAction(i, popupLifetime, popupModel, item)
    }
  }

  if (LOG.isTraceEnabled) {
    LOG.trace("Sending expand item request for item ${popupMenuModelItem.itemId} in ${currentThreadId()}")
  }
  // Sub items are not known yet, so the submenu is requested from the backend
  val expandSubmenuRequest = RdExpandSubmenuRequest(popupMenuModelItem.itemId)

  // The submenu is read straight after the request is set; if it holds no value by then, the item
  // ends up with an empty submenu.
  popupModel.expandSubmenu.set(expandSubmenuRequest)

  val subMenuModelItem = expandSubmenuRequest.submenu.valueOrNull as? RdPopupSubmenuModel ?: return emptyList()

  val subMenuModelItemItems = subMenuModelItem.items.valueOrNull as? RdPopupMenuModelItems ?: return emptyList()

  return subMenuModelItemItems.value.mapIndexed { i, item ->
    FrontendIntentionAction(i, popupLifetime, popupModel, item)
  }
}

/**
 * An action id wins: its shortcuts come from the frontend's active keymap, or null if there is
 * none. Otherwise the optional text is flattened by highlightAttributedParts and parsed as a
 * KeyStroke, and blank text gives null.
 */
internal fun RdPopupMenuModelItem.tryGetClientShortcut(): ShortcutSet? {
  val actionId = actionId
  val optionalText = optionalText
  return when {
    actionId != null -> {
      val keymap = KeymapManager.getInstance()?.activeKeymap ?: return null
      val shortcuts = keymap.getShortcuts(actionId)
      CustomShortcutSet(*shortcuts)
    }
    optionalText != null -> {
      val shortcutTextPresentation = RichTextHtmlUtils.highlightAttributedParts(optionalText)
      if (shortcutTextPresentation.isBlank()) return null
      CustomShortcutSet(KeyStroke.getKeyStroke(shortcutTextPresentation))
    }

    else -> return null
  }
}

/**
 * Only the empty and full menu models carry timestamps; any other model type counts as stale.
 */
internal fun IRdPopupMenuModel.isCurrent(project: Project): Boolean {
  val contextManager = UiContextManager.getInstance(project)
  return when (this) {
    is RdEmptyPopupMenuModel -> contextManager.isActualValues(this.timestamps)
    is RdPopupMenuModel -> contextManager.isActualValues(this.timestamps)
    else -> false
  }
}

/**
 * Label for trace logs: "EDT" on the dispatch thread, otherwise the numeric thread id.
 */
internal fun currentThreadId(): String = if (ApplicationManager.getApplication().isDispatchThread) {
  "EDT"
} else {
  Thread.currentThread().id.toString()
}
