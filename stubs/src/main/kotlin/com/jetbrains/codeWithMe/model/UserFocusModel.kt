// Stand-in for the protocol model of the users' focus: where in the UI each side's focus is, and
// the requests to jump to a focus. A focus is told as a node of the UI part that holds it.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

/** A place in the UI that can hold the focus. */
abstract class RdFocusNode

/** The focus in a console: its command line or its output. */
data class RdConsoleFocusNode(val isCommandEditor: Boolean) : RdFocusNode()

class UserFocusModel {
  /** Where this user's focus is. */
  val currentFocus = Property<RdFocusNode?>(null)

  /** Asks this user's side to show the focus of the other side. */
  val jumpTo = Signal<RdFocusNode>()
}

val Solution.userFocusModel: UserFocusModel get() = getOrCreateExtension(UserFocusModel::class, ::UserFocusModel)
