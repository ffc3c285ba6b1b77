/*
 * Shows in the status bar which party last took a write lock on the backend. Once install has run,
 * each writeLockAcquired event rebuilds the index-to-name map, logs the holder sequence, and
 * passes the unique holders to updateState. updateState paints the text red and bold, then
 * schedules a reset to grey idle text one second later. The map, the lazily built panel and the
 * alarm are shared between these steps, and dispose ends the nested lifetime so any pending reset
 * is skipped.
 */
package com.jetbrains.thinclient.internal

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.impl.status.TextPanel
import com.intellij.util.Alarm
import com.intellij.util.ModalityUiUtil
import com.jetbrains.rd.ide.model.WriteLockHolderToIndex
import com.jetbrains.rd.ide.model.WriteLockInfo
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import java.awt.Color
import java.awt.Font
import javax.swing.JComponent
import kotlin.math.min

class ThinClientWriteLocksIndicator(private val project: Project) : CustomStatusBarWidget {
  /**
   * Ended only in dispose; the alarm callback checks it, so a reset scheduled before disposal does
   * nothing afterwards.
   */
  private val lifetimeDef = project.lifetime.createNested()

  /**
   * Pending requests are cancelled before each new one, so only the latest event's one-second
   * timer runs and rapid events keep the text red.
   */
  private val clearTextAlarm = Alarm()

  /**
   * Holds only the latest event's holders, because it is cleared at the start of every event.
   */
  private val indexesToHolders = LinkedHashMap<Int, String>()

  /**
   * Built on first access and starts in the grey idle style.
   */
  private val myComponent by lazy {
    TextPanel().also { resetText(it) }
  }

  override fun ID(): String {
    return "ThinClientWriteLocks"
  }

  override fun install(statusBar: StatusBar) {
    // Runs at once if already on the event thread, otherwise later; any modality lets it run while
    // a modal dialog is open.
    ModalityUiUtil.invokeLaterIfNeeded(ModalityState.any()) {
      IdeBackend.getInstance(project).solution.writeLockAcquired.advise(project.lifetime) { writeLockInfo ->
        indexesToHolders.clear()
        writeLockInfo.uniqueHolders.forEach { holderToIndex ->
          indexesToHolders[holderToIndex.index] = holderToIndex.name
        }

        val writeLockHoldersSequence = StringBuilder()
        // Sequence entries are indexes into uniqueHolders; e.g. {0:"indexer", 1:"vfs"} with
        // [0,1,0] logs "indexer vfs indexer ", and an unknown index appends "null".
        writeLockInfo.holdersSequence.forEach { idx ->
          val name = indexesToHolders[idx]
          writeLockHoldersSequence.append(name).append(" ")
        }

        logger<ThinClientWriteLocksIndicator>().info("foreign write lock holders sequence: $writeLockHoldersSequence")
        // The display uses only the distinct holders, not how often each appeared.
        updateState(writeLockInfo.uniqueHolders)
      }
    }
  }

  private fun updateState(@NlsSafe writeLockHolders: List<WriteLockHolderToIndex>) {
    // An empty list leaves the current text and any pending reset untouched.
    if (writeLockHolders.isEmpty()) {
      return
    }

    // One holder shows its name cut to 7 characters ("refreshing" becomes "refresh", "vfs" stays
    // whole); several show a count, e.g. "3".
    val inWriteActionText = if (writeLockHolders.size == 1) {
      writeLockHolders[0].name.let { it.substring(0, min(7, it.length)) }
    }
    else {
      PlatformFrontendSplitBundle.message("status.bar.text.users", writeLockHolders.size.toString())
    }

    myComponent.text = inWriteActionText
    myComponent.foreground = Color.RED
    myComponent.font = Font("Monospaced", Font.BOLD, 12)
    with(clearTextAlarm) {
      cancelAllRequests()
      addRequest({
                   if (lifetimeDef.isAlive) {
                     resetText(myComponent)
                   }
                 },
                 1000)
    }
  }

  /**
   * Restores the grey, plain idle look; also used to initialise the panel.
   */
  private fun resetText(resetText: TextPanel) {
    with(resetText) {
      foreground = Color.GRAY
      font = Font("Monospaced", Font.PLAIN, 12)
      text = PlatformFrontendSplitBundle.message("locks.indicator.idle", "...  ")
    }
  }

  /**
   * After this the scheduled reset no longer touches the panel.
   */
  override fun dispose() {
    lifetimeDef.terminate()
  }

  override fun getComponent(): JComponent {
    return myComponent
  }
}
