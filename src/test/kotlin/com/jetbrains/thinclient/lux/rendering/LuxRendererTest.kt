/*
 * Checks that the frontend replays what the backend draws into a projected panel. This covers
 * rectangles and strings from the backend helpers, and batches of raw draw operations whose paint,
 * clip and transform state carries over to later commands. It also covers images cached by id
 * until the backend drops them, and the bitmap size shown in the inspector table. Each test
 * projects a panel, fires commands on the EDT, paints the panel into an image, and compares single
 * pixels with the expected colour or the panel background.
 */
package com.jetbrains.thinclient.lux.rendering

import com.intellij.openapi.util.text.Formats
import com.intellij.ui.JBColor
import com.jetbrains.rd.ide.model.LuxModel
import com.jetbrains.rd.ide.model.LxAffineTransform
import com.jetbrains.rd.ide.model.LxCacheableImage
import com.jetbrains.rd.ide.model.LxCachedImage
import com.jetbrains.rd.ide.model.LxDrawImageCommand
import com.jetbrains.rd.ide.model.LxImage
import com.jetbrains.rd.ide.model.LxPngImageContent
import com.jetbrains.rd.ide.model.LxRect
import com.jetbrains.rd.ide.model.LxClipStateChange
import com.jetbrains.rd.ide.model.LxColorPaint
import com.jetbrains.rd.ide.model.LxDrawOperation
import com.jetbrains.rd.ide.model.LxFillShapeCommand
import com.jetbrains.rd.ide.model.LxPaintStateChange
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.ide.model.LxRect2D
import com.jetbrains.rd.ide.model.LxRectShape
import com.jetbrains.rd.ide.model.LxTexturePaint
import com.jetbrains.rd.ide.model.LxTransformStateChange
import com.jetbrains.rd.ide.model.RdColor
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.lux.actions.LuxPropertyTableModel
import com.jetbrains.thinclient.lux.luxClient
import com.jetbrains.thinclient.lux.paint
import com.jetbrains.thinclient.lux.projectedPanel
import com.jetbrains.thinclient.lux.rgbAt
import com.jetbrains.thinclient.lux.shownPanel
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** The frontend replays what the backend draws into a projected panel (job U9, the panels' content). */
class LuxRendererTest {
  private val red = RdColor(0xFFFF0000.toInt())
  /**
   * rgbAt returns colours without an alpha byte, as the 0xFF0000 checks show, so the background's
   * alpha is masked off before comparing.
   */
  private val background = JBColor.PanelBackground.rgb and 0xFFFFFF

  @Test
  fun `what the backend drew before the panel was shown is replayed, each colour at its place`() {
    val client = luxClient()
    client.onEdt {
      client.backend.lux.project(1, 100, 50)
      // This rectangle is drawn before the panel is shown, so shownPanel below has to replay it.
      client.backend.lux.fillRect(1, 10, 10, 20, 10, red)
    }
    val panel = client.shownPanel(1)
    client.onEdt { client.backend.lux.fillRect(1, 60, 30, 10, 10, RdColor(0xFF0000FF.toInt())) }
    val image = client.paint(panel)
    assertEquals(100, image.width)
    // Each probe point lies inside one rectangle: (20,15) falls in the red one placed at 10,10
    // that is 20 wide and 10 high, and (65,35) falls in the blue one at 60,30. The point (5,5)
    // lies outside both.
    assertEquals(0xFF0000, image.rgbAt(20, 15))
    assertEquals(0x0000FF, image.rgbAt(65, 35))
    assertEquals(background, image.rgbAt(5, 5))
    client.stop()
  }

  @Test
  fun `a string is drawn where the backend put it`() {
    val client = luxClient()
    val panel = client.projectedPanel(1, 100, 30)
    client.onEdt { client.backend.lux.drawString(1, 5, 20, RdColor(0xFF000000.toInt()), "WWWW") }
    val image = client.paint(panel)
    // Counts pixels that differ from the background in the box from x 5 to 39 and y 8 to 19, just
    // above the y of 20 where the string was placed. Only a nonzero count is required, because the
    // exact glyph pixels depend on the font.
    val inked = (5 until 40).flatMap { x -> (8 until 20).map { y -> image.rgbAt(x, y) } }.count { it != background }
    assertNotEquals(0, inked)
    assertEquals(background, image.rgbAt(80, 25))
    client.stop()
  }

  @Test
  fun `clip and transform changes apply to the commands that follow`() {
    val client = luxClient()
    val panel = client.projectedPanel(1, 100, 50)
    client.onEdt {
      val model = client.luxModelPanel(1)
      model.graphics.drawOperations.fire(listOf(
        LxDrawOperation(listOf(LxPaintStateChange(LxColorPaint(red)), LxClipStateChange(LxRectShape(0.0, 0.0, 50.0, 50.0))),
                        LxFillShapeCommand(LxRectShape(0.0, 0.0, 100.0, 10.0))),
        LxDrawOperation(listOf(LxClipStateChange(null), LxTransformStateChange(LxAffineTransform(1.0, 0.0, 0.0, 1.0, 0.0, 30.0))),
                        LxFillShapeCommand(LxRectShape(70.0, 0.0, 10.0, 10.0))),
      ))
    }
    val image = client.paint(panel)
    assertEquals(0xFF0000, image.rgbAt(40, 5))
    assertEquals(background, image.rgbAt(60, 5))
    assertEquals(0xFF0000, image.rgbAt(75, 35))
    assertEquals(background, image.rgbAt(75, 5))
    client.stop()
  }

  @Test
  fun `an image the backend sent once is drawn from the cache until the backend drops it, and a texture of a dropped image stops no batch`() {
    val client = luxClient()
    val panel = client.projectedPanel(1, 60, 10)
    // A red PNG of 2 by 2 pixels, encoded here so the image content travels as bytes.
    val png = ByteArrayOutputStream().also { out ->
      val image = BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB).apply { createGraphics().apply { color = Color.RED; fillRect(0, 0, 2, 2) }.dispose() }
      ImageIO.write(image, "png", out)
    }.toByteArray()
    val identity = LxAffineTransform(1.0, 0.0, 0.0, 1.0, 0.0, 0.0)
    // Draws the image into a 10 by 10 box at the given x, with no state changes and the identity
    // transform.
    fun drawImage(image: LxImage, x: Int) = client.onEdt {
      client.luxModelPanel(1).graphics.drawOperations.fire(listOf(LxDrawOperation(emptyList(), LxDrawImageCommand(image, identity, LxRect(x, 0, 10, 10)))))
    }
    // The cacheable image carries its content under id 7. The next call names only the id and is
    // drawn from the cache, giving red at (25,5).
    drawImage(LxCacheableImage(7, LxPngImageContent(png)), 0)
    drawImage(LxCachedImage(7), 20)
    // Once id 7 is dropped, the draw at x 40 finds no image, so (45,5) stays background.
    client.onEdt { client.luxModel().cleanImagesFromCache.fire(listOf(7)) }
    drawImage(LxCachedImage(7), 40)
    // A texture of the dropped image is no paint; the rest of its batch is still drawn.
    client.onEdt {
      client.luxModelPanel(1).graphics.drawOperations.fire(listOf(
        LxDrawOperation(listOf(LxPaintStateChange(LxTexturePaint(LxCachedImage(7), LxRect2D(0.0, 0.0, 2.0, 2.0)))), LxFillShapeCommand(LxRectShape(50.0, 0.0, 5.0, 10.0))),
        LxDrawOperation(listOf(LxPaintStateChange(LxColorPaint(red))), LxFillShapeCommand(LxRectShape(55.0, 0.0, 5.0, 10.0))),
      ))
    }
    val image = client.paint(panel)
    assertEquals(0xFF0000, image.rgbAt(5, 5))
    assertEquals(0xFF0000, image.rgbAt(25, 5))
    assertEquals(background, image.rgbAt(45, 5))
    // The red fill from x 55 to 60 is still drawn after the texture of the dropped image.
    assertEquals(0xFF0000, image.rgbAt(57, 5))
    client.stop()
  }

  @Test
  fun `the inspector's bitmap size counts bytes`() {
    val client = luxClient()
    val panel = client.projectedPanel(1, 100, 50)
    client.onEdt { client.backend.lux.fillRect(1, 0, 0, 10, 10, red) }
    val table = client.onEdt { LuxPropertyTableModel(panel) }
    // The size is polled until it is no longer zero, since it shows up only after something has
    // been drawn.
    waitFor { table.getValueAt(2, 1).takeIf { it != Formats.formatFileSize(0) } }
    assertEquals("bitmap", table.getValueAt(2, 0))
    // A panel of 100 by 50 pixels at four bytes per pixel gives 100 × 50 × 4 = 20000 bytes.
    assertEquals(Formats.formatFileSize(100L * 50 * 4), table.getValueAt(2, 1))
    client.stop()
  }
}

/**
 * The factory only raises an error, so this returns the lux model already in the protocol and
 * fails if none exists yet.
 */
private fun TestClient.luxModel(): LuxModel = backend.protocol.getOrCreateExtension(LuxModel::class) { error("no lux model") }

/**
 * Fails if the id has no component or if that component is not a panel.
 */
private fun TestClient.luxModelPanel(id: Int): LxPanel = luxModel().components[id] as LxPanel
