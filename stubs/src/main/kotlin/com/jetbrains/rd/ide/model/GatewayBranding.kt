// Stand-in for the protocol models by which a backend brands the client that controls it (the
// name, short host name and icon shown in the control-center label) and fills the control
// center's popup (its header and tabs), and the rich text and image icons they use.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTabbedControl
import com.jetbrains.rd.util.reactive.OptProperty

enum class GatewayHostnameDisplayKind { ShowHostnameOnNavbar, ShowNameOnNavbar }

class GatewayClientBranding(val name: String, val hostnameShowKind: GatewayHostnameDisplayKind, val icon: IconModel?) {
  val hostnameShort = OptProperty<String>()
  val hostnameShortMaxLength = OptProperty<Int>()
}

class BackendControlCenterUi {
  val header = OptProperty<BeControl>()
  val tabs = OptProperty<BeTabbedControl>()
}

/** A part of a rich text: its text, style (plain, bold, italic as the list cells' styles) and colour. */
data class RichStringModel @JvmOverloads constructor(val text: String, val style: Int = 0, val foreground: RdColor? = null)

data class RichTextModel(val parts: List<RichStringModel>)

/** Where an image icon comes from: its path in a plugin's module. */
data class IconId(val path: String, val plugin: String?, val module: String?)

/** An image icon of the backend, with its image when the backend sends it along. */
data class ImageIconModel(val id: IconId, val imageSources: ImageIconSources? = null) : IconModel()
