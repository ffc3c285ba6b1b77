/*
 * Connects frontend handling to ImageIconConverter. Both overrides pass the model, icon and loader
 * to the FrontendImageIconConverterService service, reordering the arguments so the icon comes
 * first.
 */
package com.jetbrains.thinclient.ui

import com.intellij.openapi.components.service
import com.intellij.ui.icons.CachedImageIcon
import com.jetbrains.rd.ide.model.ImageIconModel
import com.jetbrains.rd.ui.icons.converters.ImageIconConverter
import com.jetbrains.rd.ui.icons.converters.ProtocolImageDataLoader

/**
 * Implementation of [ImageIconConverter] that delegates loading and updating of icon sources
 * to [FrontendImageIconConverterService].
 */
class FrontendImageIconConverter : ImageIconConverter() {
  /**
   * Updating is delegated to the service's updateIconSourcesIfNeeded, and this converter keeps no
   * state of its own.
   */
  override fun updateIconSourcesIfNeeded(model: ImageIconModel, icon: CachedImageIcon, loader: ProtocolImageDataLoader) {
    service<FrontendImageIconConverterService>().updateIconSourcesIfNeeded(icon, model, loader)
  }

  /**
   * Loading maps to the service's loadIconIfNeeded, whose name differs from this override's.
   */
  override fun loadIconSourcesIfNeeded(model: ImageIconModel, icon: CachedImageIcon, loader: ProtocolImageDataLoader) {
    service<FrontendImageIconConverterService>().loadIconIfNeeded(icon, model, loader)
  }
}
