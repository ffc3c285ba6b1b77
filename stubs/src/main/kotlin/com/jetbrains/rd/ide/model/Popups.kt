// Stand-in for the protocol models of the popups, context menus, hints and balloons the backend
// opens on the frontend, where they go (an editor position, a component, a screen point...), and the
// patch step of a modal dialog the backend opened while it ran a request.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BePosition
import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap
import java.util.EnumSet

/** Where a popup goes. */
abstract class BePopupPositionContext(val position: BePosition? = null)

/** At a point of the component of the id (its centre when no point is given). */
class BePopupPositionComponentContext(val componentId: ComponentId, val x: Int? = null, val y: Int? = null, position: BePosition? = null) : BePopupPositionContext(position)

/** At the row selected in the tree or table known by the data id. */
class BePopupPositionTreeOrTableSelectedItemContext(val componentId: String) : BePopupPositionContext()

class BePopupPositionScreenPointContext(val x: Int, val y: Int) : BePopupPositionContext()

/** At a point of a projected panel. */
class BePopupPositionDirectTransferContext(val luxId: Int, val x: Int, val y: Int) : BePopupPositionContext()

/** In an editor, where the caret is. */
open class BePopupPositionEditorContext(val editorId: TextControlId, position: BePosition? = null) : BePopupPositionContext(position)

data class BeEditorAnchor(val line: Int, val column: Int, val leansForward: Boolean)

class BePopupPositionEditorAnchorContext(editorId: TextControlId, val anchor: BeEditorAnchor) : BePopupPositionEditorContext(editorId)

class BePopupPositionEditorGutterContext(editorId: TextControlId, val line: Int, val horizontalOffset: Int, position: BePosition? = null) :
  BePopupPositionEditorContext(editorId, position)

/** A popup of backend controls. */
open class BeAbstractPopup(val content: BeControl, val projectId: RdProjectId? = null) {
  val context = OptProperty<BePopupPositionContext>()

  /** Either side ends the popup with a result. */
  val result = Property<DialogResult?>(null)
}

/** A context menu of the group, for the place, at the context. */
class BeActionMenu(val group: ActionRegistrationModel, val place: String, val context: BePopupPositionContext?, val response: AsyncActionGroupExpandResponse?)

enum class BeHintDisplayFlags {
  HideByEscape, HideByAnyKey, HideByLookupItemChange, HideByTextChange, HideByOtherHint, HideByScrolling,
  HideIfOutOfEditor, UpdateByScrolling, HideByMouseover, DontConsumeEscape, HideByCaretMove,
}

data class BeHintSettings(val displayFlags: EnumSet<BeHintDisplayFlags>, val timeout: Int)

class BeHint(val content: BeControl, val settings: BeHintSettings) {
  val context = OptProperty<BePopupPositionContext>()

  /** Either side hides the hint. */
  val onHidden = Signal<Unit>()
}

data class BeHideHintsFlags(val hideMask: EnumSet<BeHintDisplayFlags>, val hideOnlyOne: Boolean)

class BeHintCollection {
  val hints = ViewableMap<Int, BeHint>()
  val hideAllHints = Signal<Unit>()
  val hideHints = Signal<BeHideHintsFlags>()
}

data class BeBalloonSettings(
  val borderColor: RdColor,
  val fillColor: RdColor,
  val title: String? = null,
  val showCallout: Boolean = true,
  val closeButtonEnabled: Boolean = false,
  val fadeoutTime: Long = 0,
  val animationCycle: Int = 0,
  val closeOnClick: Boolean = true,
  val dialogMode: Boolean = false,
  val shadow: Boolean = true,
  val smallVariant: Boolean = false,
  val blockClicks: Boolean = false,
  val requestFocus: Boolean = false,
  val hideOnFrameResize: Boolean = true,
  val hideOnLinkClick: Boolean = false,
  val hideOnAction: Boolean = true,
  val hideOnClickOutside: Boolean = true,
  val hideOnKeyOutside: Boolean = false,
)

class BeBalloon(val content: BeControl, val settings: BeBalloonSettings) {
  val context = OptProperty<BePopupPositionContext>()
  val updateLayout = Signal<Unit>()

  /** The frontend closed the balloon: true when by an OK. */
  val hideWithResult = Signal<Boolean>()
}

/** The backend, running the request, opened the modal dialog the control id names. */
data class RdModalDialogStep(val controlId: ComponentId) : RdPatchItem
