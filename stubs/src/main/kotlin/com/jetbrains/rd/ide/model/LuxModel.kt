// Stand-in for the projected-UI protocol model: the components (panels, windows, frames, dialogs)
// that the backend projects, their geometry and state, and the draw operations and input events
// that pass between the two sides. Both sides share these objects in one process.
package com.jetbrains.rd.ide.model

import com.jetbrains.codeWithMe.model.RemoteGraphicsConfigurationModel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap
import java.util.concurrent.atomic.AtomicLong

class LuxModel {
  /** The projected components by their lux id. */
  val components = ViewableMap<Int, LxAbstractComponent>()
  val showMainWindow = OptProperty<Boolean>()
  /** The backend drops these image ids: the frontend forgets its copies. */
  val cleanImagesFromCache = Signal<List<Int>>()
}

data class LxSize(val width: Int, val height: Int)

data class LxPoint(val x: Double, val y: Double)

data class LxRect(val x: Int, val y: Int, val width: Int, val height: Int)

/** A predefined cursor, by its JDK type number. */
data class LxCursor(val type: Int)

enum class LuxLayoutSource { Frontend, Backend }

open class LxAbstractComponentInfo(val className: String, val creationStack: String)

class LxFrameInfo(className: String, creationStack: String, val projectId: RdProjectId?, val isMainWindow: Boolean) :
  LxAbstractComponentInfo(className, creationStack)

abstract class LxAbstractComponent(val info: LxAbstractComponentInfo)

private val nextRdId = AtomicLong()

/** A projected panel: the backend draws it, the frontend shows it and sends its input back. */
open class LxPanel(
  info: LxAbstractComponentInfo,
  val layoutSource: LuxLayoutSource = LuxLayoutSource.Backend,
  val focusableOnFrontend: Boolean = true,
) : LxAbstractComponent(info) {
  /**
   * Taken at construction from one process-wide counter, so ids start at 1, rise by one, are never
   * reused and never change. In rd, a bindable's id stays unset until the object is bound to a
   * protocol.
   */
  val rdid: Long = nextRdId.incrementAndGet()
  val location: String get() = "${javaClass.simpleName}#$rdid(${info.className})"

  val graphics = LxGraphics()
  /** The frontend asks the backend to draw the whole panel again. */
  val requestRepaint = RdCall<Unit, Unit>()

  val minimumSize = OptProperty<LxSize>()
  val maximumSize = OptProperty<LxSize>()
  val preferredSize = OptProperty<LxSize>()
  val cursor = OptProperty<LxCursor>()

  val visible = OptProperty<Boolean>()
  val size = OptProperty<LxSize>()
  val position = OptProperty<LxPoint>()
  val graphicsConfiguration = OptProperty<RemoteGraphicsConfigurationModel>()

  val localComponents = ViewableMap<Int, LxLocalComponent>()
  /** Where the backend wants the input method's candidate window, relative to the panel. */
  val inputLocation = Property<LxRect?>(null)

  /** Input from the frontend. */
  val events = Signal<LxEvent>()
  /** Keys the backend did not handle, for the frontend's own key bindings. */
  val unprocessedKeyEvents = Signal<LxKeyEvent>()
}

open class LxWindow(
  info: LxAbstractComponentInfo,
  val owner: LxWindowRef? = null,
  val measureShowingTime: Boolean = false,
  val typePopup: Boolean = false,
  val waylandUnconstrained: Boolean = false,
  val roundedCornerParameters: List<LxRoundedCornerParam> = emptyList(),
) : LxPanel(info) {
  val focusableWindowState = OptProperty<Boolean>()
}

open class LxFrame(info: LxAbstractComponentInfo, owner: LxWindowRef? = null) : LxWindow(info, owner) {
  val resizable = OptProperty<Boolean>()
  val title = OptProperty<String>()
}

class LxDialog(info: LxAbstractComponentInfo, owner: LxWindowRef?, val modality: Boolean, val undecorated: Boolean) : LxFrame(info, owner)

/** The window that owns a projected window. */
abstract class LxWindowRef

data class LxLuxWindowRef(val id: Int) : LxWindowRef()

class LxIdeFrameRef : LxWindowRef() {
  override fun toString() = "LxIdeFrameRef"
}

class LxNonLuxWindowRef : LxWindowRef() {
  override fun toString() = "LxNonLuxWindowRef"
}

data class LxPopupWindowRef(val id: Int) : LxWindowRef()

abstract class LxRoundedCornerParam

data class LxRoundedCornerParamString(val value: String) : LxRoundedCornerParam()

data class LxRoundedCornerParamInt(val value: Int) : LxRoundedCornerParam()

data class LxRoundedCornerParamFloat(val value: Float) : LxRoundedCornerParam()

data class LxRoundedCornerParamColor(val value: RdColor) : LxRoundedCornerParam()

/** A component of the frontend's own, placed inside a projected panel. */
abstract class LxLocalComponent {
  val bounds = OptProperty<LxRect>()
  val visible = OptProperty<Boolean>()
  val location: String get() = javaClass.simpleName
}

/** A local component shown by the frontend's view of a backend control. */
class LxLocalBeControl(val control: BeControl) : LxLocalComponent()
