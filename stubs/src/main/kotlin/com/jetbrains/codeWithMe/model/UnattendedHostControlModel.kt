// Stand-in for the protocol model by which an unattended host and the client that controls it share
// a control session: the client's OS, look, keymap, screens and font metrics go to the host; the host
// asks the client to open URLs and tells it when it terminates.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.ide.model.LxAffineTransform
import com.jetbrains.rd.ide.model.LxRect
import com.jetbrains.rd.ide.model.LxTextAliasing
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.ide.model.highlighterRegistration.ColorsSchemeColorEntry
import com.jetbrains.ide.model.highlighterRegistration.TextAttributesModel
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

class CodeWithMeUnattendedHostControlModel {
  /** The control session the host opened, null while there is none. */
  val session = Property<RemoteControlSession?>(null)

  /** The host is about to exit or restart. */
  val hostTerminated = Signal<HostTerminatedInfo>()

  /** The client asks the backend to restart. */
  val backendShouldRestart = Signal<Int>()
}

val com.jetbrains.rd.framework.IProtocol.codeWithMeUnattendedHostControlModel: CodeWithMeUnattendedHostControlModel
  get() = getOrCreateExtension(CodeWithMeUnattendedHostControlModel::class, ::CodeWithMeUnattendedHostControlModel)

class RemoteControlSession {
  val openProjects = ViewableMap<RdProjectId, RdProjectId>()
  val clientOsInfo = Property<ClientOSInfo?>(null)
  val setCompactMode = Signal<Boolean>()
  val setHostTheme = Signal<RemoteControlThemeInfo>()
  val setHostEditorColorScheme = Signal<RemoteControlEditorColorScheme>()
  val setHostKeymap = Signal<RemoteControlKeymap>()
  val openUrl = Signal<OpenUrlParameters>()
  val graphicsDevices = Property<List<RemoteGraphicsDeviceModel>>(emptyList())
  val register = Signal<RegisterParameters>()
  val textRenderingProperties = Property<RemoteTextRenderingProperties?>(null)
  val additionalFontMetrics = Signal<List<FontMetrics>>()
  val hostBuiltInServer = Property<HostBuiltInServerModel?>(null)
}

/** The host's built-in web server, whose port the client may forward to its own. */
class HostBuiltInServerModel {
  val getHostBuiltInServerState = RdCall<Unit, HostBuiltInServerState>()
  /** The client proposes a port for the host's server to use. */
  val setHostPort = Signal<Int>()
  /** The host's answer to a proposed port. */
  val hostPortChanged = Signal<BuiltInServerPortChange>()
}

data class HostBuiltInServerState(val isEnabled: Boolean, val isPortUpdateAllowed: Boolean)

data class BuiltInServerPortChange(val isChanged: Boolean, val port: Int?, val errorMessage: String?, val hostPortCheckGuid: String?)

enum class ClientOS { mac, windows, other }

data class ClientOSInfo(val os: ClientOS, val isWayland: Boolean, val isRoundedCornersAvailable: Boolean)

data class OpenUrlParameters(val url: String, val projectId: RdProjectId?, val browserId: String)

data class RegisterParameters(val plugins: Boolean, val registrationMessage: String?, val productCode: String?)

enum class UnattendedHostTerminationReason { EXIT, RESTART }

data class HostTerminatedInfo(val reason: UnattendedHostTerminationReason, val message: String?)

sealed class RemoteControlThemeInfo

data class RemoteControlUiTheme(
  val id: String,
  val json: String,
  val editorColorScheme: RemoteControlEditorColorScheme,
  val name: String,
  val fontFace: String?,
  val fontSize: Float?,
) : RemoteControlThemeInfo()

data class TextAttributesPair(val key: String, val attributes: TextAttributesModel)

data class MetaProperty(val name: String, val value: String)

data class FontFamily2Size(val family: String, val size: Float)

data class FontPreferencesModel(
  val effectiveFontFamilies: List<String>,
  val realFontFamilies: List<String>,
  val sizes: List<FontFamily2Size>,
  val boldSubFamily: String?,
  val regularSubFamily: String?,
  val useLigatures: Boolean,
  val lineSpacing: Float,
)

data class FontsRelatedOptionsModel(val fontPreferences: FontPreferencesModel, val consoleFontPreferences: FontPreferencesModel)

data class RemoteControlEditorColorScheme(
  val name: String,
  val isBasedOnDarcula: Boolean,
  val attributes: List<TextAttributesPair>,
  val colors: List<ColorsSchemeColorEntry>,
  val fontsRelatedOptions: FontsRelatedOptionsModel,
  val metaProperties: List<MetaProperty>,
)

class RemoteControlKeymap(val name: String, val schemeData: ByteArray, val parentName: String?, val parent: RemoteControlKeymap?)

data class RemoteGraphicsConfigurationModel(val id: String, val bounds: LxRect, val defaultTransform: LxAffineTransform, val normalizingTransform: LxAffineTransform)

data class RemoteGraphicsDeviceModel(val id: String, val configurations: List<RemoteGraphicsConfigurationModel>, val defaultConfigurationIndex: Int)

enum class FontType { UI, Editor, Monospaced }

data class FontMetricsKey(
  val fontType: FontType,
  val style: Int,
  val fontSize: Float,
  val monitorScale: Float,
  val antiAliasing: LxTextAliasing,
  val fractionalMetrics: Boolean,
)

/** Advances of the ASCII characters, and of one Han and one Hangul ideograph. */
class CharacterAdvances(val ascii: FloatArray, val han: Float, val hangul: Float)

class FontMetrics(val key: FontMetricsKey, val advances: CharacterAdvances)

data class RemoteTextRenderingProperties(
  val uiAntiAliasing: LxTextAliasing,
  val uiFractionalMetrics: Boolean,
  val editorAntiAliasing: LxTextAliasing,
  val editorFractionalMetrics: Boolean,
  val fontMetrics: List<FontMetrics>,
)
