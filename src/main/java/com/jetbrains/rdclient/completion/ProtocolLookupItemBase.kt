/*
 * Base completion item built from a protocol CompletionItem and tied to a session lifetime. The
 * init block can mark the item to suppress the auto-popup Javadoc. With trace logging on, it also
 * records a stack when the lifetime ends. checkLifetime later logs that stack and fails once the
 * lifetime is dead. Rendering, priority and insertion stopping are read from the wrapped
 * CompletionItem.
 */
package com.jetbrains.rdclient.completion

import com.intellij.codeInsight.lookup.LookupElementInsertStopper
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.codeInsight.lookup.impl.LookupManagerImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.ui.EmptyIcon
import com.jetbrains.rd.ide.completion.IProtocolLookupItem
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.LookupSummaryInfo
import com.jetbrains.rd.ui.completion.RdLookupItemBase
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import org.jetbrains.annotations.ApiStatus

open class ProtocolLookupItemBase(
  completionItem: CompletionItem,
  @ApiStatus.Internal val sessionLifetime: Lifetime,
  suppressJavadoc: Boolean = true
) : RdLookupItemBase(completionItem), IProtocolLookupItem, LookupElementInsertStopper {
  init {
    if (suppressJavadoc) putUserData(LookupManagerImpl.SUPPRESS_AUTOPOPUP_JAVADOC, true)

    if (logger.isTraceEnabled && sessionLifetime.isNotAlive) {
      logger.trace("Lifetime of lookup item $this is terminated")
    }

    // This registers only while the lifetime is still alive. The Exception is created at
    // termination time, so its stack shows the code that ended the session.
    sessionLifetime.onTerminationIfAlive {
      if (logger.isTraceEnabled)
        lifetimeTerminationStacktrace = Exception()
    }
  }

  private var lifetimeTerminationStacktrace: Exception? = null

  final override var summaryInfo: LookupSummaryInfo? = null

  protected fun checkLifetime() {
    if (logger.isTraceEnabled && sessionLifetime.isNotAlive) {
      logger.error("Session lifetime of lookup item $this was terminated from following stack", lifetimeTerminationStacktrace)
    }

    // This throws IllegalArgumentException for a dead lifetime whether or not tracing is enabled.
    require(sessionLifetime.isAlive) { "Session lifetime of lookup item $this is terminated" }
  }

  // Returns true only if this item has no presentation data and so it should be updated from rd
  @ApiStatus.Internal
  fun shouldRequestUpdate(): Boolean = displayName == null

  override fun renderElement(presentation: LookupElementPresentation) {
    super.renderElement(presentation)

    // A missing icon becomes a blank 16-pixel one, and an icon already set by super is left as it
    // is.
    if (presentation.icon == null) {
      presentation.icon = EmptyIcon.ICON_16
    }
  }

  override fun getPriority(): Long = completionItem.priority
  /**
   * A null flag from the protocol means insertion is not stopped.
   */
  override fun shouldStopLookupInsertion(): Boolean = completionItem.shouldStopLookupInsertion ?: false

  companion object {
    private val logger = Logger.getInstance(ProtocolLookupItemBase::class.java)
  }
}
