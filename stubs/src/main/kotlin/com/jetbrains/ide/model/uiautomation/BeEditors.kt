// Stand-in for the protocol models of editors, consoles and context actions inside backend-defined
// UI: each names a text control (editor) of the frontend and how to show it.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.ShortcutModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList

abstract class BeEditorSettings

data class BeIdeaEditorSettings(
  val isPaintGutterBackground: Boolean,
  val isOneLineMode: Boolean,
  val isHorizontalScrollBarVisible: Boolean,
  val isVerticalScrollBarVisible: Boolean,
) : BeEditorSettings()

class BeEditorScrollPaneCustomization {
  val verticalLeadingComponent = Property<BeControl?>(null)
}

enum class BeKeyEventType { Typed, Pressed, Released }

data class BeKeyEvent(val type: BeKeyEventType, val keyCode: Int, val keyChar: Char, val keyLocation: Int, val modifiersEx: Int)

/** An editor of the frontend, shown inside backend-defined UI. */
open class BeEditor(val editorId: TextControlId) : BeControl() {
}

class BeEditorImpl(editorId: TextControlId) : BeEditor(editorId) {
  val settings = Property<BeEditorSettings?>(null)
  val transferAllKeyEvents = Property(false)
  val keyEvent = Signal<BeKeyEvent>()
  val contextMenuGroupId = Property<String?>(null)
  val scrollPaneCustomization = Property<BeEditorScrollPaneCustomization?>(null)
}

/** Lines startLine..endLine of an editor. */
class BeEditorFragment(val editor: BeControl, val startLine: Int, val endLine: Int, val showFolding: Boolean, val showGutter: Boolean) : BeControl()

class BeEditorTextField(val shouldHaveBorder: Boolean) : BeControl() {
  val editor = OptProperty<BeControl>()
}

/** The console whose output the editor shows. */
class BeConsoleViewImpl(val editorId: TextControlId) : BeControl()

/** An action that the shortcut runs while the focus is in the content. */
data class BeContextAction(val shortcut: ShortcutModel?, val action: ActionRegistrationModel)

class BeContextActionBehavior(val content: BeControl) : BeControl() {
  val actions = ViewableList<BeContextAction>()
}

data class BePoint(val x: Int, val y: Int)

/** The control, by its id, that an action was asked for in, and where in it. */
data class BeContextIdTimestampModel(val contextId: Int, val point: BePoint?) : ActionTimestampModel()
