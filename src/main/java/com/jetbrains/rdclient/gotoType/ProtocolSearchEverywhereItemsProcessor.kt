/*
 * Feeds Search Everywhere results for one goto key from a protocol session. fetchWeightedElements
 * finds the session tied to the current client's popup, pulls matching items synchronously, orders
 * them by match score and passes each to the consumer as a weighted descriptor.
 * processSelectedItem later reports the chosen item through that item's popup signal.
 */
package com.jetbrains.rdclient.gotoType

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.actions.SearchEverywhereAction
import com.intellij.ide.actions.searcheverywhere.FoundItemDescriptor
import com.intellij.ide.actions.searcheverywhere.SearchEverywhereToggleAction
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.util.Processor
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.jetbrains.rd.ide.model.GotoKey
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class ProtocolSearchEverywhereItemsProcessor(
  val logger: Logger,
  val project: Project,
  val gotoKeyProvider: () -> GotoKey,
  val shouldAccessVfsWhenPresentingItemsPredicate: () -> Boolean,
  val everywhereActionFetcher: () -> SearchEverywhereToggleAction?,
  val contributorDisposable: Disposable,
) {
  @RequiresReadLock
  fun fetchWeightedElements(
    pattern: String,
    progressIndicator: ProgressIndicator,
    consumer: Processor<in FoundItemDescriptor<ProtocolNavigationItem>>,
  ) {
    if (progressIndicator.isCanceled) {
      logger.info("Progress is canceled. Aborting protocol search")
      return
    }

    // The current client's popup disposable sets the session lifetime. When no popup is stored for
    // that client in the project user data, the contributor's own disposable is used instead.
    val session =
      GotoHost
        .getInstance(project)
        .getSessionForPopup(project.getUserData(SearchEverywhereAction.SEARCH_EVERYWHERE_POPUP)?.get(ClientId.current) as? Disposable
                            ?: contributorDisposable
                            ?: error("Can't find session lifetime"), gotoKeyProvider())

    // This is null when no toggle action is available, and it is passed to the session unchanged.
    val isEverywhere = everywhereActionFetcher()?.isEverywhere()
    val items =
      session
        .getItemsSync(pattern, isEverywhere, progressIndicator)
        .flatMapTo(mutableListOf()) { session.getItemByShortName(it) }
        .let {
          // Lists of zero or one item need no ordering. Negating the score makes the ascending
          // sortBy put scores 3, 7, 5 in the order 7, 5, 3.
          if (it.size > 1) {
            // Sort items by descending match score.
            it.sortBy { indexedItem -> -indexedItem.searchItemData.matchScore }
          }
          it
        }

    // The item dump is built only when trace logging is on, so the string building is skipped
    // otherwise.
    if (logger.isTraceEnabled) {
      val message =
        buildString {
          appendLine("(${this::class.java.simpleName}) Got ${items.size} items for ${gotoKeyProvider()} contributor. Items: ")
          items.forEach {
            append("(${it::class.java.simpleName}) ${it.searchItemData.shortName} ")

            if (it.searchItemData.clrName != null) {
              append("CLR: ${it.searchItemData.clrName}")
            }

            appendLine()
          }
        }
      logger.trace(message)
    }

    items.forEach {
      // This throws once the search is cancelled, which stops delivery partway through the list
      // and leaves earlier items with the consumer.
      progressIndicator.checkCanceled()

      val item =
        ProtocolSearchEverywhereContributor.createNavigationItem(
          project,
          shouldAccessVfsWhenPresentingItemsPredicate(),
          pattern,
          it,
          session,
        )
      consumer.process(FoundItemDescriptor(item, it.searchItemData.matchScore))
    }
  }

  fun processSelectedItem(selected: ProtocolNavigationItem): Boolean {
    // The signal fires on a later event-dispatch pass rather than inside the selection call. The
    // method reports the selection as handled in every case.
    ApplicationManager.getApplication().invokeLater {
      selected.searchPopup.itemExecutedSignal.fire(selected.searchItemData)
    }

    return true
  }
}
