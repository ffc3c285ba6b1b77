/*
 * Checks how icon models from the backend become frontend icons. An image icon model starts
 * without its image and loads it later from the backend, which here serves a PNG written into the
 * client's folder. A deferred icon model becomes a DeferredIconImpl that waits until the backend
 * fires a result with the same id. The second test covers a missing image, which leaves the icon
 * empty, and a deferred result of null, which gives an empty icon.
 */
package com.jetbrains.thinclient.ui

import com.intellij.ui.DeferredIconImpl
import com.intellij.ui.icons.CachedImageIcon
import com.jetbrains.rd.ide.model.DeferredIconCalculationResult
import com.jetbrains.rd.ide.model.DeferredIconModel
import com.jetbrains.rd.ide.model.IconId
import com.jetbrains.rd.ide.model.ImageIconModel
import com.jetbrains.rd.ide.model.shellModel
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

class FrontendIconConvertersTest {
  @Test
  fun `an image icon without its image asks the backend for it, and a deferred icon waits for the backend's result`() {
    val client = TestClient()
    client.project()
    // A 12 by 10 transparent PNG named run.png, which the icon id on the next line refers to.
    ImageIO.write(BufferedImage(12, 10, BufferedImage.TYPE_INT_ARGB), "png", client.folder.resolve("run.png").toFile())
    val image = ImageIconModel(IconId("run.png", null, null)).fromModel() as CachedImageIcon
    // realIcon is null until the image arrives, so this waits for the load.
    waitFor { image.realIcon }
    assertEquals(listOf(12, 10), listOf(image.iconWidth, image.iconHeight))

    val deferred = DeferredIconModel(41, null).fromModel()
    assertInstanceOf(DeferredIconImpl::class.java, deferred)
    client.onEdt { client.backend.protocol.shellModel.deferredIconReady.fire(DeferredIconCalculationResult(41, ImageIconModel(IconId("run.png", null, null)))) }
    assertSame(image, runBlocking { (deferred as DeferredIconImpl<*>).evaluate() })
    // Once the result is known, converting the same deferred model again gives the resolved icon
    // directly, not another DeferredIconImpl.
    assertSame(image, DeferredIconModel(41, null).fromModel())
    client.stop()
  }

  @Test
  fun `an icon the backend has no image for stays empty, and a deferred icon it computes as none shows the empty icon`() {
    val client = TestClient()
    client.project()
    val image = ImageIconModel(IconId("missing.png", null, null)).fromModel() as CachedImageIcon
    // A fixed pause gives the backend time to answer. There is no event to wait for when no image
    // comes.
    Thread.sleep(300)
    assertNull(image.realIcon)

    client.onEdt { client.backend.protocol.shellModel.deferredIconReady.fire(DeferredIconCalculationResult(42, null)) }
    // The result for 42 may arrive after the first conversion, so conversion is retried until it
    // no longer gives a deferred icon. The empty icon has width 0.
    assertEquals(0, waitFor { DeferredIconModel(42, null).fromModel().takeIf { it !is DeferredIconImpl<*> } }.iconWidth)
    client.stop()
  }
}
