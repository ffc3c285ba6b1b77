package com.jetbrains.rdclient.daemon

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.rd.ide.document.DocumentLog
import com.jetbrains.rd.ide.document.DocumentLogShrinkingSuppressor
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.assertAlive
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.reactive.IViewable
import com.jetbrains.rd.util.reactive.ViewableSet
import com.jetbrains.rd.util.reactive.createIsNotEmpty
import com.jetbrains.rd.util.reactive.whenFalse

/**
 * [lifetime] defines when this object is alive.
 * Suppressions should be added using [addSuppressionRule] with a `ruleLifetime` associated with the suppression,
 * or through the [suppress] method and its lifetime.
 * While a deletion suppression is active, the document log is not allowed to shrink.
 */
open class FrontendMarkupSuppressor(private val lifetime: Lifetime) {
  /**
   * Each element is one active deletion suppression; the set holds only plain marker objects, so
   * an element is identified by reference, not by value.
   */
  private val deletionSuppressionPolicies = ViewableSet<Any>()
  /**
   * True while at least one deletion suppression is alive; tracked for this object's lifetime.
   */
  private val deletionSuppress = deletionSuppressionPolicies.createIsNotEmpty(lifetime)

  init {
    LOG.debug("Creating markup suppressor")
    released(lifetime) { LOG.debug("Suppressor released!") }

    val canShrink = object : DocumentLogShrinkingSuppressor {
      override fun canShrink(documentVersion: RdDocumentVersion): Boolean {
        // Any active suppression blocks shrinking, so document versions that suppressed
        // highlighters may still refer to stay in the log.
        return isSuppressed() == MarkupSuppressionKind.NONE
      }
    }

    DocumentLog.registerSuppressor(lifetime, canShrink)
  }

  // highlighter being added
  fun shouldSuppressAddition(properties: HighlighterProperties): Boolean {
    // Only bulk-updatable highlighters are suppressed; all others are added immediately.
    return properties.isBulkUpdatable
  }

  // highlighter being deleted
  fun shouldSuppressDeletion(properties: HighlighterProperties?): Boolean {
    // A null properties value means nothing to suppress, so deletion proceeds.
    return properties?.isBulkUpdatable ?: false
  }

  fun shouldSuppressUpdate(): Boolean {
    return false
  }

  // TODO: subscribes on deletion suppression state, not on lifetime!
  fun released(lifetime: Lifetime, action: (Lifetime) -> Unit) {
    // The action runs each time deletion suppression becomes inactive, including right away if
    // none is active, not only once at the end of the lifetime.
    deletionSuppress.whenFalse(lifetime, action)
  }

  /**
   * Register a suppression [provider]. It can be removed by terminating [ruleLifetime]
   * */
  fun addSuppressionRule(ruleLifetime: Lifetime, kind: MarkupSuppressionKind, provider: IViewable<Boolean>) {
    this.lifetime.assertAlive()

    // The view lifetime ends when the provider turns false, so the suppression started for a true
    // value stops with it.
    provider.view(ruleLifetime.intersect(this.lifetime)) { lt: Lifetime, isSuppressed: Boolean ->
      if (isSuppressed) {
        suppress(lt, kind)
      }
    }
  }

  /**
   * Suppress [kind] of updates until lifetime [lf] is dead
   * */
  open fun suppress(lf: Lifetime, kind: MarkupSuppressionKind) {
    // NONE adds no suppression and skips the alive check.
    if (kind == MarkupSuppressionKind.NONE) return

    this.lifetime.assertAlive()
    // Bounded by this object's lifetime, so a longer caller lifetime cannot keep suppression going
    // after the suppressor ends.
    val intersection = lf.intersect(this.lifetime)

    if (LOG.isTraceEnabled) {
      intersection.bracket(
        { LOG.trace("started suppression: $kind") },
        { LOG.trace("stopped suppression: $kind") }
      )
    }

    if (kind == MarkupSuppressionKind.DELETION) {
      // a fresh object per suppression, so each one is removed independently with its lifetime
      deletionSuppressionPolicies.addUnique(intersection, Any())
    }
  }

  internal fun isSuppressed(): MarkupSuppressionKind {
    // DELETION is currently the only kind that can be reported as active.
    if (deletionSuppress.value) return MarkupSuppressionKind.DELETION

    return MarkupSuppressionKind.NONE
  }

  companion object {
    private val LOG = Logger.getInstance(FrontendMarkupSuppressor::class.java)
  }
}
