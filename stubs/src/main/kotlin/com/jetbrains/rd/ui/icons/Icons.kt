// Stand-in for the protocol UI's icons: an icon model becomes the icon that the first converter
// (extension point "com.intellij.rd.ui.protocolIconConverter") makes of it, else an icon that keeps
// its model and paints nothing (headless).
package com.jetbrains.rd.ui.icons

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.IconModel
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class ModelIcon(val model: IconModel) : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth() = 16
  override fun getIconHeight() = 16
  override fun toString() = "Icon($model)"
}

/** Makes icons of models (and models of icons) of the kinds it knows; null for the others. */
interface ProtocolIconConverter<TIcon, TModel> {
  fun createIcon(model: TModel, registry: ProtocolIconRegistry): TIcon?
  fun createModel(icon: TIcon, registry: ProtocolIconModelRegistry): TModel?
}

/** The converters of icon models, which a converter may use for the icons a model holds. */
class ProtocolIconRegistry internal constructor(private val converters: List<ProtocolIconConverter<Icon, IconModel>>) {
  fun createIcon(model: IconModel): Icon = converters.firstNotNullOfOrNull { it.createIcon(model, this) } ?: ModelIcon(model)
}

/** The converters of icons to models. */
class ProtocolIconModelRegistry internal constructor()

private val converters = ExtensionPointName<ProtocolIconConverter<Icon, IconModel>>("com.intellij.rd.ui.protocolIconConverter")

@JvmName("iconOf")
fun fromModel(model: IconModel): Icon = model.fromModel()

fun IconModel.fromModel(): Icon = ProtocolIconRegistry(converters.extensionList).createIcon(this)

/** The icon of the model in the project. */
fun IconModel.toIdeaIcon(project: com.intellij.openapi.project.Project?): Icon = fromModel()
