// Stand-in for the protocol model of backend-defined UI, the controls of the host control center:
// labels, buttons, grids of rows, progress bars, tabs and the empty text.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

enum class BeSizingType { Fit, Fill }

class BeLabel(val enabled: Boolean) : BeControl() {
  val text = Property<Any?>("")
}

class BeEmptyText(val text: RichTextModel) : BeControl()

class BeAction {
  val click = Signal<Unit>()
}

abstract class BeAbstractButton(val action: BeAction, val content: BeControl) : BeControl() {
  val enabled = Property(true)
}

open class BeButton(action: BeAction, content: BeControl = BeLabel(true)) : BeAbstractButton(action, content)

/** A button whose behaviour the frontend gives (Help, say). */
class BePredefinedBehaviorButton(action: BeAction, content: BeControl) : BeButton(action, content)

/** A row of a grid: its control, and how it takes the space. */
class BeGridElement(val content: BeControl, val sizing: BeSizingType)

class BeGrid(val rows: List<BeGridElement>) : BeControl() {
  override val children: List<BeControl> get() = rows.map { it.content }
}

abstract class BeProgressKind

class DefiniteProgress : BeProgressKind() {
  val fraction = Property(0.0)
}

class BeProgress : BeControl() {
  val execute = Property<BeProgressKind?>(null)
}

class BeTab(val title: String, val content: BeControl, val isCloseable: Boolean = true) : BeControl() {
  override val children: List<BeControl> get() = listOf(content)

  /** The name shown on the tab. */
  val tabName = BeTitleModel(title, null)
  val hasOccurenceNavigator = Property(false)
  val singleContentSupplier = Property<SingleContentSupplierModel?>(null)
  val isPinned = Property(false)
}

class BeTabbedControl(val emptyText: BeEmptyText) : BeControl() {
  val tabs: MutableList<BeTab> = java.util.concurrent.CopyOnWriteArrayList()

  override val children: List<BeControl> get() = tabs
}
