// Stand-in for the host's UI of projected panels: the console commands that make the backend project
// and draw, that type at a projected panel, and what "show" tells of each panel: the host lays it out
// at its preferred size, paints it into an image and reads the colour where the backend drew.
package standin

import com.intellij.ide.IdeEventQueue
import com.jetbrains.rd.ide.model.RdColor
import com.jetbrains.thinclient.lux.LuxClientService
import com.jetbrains.thinclient.lux.swing.LuxFrontendPanel
import java.awt.Container
import java.awt.EventQueue
import java.awt.event.KeyEvent
import java.awt.image.BufferedImage

class ConsoleLux(private val backend: BackendLux) {
  val commands = "backend lux panel ID WIDTH HEIGHT, backend lux rect ID X Y WIDTH HEIGHT #RRGGBB, backend lux text ID X Y #RRGGBB TEXT, lux type ID TEXT"

  /** Runs the line if it is a lux command. */
  fun command(line: String): Boolean {
    val words = line.split(" ")
    val numbers = words.drop(3).map { it.toIntOrNull() }
    when {
      line.startsWith("backend lux panel ") && words.size == 6 && numbers.all { it != null } ->
        EventQueue.invokeAndWait { backend.project(numbers[0]!!, numbers[1]!!, numbers[2]!!) }
      line.startsWith("backend lux rect ") && words.size == 9 && numbers.take(5).all { it != null } ->
        EventQueue.invokeAndWait { backend.fillRect(numbers[0]!!, numbers[1]!!, numbers[2]!!, numbers[3]!!, numbers[4]!!, color(words[8])) }
      line.startsWith("backend lux text ") && words.size >= 8 && numbers.take(3).all { it != null } ->
        EventQueue.invokeAndWait { backend.drawString(numbers[0]!!, numbers[1]!!, numbers[2]!!, color(words[6]), words.drop(7).joinToString(" ")) }
      line.startsWith("lux type ") && words.size >= 4 && words[2].toIntOrNull() != null ->
        EventQueue.invokeAndWait { type(words[2].toInt(), line.substringAfter(words[2] + " ")) }
      else -> return false
    }
    return true
  }

  private fun color(text: String) = RdColor(0xFF shl 24 or Integer.parseInt(text.removePrefix("#"), 16))

  private fun panel(id: Int): LuxFrontendPanel? = LuxClientService.maybeInstance?.getComponentById(id)?.panel

  /** Each character pressed, typed and released at the panel, as the host's event queue hands keys on. */
  private fun type(id: Int, text: String) {
    val panel = panel(id) ?: return println("No projected panel $id")
    for (c in text) {
      val code = KeyEvent.getExtendedKeyCodeForChar(c.code)
      val time = System.currentTimeMillis()
      IdeEventQueue.getInstance().dispatchEvent(KeyEvent(panel, KeyEvent.KEY_PRESSED, time, 0, code, c))
      IdeEventQueue.getInstance().dispatchEvent(KeyEvent(panel, KeyEvent.KEY_TYPED, time, 0, KeyEvent.VK_UNDEFINED, c))
      IdeEventQueue.getInstance().dispatchEvent(KeyEvent(panel, KeyEvent.KEY_RELEASED, time, 0, code, c))
    }
  }

  /** A line per projected panel: its image's size and colours where the backend filled rectangles; the events the backend got. */
  fun describe(): List<String> = backend.events.keys.sorted().flatMap { id ->
    val panel = panel(id) ?: return@flatMap listOf("Projected panel $id: not shown (a headless host starts no projected UI)")
    layOut(panel)
    val image = paint(panel)
    val colours = backend.rectangles[id].orEmpty().joinToString("") { (shape, drawn) ->
      val x = (shape.x + shape.width / 2).toInt()
      val y = (shape.y + shape.height / 2).toInt()
      val shown = if (x in 0 until image.width && y in 0 until image.height) hex(image.getRGB(x, y)) else "outside"
      ", at ($x,$y) $shown (drawn ${hex(drawn.argb)})"
    }
    listOf("Projected panel $id: image ${image.width}x${image.height}$colours",
           "Projected panel $id events at the backend: " + backend.events[id].orEmpty().joinToString().ifEmpty { "none" })
  }

  private fun hex(argb: Int) = "#%06X".format(argb and 0xFFFFFF)

  companion object {
    /** Gives the panel its preferred size and lays out it and what it holds, as a window would (headless, nothing has a peer that validates). */
    fun layOut(panel: LuxFrontendPanel) {
      if (panel.size != panel.preferredSize) panel.size = panel.preferredSize
      fun layOutTree(container: Container) {
        container.doLayout()
        container.components.filterIsInstance<Container>().forEach(::layOutTree)
      }
      layOutTree(panel)
    }

    /** What the host's screen shows of the panel. */
    fun paint(panel: LuxFrontendPanel): BufferedImage =
      BufferedImage(panel.width, panel.height, BufferedImage.TYPE_INT_RGB).also { image -> image.createGraphics().also { panel.paint(it) }.dispose() }
  }
}
