// Stand-in for the protocol model of the backend's dialogs and the UI automation model that carries
// them, with the popups, context menus, hints and balloons the backend opens on the frontend.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BeActionMenu
import com.jetbrains.rd.ide.model.BeBalloon
import com.jetbrains.rd.ide.model.BeHintCollection
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

class UIAutomationInteractionModel {
  /** The backend's dialogs, by id. */
  val dialogs = ViewableMap<Int, BeDialog>()
  val activePopups = ViewableMap<Int, BeAbstractPopup>()
  val contextMenu = Property<BeActionMenu?>(null)
  val hintCollection = Property<BeHintCollection?>(null)
  val beBalloons = ViewableMap<Int, BeBalloon>()
}

val com.jetbrains.rd.framework.IProtocol.uiAutomationInteractionModel: UIAutomationInteractionModel
  get() = getOrCreateExtension(UIAutomationInteractionModel::class, ::UIAutomationInteractionModel)

enum class DialogModality { MODAL, MODELESS }

enum class DialogResult { OK, CANCEL, CLOSE }

enum class DialogLayoutPersistenceMode { NONE, SIZE_AND_POSITION }

/** A size in pixels; a negative width or height leaves that one to the content. */
data class BeControlSize(val width: Int, val height: Int)

enum class BeMarginType { None, Small, Regular, Large }

data class BeMargins(val top: BeMarginType, val left: BeMarginType, val bottom: BeMarginType, val right: BeMarginType)

class BeDialog(
  val title: String?,
  val modality: DialogModality,
  val projectId: RdProjectId? = null,
  val isResizable: Boolean = true,
  val size: BeControlSize = BeControlSize(-1, -1),
  val margin: BeMargins = BeMargins(BeMarginType.Regular, BeMarginType.Regular, BeMarginType.Regular, BeMarginType.Regular),
  val layoutPersistenceMode: DialogLayoutPersistenceMode = DialogLayoutPersistenceMode.NONE,
) : BeControl() {
  val content = Property<BeControl?>(null)
  val acceptButton = Property<BeButton?>(null)
  val cancelButton = Property<BeButton?>(null)
  val helpButton = Property<BeButton?>(null)
  val buttons = OptProperty<List<BeButton>>()
  val extraFooterContent = OptProperty<BeControl>()
  val notification = Property<BeControl?>(null)
  val maxSize = Property<BeControlSize?>(null)
  val minSize = Property<BeControlSize?>(null)

  /** Either side sets how the dialog ended. */
  val result = Property<DialogResult?>(null)

  /** The frontend showed the dialog. */
  val activated = Signal<Unit>()

  /** The dialog should fit its content again. */
  val resize = Signal<Unit>()
}

/** The dialog of the id (in the UI automation model's dialogs). */
data class DialogComponentId(val id: Int) : ComponentId()

enum class BePosition { TOP, BOTTOM, RIGHT, LEFT }
