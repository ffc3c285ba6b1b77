// Stand-in for the protocol model of the clipboard shared by the frontend and the backend: the
// content on the other side's clipboard, and whether the backend forbids copying out of it.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property

/** Which side of a split IDE. */
enum class SplitIde { Host, Client }

/** Clipboard text; internal: copied inside the IDE rather than taken from the system clipboard. */
data class ClipboardContent(val text: String?, val internal: Boolean)

class ClipboardModel {
  val content = Property<ClipboardContent?>(null)
  val blockOutgoingCopy = OptProperty<Boolean>()
}
