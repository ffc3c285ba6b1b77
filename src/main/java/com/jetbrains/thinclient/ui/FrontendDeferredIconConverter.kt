/*
 * Turns a deferred icon model from the protocol into a Swing icon on the frontend, using the
 * model's id to look up the pending icon in DeferredIconStorage. If that deferred has already
 * finished, its value is returned right away. Otherwise a DeferredIconImpl is built whose
 * evaluator waits for the backend result. A null, cancelled or failed result becomes an empty
 * icon. Turning an icon back into a model is not supported.
 */
package com.jetbrains.thinclient.ui

import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.ui.DeferredIconImpl
import com.intellij.util.ui.EmptyIcon
import com.jetbrains.rd.ide.model.DeferredIconModel
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ui.icons.ProtocolIconConverter
import com.jetbrains.rd.ui.icons.ProtocolIconModelRegistry
import com.jetbrains.rd.ui.icons.ProtocolIconRegistry
import com.jetbrains.rd.ui.icons.fromModel
import java.util.concurrent.CancellationException
import javax.swing.Icon

internal val logger = logger<DeferredIconStorage>()

/**
 * This is a getter, so each use reads EmptyIcon.ICON_0. It is the fallback for every null,
 * cancelled or failed result below.
 */
private val DEFAULT: Icon get() = EmptyIcon.ICON_0

class FrontendDeferredIconConverter : ProtocolIconConverter<Icon, IconModel> {

  override fun createIcon(model: IconModel, registry: ProtocolIconRegistry): Icon? {
    // Any other model type makes this converter return null.
    if (model !is DeferredIconModel) return null

    logger.trace { "Forced lazy icon calculation for icon ${model.id}" }

    val iconDeferred = service<DeferredIconStorage>().getIconDeferred(model.id)
    // Fast path: a finished deferred is read at once with getCompleted instead of being wrapped in
    // a lazy icon.
    if (iconDeferred.isCompleted) {
      logger.trace { "Icon(${model.id}) is already calculated" }
      val immediateIcon = try {
        iconDeferred.getCompleted() ?: DEFAULT
      }
      catch (t: CancellationException) {
        // The CancellationException handler must come before the Throwable one, or a cancellation
        // would be logged as an error.
        logger.trace { "Icon(${model.id} deferred has been cancelled " }
        DEFAULT
      }
      catch (t: Throwable) {
        logger.error("Unexpected exception when trying to get value from icon deferred", t)
        DEFAULT
      }
      return immediateIcon
    }

    logger.trace { "Returning real DeferredIconImpl for icon(${model.id})" }
    // The model's base icon, if any, is converted and passed first, and the lambda supplies the
    // real icon later.
    return DeferredIconImpl(
      model.baseIcon?.fromModel(),
      model.id,
      {
        // Suspends until the backend delivers the icon; falls back to an empty icon on cancellation or failure
        val realIcon = try {
          logger.trace { "Awaiting until icon(${model.id} becomes ready from the backend" }
          iconDeferred.await() ?: DEFAULT
        }
        catch (ce: CancellationException) {
          logger.trace { "Icon(${model.id}) deferred has been cancelled " }
          DEFAULT
        }
        catch (t: Throwable) {
          logger.error("Unexpected exception when trying to get value from icon(${model.id}) deferred", t)
          DEFAULT
        }
        realIcon
      },
      null
    )
  }

  /**
   * Always returns null, because this converter only maps models to icons.
   */
  override fun createModel(icon: Icon, registry: ProtocolIconModelRegistry): IconModel? {
    return null
  }
}
