// Stand-in for the highlighting protocol model's registration of the backend's highlighting: text
// attribute keys by name, the properties of a kind of highlighter, severities, and the registry by
// which the backend patches the frontend's colour schemes and adds colour settings pages.
package com.jetbrains.ide.model.highlighterRegistration

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.PolymorphicMarshaller
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal
import java.io.Serializable

/** A key of text attributes, by its name. */
abstract class TextAttributesKeyModel : Serializable {
  abstract val externalName: String

  companion object : PolymorphicMarshaller<TextAttributesKeyModel>()
}

/** A key of the frontend's platform, falling back to another key. */
data class IdeaTextAttributesKey(override val externalName: String, val fallback: TextAttributesKeyModel?) : TextAttributesKeyModel()

/** What the frontend knows of a kind of backend highlighter. */
data class HighlighterProperties(
  val attributeId: String,
  val demoTextTag: String?,
  /** The frontend checks the text under the highlighter against the backend's. */
  val isVerifiable: Boolean,
  /** Removed and re-added in bulk by each analysis, so its removal waits for the analysis to end. */
  val isBulkUpdatable: Boolean,
  val isVisibleIfFolded: Boolean,
)

data class HighlightSeverityModel(val id: String, val value: Int)

enum class Kind { BACKGROUND, FOREGROUND, BACKGROUND_WITH_TRANSPARENCY, FOREGROUND_WITH_TRANSPARENCY }

enum class SettingsPageDisplayPriority { GENERAL_SETTINGS, FONT_SETTINGS, COMMON_SETTINGS, CODE_SETTINGS, KEY_LANGUAGE_SETTINGS, LANGUAGE_SETTINGS, OTHER_SETTINGS }

data class ColorsSchemeAttributesEntry(val key: TextAttributesKeyModel, val isInherited: Boolean, val attributes: TextAttributesModel?)

data class ColorsSchemeModel(val name: String, val attributes: List<ColorsSchemeAttributesEntry>, val colors: List<ColorsSchemeColorEntry>)

data class DemoTextTagAndTextAttributesKey(val demoTextTag: String, val textAttributesKey: TextAttributesKeyModel)

data class AttributesDescriptorModel(val displayName: String, val textAttributesKey: TextAttributesKeyModel)

data class ColorDescriptorModel(val presentableName: String, val colorKey: ColorKeyModel, val kind: Kind)

/** A tag of a settings page's demo text and the key it shows. */
data class DemoTextTagModel(val data: String, val textAttributesKey: TextAttributesKeyModel, val userData: String)

data class ColorSettingsPageModel(
  val name: String,
  val id: String?,
  val priority: SettingsPageDisplayPriority,
  val demoText: String,
  val attributes: List<AttributesDescriptorModel>,
  val colors: List<ColorDescriptorModel>,
  val highlighterTags: List<DemoTextTagModel>,
  val inlineElementsTags: List<DemoTextTagModel>,
  val rainbowTags: List<DemoTextTagModel>,
)

abstract class RegistryModel

/** The whole registry, sent to the first frontend of a backend. */
class DefaultRegistryModel : RegistryModel() {
  val colorsScheme = Signal<ColorsSchemeModel>()
  val demoTextTagsMap = Signal<List<DemoTextTagAndTextAttributesKey>>()
  val colorSettingsPage = Signal<ColorSettingsPageModel>()
  val severities = OptProperty<List<HighlightSeverityModel>>()
}

/** The registry the frontend already has. */
class CachedRegistryModel : RegistryModel()

class HighlighterRegistrationHostModel {
  val backendReady = OptProperty<Boolean>()
  val registry = OptProperty<RegistryModel>()
}

val IProtocol.highlighterRegistrationHostModel: HighlighterRegistrationHostModel
  get() = getOrCreateExtension(HighlighterRegistrationHostModel::class, ::HighlighterRegistrationHostModel)
