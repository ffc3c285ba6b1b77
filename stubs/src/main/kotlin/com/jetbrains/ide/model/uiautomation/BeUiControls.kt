// Stand-in for the protocol model of backend-defined UI: titles of tool windows and tabs, spacers,
// and split components.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.util.reactive.Property

/** A text with an icon, either of which the backend may change. */
class BeTitleModel(text: String, icon: IconModel?) {
  val text = Property(text)
  val icon = Property(icon)
}

/** Empty space that takes what the layout leaves. */
class BeSpacer : BeControl()

/** A split component of the project: the place it shows in, and the id of its model on the backend. */
class BeSplitComponentControl(val placeId: String, val modelUid: Int, val projectId: RdProjectId) : BeControl()
