package com.jetbrains.rdclient.gotoType

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.impl.FocusManagerImpl
import com.jetbrains.rd.ide.model.GotoInputWithId
import com.jetbrains.rd.ide.model.GotoKey
import com.jetbrains.rd.ide.model.SearchItemData
import com.jetbrains.rd.ide.model.SearchPopup
import com.jetbrains.rd.platform.protocol.IRdDispatcher
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.util.idea.SyncEventWithInterrupt
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantReadWriteLock
import javax.swing.SwingUtilities

/**
 * Representation of one popup session and all its results for goto-X, where X is gotoKey
 */
class GotoPopupSession(
  private val project: Project,
  private val popupLifetime: Lifetime,
  private val gotoKey: GotoKey
) {

  private val shortNameToItemsMap = HashMap<String, HashMap<SearchItemData, GotoResult>>()
  // Synchronization between navigation items computing and starting new requests:
  // 1) "getItems" are guarded with a read lock, allowing multiple threads to compute items but
  //     guaranteeing this computing won't happen after its request lifetime is terminated
  // 2) starting a new request (terminating the previous one) is protected with a write lock
  private val requestLifetimes : SequentialLifetimes = SequentialLifetimes(popupLifetime);
  private val sequentialLifetimesLocks : ReentrantReadWriteLock = ReentrantReadWriteLock();
  // Can be raced access from different render threads
  private var perTypeRequestIds = AtomicInteger(0)
  private val navItemCache = hashMapOf<GotoResult, ProtocolNavigationItem>()

  companion object {
    private val logger = Logger.getInstance(GotoPopupSession::class.java)
  }

  fun getModelSearchPopup(backend: IdeBackend): SearchPopup {
    var popup: SearchPopup? = null

    backend.getGotoModel().searchPopups.let { popupModel ->
      popup = popupModel[gotoKey] as SearchPopup?
      if (popup == null) {
        val searchPopup = SearchPopup(gotoKey)
        // One protocol popup model per goto kind; a second session of the same kind while the
        // first is still registered trips this assertion.
        assert(!popupModel.containsKey(gotoKey)) { "May not execute overlapping popup of type ${gotoKey}" }
        popupModel[gotoKey] = searchPopup
        if (logger.isTraceEnabled) {
          logger.trace("Putting protocol popup model for type ${gotoKey}")
        }

        // When the popup lifetime ends, remove the popup model once focus settles down
        popupLifetime.onTermination {
          // Removal waits for focus to settle so that a popup still handling focus events keeps
          // its model until then.
          SwingUtilities.invokeLater {
            FocusManagerImpl.getInstance(project).doWhenFocusSettlesDown {
              // The entry must still be this session's model; a newer session of the same kind
              // would otherwise lose its model.
              assert(popupModel[gotoKey] == searchPopup) { "Removing non-own popup from popup model for goto kind ${gotoKey}, bug?" }
              popupModel.remove(gotoKey)
              if (logger.isTraceEnabled) {
                logger.trace("Removing protocol model for type ${gotoKey}")
              }
            }
          }
        }
        popup = searchPopup
      }
    }
    return popup!!;
  }

  fun getCachedPerResultNavItem(gotoRes: GotoResult) : ProtocolNavigationItem {
    // One ProtocolNavigationItem per GotoResult for the session; the virtual file and render data
    // are computed only on first request.
    val navigationItem = navItemCache.getOrPut(gotoRes) {
      val virtualFile = ProtocolNavigationItem.calculateVirtualFile(gotoRes.searchItemData, true, project);
      // TODO: here can be a threading assertion in the case
      // Better to moved it to background then to ProtocolNavigationRender
      ProtocolNavigationItem(gotoRes.searchItemData, gotoRes.searchPopup, project, this, virtualFile,
                       ProtocolNavigationItemRendererData.calculateRenderData(virtualFile, true, project))
    }
    return navigationItem
  }

  fun getItemsSync(text: String, searchInLibraries: Boolean?, progressIndicator: ProgressIndicator?): Array<String> {
    var result = emptyArray<String>()
    val syncEvent = SyncEventWithInterrupt()

    // release read lock so that the write lock can be acquired
    val lock = sequentialLifetimesLocks.readLock();
    // Read holds are counted only when this thread holds no write lock; a reader cannot upgrade to
    // the write lock, so every read hold this thread owns is released first and the write lock
    // would otherwise block forever.
    var writeHoldCount = if (sequentialLifetimesLocks.writeHoldCount == 0) sequentialLifetimesLocks.readHoldCount else 0;
    for (ind in 0..writeHoldCount-1) {
      lock.unlock();
    }

    // Terminate all others running requests
    val lockWriteSection = sequentialLifetimesLocks.writeLock()
    lockWriteSection.lock()
    val getItemsLifetime = try {
      // Starting the next lifetime terminates the previous request's lifetime, so an older
      // getItemsSync wait ends and its late backend answer is no longer delivered.
      requestLifetimes.next();
    } finally {
      // Restore the state for the read lock
      for (ind in 0..writeHoldCount-1) {
        // Read holds are reacquired while the write lock is still held, which is a permitted
        // downgrade; reversing these two steps could let another writer slip in before the read
        // state is restored.
        lock.lock();
      }
      lockWriteSection.unlock();
    }

    // Schedule the request on EDT
    ApplicationManager.getApplication().invokeLater(Runnable {
      val lock = sequentialLifetimesLocks.readLock();
      lock.lock()
      try {
        // Double-check for termination, because we first should acquire read lock and then
        // start actual evaluation of we may got termination at this gap
        if (!getItemsLifetime.isAlive) {
          return@Runnable
        }
        getItemsAsync(getItemsLifetime, text, searchInLibraries) {
          result = it
          syncEvent.set()
        }
      } finally {
        lock.unlock()
      }
    }, ModalityState.any())

    // Waiting stops when the request lifetime ends, leaving result as an empty array; cancellation
    // from either indicator or a pending write action throws instead of returning.
    syncEvent.waitFor(getItemsLifetime) {
      progressIndicator?.checkCanceled();
      ProgressManager.checkCanceled()
      // cancel waiting when a write action is pending
      if (ApplicationManagerEx.getApplicationEx().isWriteActionPending) throw ProcessCanceledException();
    }

    return result
  }

  fun getItemsAsync(lifetime: Lifetime, text: String, searchInLibraries: Boolean?, whenReady: (itemsTexts: Array<String>) -> Unit) {

    val backend = IdeBackend.getInstance(project)
    // Solution can be not loaded yet on the beginning
    if (!backend.solution.isLoaded.hasTrueValue) {
      whenReady(emptyArray())
      return
    }
    getItemsAsyncFromBackend(lifetime, perTypeRequestIds.incrementAndGet(), backend, text, searchInLibraries, whenReady)

  }

  private fun getItemsAsyncFromBackend(lifetime: Lifetime, requestId: Int, backend: IdeBackend, text: String, searchInLibraries: Boolean?, whenReady: (itemsTexts: Array<String>) -> Unit) {

    if (logger.isTraceEnabled) {
      logger.trace("getItemsAsync.Start text: '${text}', kind: '${gotoKey}', searchInLibraries: '${searchInLibraries}'")
    }

    var hadResult = false

    lifetime.onTermination {
      if (!hadResult) {
        if (logger.isTraceEnabled) {
          logger.trace("getItemsAsync.Cancel text: '${text}', kind: '${gotoKey}', searchInLibraries: '${searchInLibraries}'")
        }
      }
    }

    val modelSearchPopup = getModelSearchPopup(backend)
    modelSearchPopup.getItemsTask.adviseOn(lifetime, (backend.protocol.scheduler as IRdDispatcher).backgroundScheduler) { resultFromBackend ->
      hadResult = true
      // Responses are matched on text, scope and the latest request id; an answer to an older
      // input of the same popup type is dropped even if it arrives on this lifetime.
      if (resultFromBackend.requestText == text && resultFromBackend.requestScope == searchInLibraries && perTypeRequestIds.get() == requestId) {
        logger.debug("Search items task for $text from $gotoKey is done. Got ${resultFromBackend.items.size} items")
        val result = arrayListOf<String>()

        // Items sharing a short name are reported once, e.g. three items named "Foo" give a single
        // "Foo" entry, with all three kept in shortNameToItemsMap.
        val groups = resultFromBackend.items.groupBy { it.shortName }

        for ((mainText, value) in groups) {

          result.add(mainText)

          val itemsForText = shortNameToItemsMap.getOrPut(mainText) { hashMapOf<SearchItemData, GotoResult>() }
          for(itemData in value) {
            // Re-adding an equal SearchItemData replaces its GotoResult, so
            // getRecentVersionOfResult returns the newest copy of that item.
            itemsForText[itemData] = GotoResult(itemData, modelSearchPopup, this)
          }

        }
        whenReady(result.toTypedArray())
      } else {
        logger.trace("Got response for wrong goto request, ignoring it")
      }
    }

    // Setting the input is done after subscribing to getItemsTask so a fast response is not
    // missed.
    modelSearchPopup.input.set(GotoInputWithId(requestId, text, searchInLibraries))
  }

  fun getItemByShortName(shortName: String): Collection<GotoResult> {
    return shortNameToItemsMap[shortName]?.values ?: emptyList()
  }

  fun getRecentVersionOfResult(data: SearchItemData): SearchItemData {
    return shortNameToItemsMap[data.shortName]?.get(data)?.searchItemData ?: data
  }

}
