// Stand-in for the protocol UI's converter of backend image icons: an image icon of a model loads its
// image from the model's sources, which may come later (the converter's subclass asks for them); one
// icon is kept per model id, and a later model with sources fills those of the icon kept.
package com.jetbrains.rd.ui.icons.converters

import com.intellij.ui.icons.CachedImageIcon
import com.intellij.ui.icons.ImageDataLoader
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.ImageIconModel
import com.jetbrains.rd.ide.model.ImageIconSources
import com.jetbrains.rd.ui.icons.ProtocolIconConverter
import com.jetbrains.rd.ui.icons.ProtocolIconModelRegistry
import com.jetbrains.rd.ui.icons.ProtocolIconRegistry
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import javax.imageio.ImageIO
import javax.swing.Icon

/** Loads the image of an icon from its sources; asked while it has none, it notes that it was. */
class ProtocolImageDataLoader(sources: ImageIconSources?) : ImageDataLoader {
  val imageSources = AtomicReference(sources)

  @Volatile
  var wasRequested: Boolean = false
    private set

  override fun loadImage(): java.awt.Image? {
    val sources = imageSources.get() ?: run {
      wasRequested = true
      return null
    }
    return ImageIO.read(sources.png.inputStream())
  }
}

abstract class ImageIconConverter : ProtocolIconConverter<Icon, IconModel> {
  private val icons = ConcurrentHashMap<com.jetbrains.rd.ide.model.IconId, Pair<CachedImageIcon, ProtocolImageDataLoader>>()

  override fun createIcon(model: IconModel, registry: ProtocolIconRegistry): Icon? {
    if (model !is ImageIconModel) return null
    icons[model.id]?.let { (icon, loader) ->
      updateIconSourcesIfNeeded(model, icon, loader)
      return icon
    }
    val loader = ProtocolImageDataLoader(model.imageSources)
    val icon = CachedImageIcon(loader)
    icons[model.id] = icon to loader
    loadIconSourcesIfNeeded(model, icon, loader)
    return icon
  }

  override fun createModel(icon: Icon, registry: ProtocolIconModelRegistry): IconModel? = null

  /** The model came again, maybe with the sources the icon kept lacks. */
  abstract fun updateIconSourcesIfNeeded(model: ImageIconModel, icon: CachedImageIcon, loader: ProtocolImageDataLoader)

  /** A new icon of the model: its sources may have to be fetched. */
  abstract fun loadIconSourcesIfNeeded(model: ImageIconModel, icon: CachedImageIcon, loader: ProtocolImageDataLoader)
}
