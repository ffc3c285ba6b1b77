// Stand-in for the backend's projected UI: it projects panels of the size the user gives, draws into
// them what the user asks (a filled rectangle, a string), draws all of it again when the frontend
// asks for a repaint, and keeps the input events the frontend sends from each panel.
package standin

import com.jetbrains.ide.model.uiautomation.BeneluxView
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.LuxModel
import com.jetbrains.rd.ide.model.LxAbstractComponentInfo
import com.jetbrains.rd.ide.model.LxColorPaint
import com.jetbrains.rd.ide.model.LxDrawOperation
import com.jetbrains.rd.ide.model.LxDrawTextCommand
import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.rd.ide.model.LxFillShapeCommand
import com.jetbrains.rd.ide.model.LxFont
import com.jetbrains.rd.ide.model.LxFontStateChange
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.ide.model.LxPaintStateChange
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.ide.model.LxRect
import com.jetbrains.rd.ide.model.LxRectShape
import com.jetbrains.rd.ide.model.LxSize
import com.jetbrains.rd.ide.model.RdColor
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.util.concurrent.CopyOnWriteArrayList

class BackendLux(private val protocol: Protocol, private val lifetime: Lifetime) {
  private val model: LuxModel get() = protocol.getOrCreateExtension(LuxModel::class, ::LuxModel)

  /** What the backend drew into each panel, in order; a repaint draws it again. */
  private val drawn = HashMap<Int, MutableList<LxDrawOperation>>()

  /** The rectangles drawn into each panel, with their colour. */
  val rectangles = HashMap<Int, MutableList<Pair<LxRectShape, RdColor>>>()

  /** The input events that reached the backend, by panel id. */
  val events = HashMap<Int, MutableList<LxEvent>>()

  /** Projects a panel of the given size under the id; an earlier panel of that id goes away. */
  fun project(id: Int, width: Int, height: Int) {
    val panel = LxPanel(LxAbstractComponentInfo("BackendPanel", "projected by the console"))
    panel.preferredSize.set(LxSize(width, height))
    val received = CopyOnWriteArrayList<LxEvent>()
    events[id] = received
    drawn[id] = mutableListOf()
    rectangles[id] = mutableListOf()
    panel.events.advise(lifetime) { received.add(it) }
    panel.requestRepaint.set { _, _ ->
      val operations = drawn[id].orEmpty().toList()
      if (operations.isNotEmpty()) panel.graphics.drawOperations.fire(operations)
      RdTask.fromResult(Unit)
    }
    model.components[id] = panel
  }

  fun fillRect(id: Int, x: Int, y: Int, width: Int, height: Int, color: RdColor) {
    val shape = LxRectShape(x.toDouble(), y.toDouble(), width.toDouble(), height.toDouble())
    rectangles[id]?.add(shape to color)
    draw(id, LxDrawOperation(listOf(LxPaintStateChange(LxColorPaint(color))), LxFillShapeCommand(shape)))
  }

  /** The string with its baseline at y, in the backend's font, measured as the frontend measures it. */
  fun drawString(id: Int, x: Int, y: Int, color: RdColor, text: String) {
    // Every string goes out in Dialog, plain, 12 points in this stub, whatever it draws into,
    // unlike a projected Swing component, which paints in the font its own code sets on the
    // graphics.
    val font = LxFont(Font.DIALOG, Font.PLAIN, 12f)
    val graphics = BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics()
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    graphics.font = Font(font.name, font.style, 1).deriveFont(font.size)
    val bounds = graphics.fontMetrics.getStringBounds(text, graphics)
    graphics.dispose()
    val command = LxDrawTextCommand(text, x.toFloat(), y.toFloat(), bounds.width.toFloat(), bounds.height.toFloat())
    draw(id, LxDrawOperation(listOf(LxPaintStateChange(LxColorPaint(color)), LxFontStateChange(font)), command))
  }

  private fun draw(id: Int, operation: LxDrawOperation) {
    val panel = model.components[id] as? LxPanel ?: error("No projected panel $id")
    drawn.getValue(id).add(operation)
    panel.graphics.drawOperations.fire(listOf(operation))
  }

  /** Places the projected panel luxId inside panel id, at the bounds, as a backend control of the frontend's. */
  fun embed(id: Int, luxId: Int, bounds: LxRect) {
    val panel = model.components[id] as? LxPanel ?: error("No projected panel $id")
    val local = LxLocalBeControl(BeneluxView(luxId))
    local.bounds.set(bounds)
    local.visible.set(true)
    panel.localComponents[luxId] = local
  }

  /** Ends the panel's projection. */
  fun remove(id: Int) {
    model.components.remove(id)
  }
}
