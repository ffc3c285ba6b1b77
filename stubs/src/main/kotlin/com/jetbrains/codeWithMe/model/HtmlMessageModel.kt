// Stand-in for the protocol model by which the backend shows an HTML message to the user of a
// project: in an editor tab or as a message.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Signal

enum class HtmlMessagePlace { Editor, Balloon }

data class HtmlMessage(val title: String, val htmlContent: String, val place: HtmlMessagePlace)

class HtmlMessageModel {
  val showMessage = Signal<HtmlMessage>()
}
