// Stand-in for the protocol model of backend-defined UI: controls that the backend describes and the
// frontend shows through the view binder registered for each control's class.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.util.reactive.Property

enum class ControlVisibility { Visible, Hidden, Collapsed }

abstract class BeControl {
  /** The id under which the backend finds this control's data context. */
  val dataId = Property<String?>(null)
  val visible = Property(ControlVisibility.Visible)

  /** The id by which code finds the control among the descendants of another. */
  val controlId = Property<String?>(null)

  /** Whether the control has the focus; either side sets it. */
  val focus = Property(false)

  /** The controls this one holds. */
  open val children: List<BeControl> get() = emptyList()
}

/** A browser of the backend's UI that only shows the page's HTML. */
class BeCefBrowserControl : BeControl() {
  val html = Property<String?>(null)
}

/** A panel that the backend projects (a lux component), placed in backend-defined UI. */
open class BeneluxView(val luxId: Int) : BeControl()

/** The projected panel of a debug tool window of the project. */
class BeneluxDebugToolwindowView(val projectId: RdProjectId, luxId: Int) : BeneluxView(luxId)
