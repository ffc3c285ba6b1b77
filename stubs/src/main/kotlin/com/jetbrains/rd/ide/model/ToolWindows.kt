// Stand-in for the protocol model of a backend tool window as the frontend registers it: its
// toolbars, availability and access level, and where other clients look.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property

enum class RdToolWindowAccessLevel { Full, Readonly, Disabled }

class BeIdeaToolWindow(val toolWindow: BeToolWindow) {
  val available = Property(true)
  val isShowStripeButton = Property(true)
  val isVisibleOnLargeStripe = Property(false)
  val accessLevel = OptProperty<RdToolWindowAccessLevel>()
  val headerToolbar = Property<List<ActionRegistrationModel>>(emptyList())
  val headerToolbarWest = Property<List<ActionRegistrationModel>>(emptyList())
  val additionalGearActions = Property<List<ActionRegistrationModel>>(emptyList())
  val titleActions = Property<List<ActionRegistrationModel>>(emptyList())
}

data class RdContentTabName(val name: String)

/** A tool window, and a tab of it, that a client looks at. */
data class RdActiveToolWindow(val toolWindowId: String, val contentName: RdContentTabName?)
