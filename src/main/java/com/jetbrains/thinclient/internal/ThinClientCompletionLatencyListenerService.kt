/*
 * Pairs the start of a completion request with the first refresh of a lookup that shows items.
 * Typing in an editor starts an auto-popup watch, and running one of three completion actions
 * starts a manual watch. Both kinds of watch store the start time, the target record and the
 * editor. When a new lookup becomes active, a listener on it stops the watch on the first refresh
 * that has items. The elapsed milliseconds go into the chosen record only if the lookup's editor
 * is the watched one. All callbacks share the nullable fields, and the editor and lookup are held
 * weakly.
 */
package com.jetbrains.thinclient.internal

import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.LookupManagerListener
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.internal.performance.LatencyRecord
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ex.AnActionListener
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor

import java.lang.ref.WeakReference

/**
 * Records the time passed between the completion call and the completion popup making its first UI paint.
 *
 * Used to obtain metrics used by [ThinClientCompletionLatencyReportDialog].
 */
@Service(Service.Level.APP)
class ThinClientCompletionLatencyListenerService {
  /**
   * These four fields are non-null only while a watch is running or a lookup is tracked.
   */
  private var currentStart: Long? = null
  private var currentEditor: WeakReference<Editor>? = null
  private var currentLookup: WeakReference<LookupImpl>? = null
  private var currentRecord: LatencyRecord? = null

  private val actionManager = ActionManager.getInstance()

  /**
   * These records accumulate across all measurements and are read by the report dialog.
   */
  val manualRecord = LatencyRecord()
  val autoPopupRecord = LatencyRecord()

  @Suppress("Unused")
  class MyActionListener : AnActionListener {
    override fun beforeEditorTyping(c: Char, dataContext: DataContext) {
      getInstance().beforeEditorTyping(c, dataContext)
    }

    override fun beforeActionPerformed(action: AnAction, event: AnActionEvent) {
      getInstance().beforeActionPerformed(action, event)
    }
  }

  @Suppress("Unused")
  class MyLookupManagerListener : LookupManagerListener {
    override fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?) {
      getInstance().activeLookupChanged(oldLookup, newLookup)
    }
  }

  private fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?) {
    // A null new lookup, as when a lookup closes, leaves the last tracked lookup in place.
    if (newLookup !is LookupImpl) return
    currentLookup = WeakReference(newLookup)
    newLookup.addLookupListener(object : LookupListener {
      override fun uiRefreshed() {
        // Refreshes with no items leave the clock running until items appear.
        if (newLookup.items.isNotEmpty()) {
          stopCurrentWatch()
        }
      }
    })
  }

  /**
   * Every typed character restarts the watch, overwriting any earlier start: typing "ab" measures
   * from the 'b'.
   */
  private fun beforeEditorTyping(c: Char, dataContext: DataContext) {
    startNewWatch(dataContext, autoPopupRecord)
  }

  private fun beforeActionPerformed(action: AnAction, event: AnActionEvent) {
    if (actionManager.getId(action) in completionActionIds) {
      val dataContext = event.dataContext
      startNewWatch(dataContext, manualRecord)
    }
  }

  private fun startNewWatch(dataContext: DataContext, record: LatencyRecord) {
    // With no editor in the context, no watch starts and any running one is kept.
    val editor = dataContext.getData(CommonDataKeys.EDITOR) ?: return
    this.currentStart = System.currentTimeMillis()
    this.currentRecord = record
    this.currentEditor = WeakReference(editor)
  }

  private fun stopCurrentWatch() {
    // If any piece is missing, the method returns before clearing the fields.
    val record = currentRecord ?: return
    val editor = currentEditor?.get() ?: return
    val lookup = currentLookup?.get() ?: return
    val start = currentStart ?: return
    // The fields are cleared before the editor check, so a dropped measurement is not retried on
    // later refreshes.
    currentRecord = null
    currentEditor = null
    currentStart = null
    if (lookup.editor != editor) {
      // The lookup belongs to another editor, so the measurement is dropped
      return
    }
    val end = System.currentTimeMillis()
    // For example, a start of 1000 and an end of 1150 record 150 ms.
    val latencyInMs = (end - start).toInt()
    record.update(latencyInMs)
  }

  companion object {
    fun getInstance(): ThinClientCompletionLatencyListenerService {
      return service()
    }

    /**
     * Only actions with these ids count as manual completion.
     */
    private val completionActionIds = setOf("CodeCompletion", "SmartTypeCompletion", "ClassNameCompletion")
  }
}
