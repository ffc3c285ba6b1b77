/*
 * Checks how projected panels appear in values the backend sends. A LuxComponentDto with a lux id
 * and a data-context id deserializes to that id's frontend panel plus a disposable. The panel is
 * registered under the context id until the backend removes it, and an unknown id gives null. A
 * panel embedded in another is shown as a view placed at the given rectangle.
 */
package com.jetbrains.thinclient.lux.service

import com.intellij.ide.rpc.ComponentWithDisposable
import com.intellij.ide.rpc.CustomTypeRpcSerializer
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.LxRect
import com.jetbrains.rd.platform.codeWithMe.lux.LuxComponentDto
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.thinclient.lux.luxClient
import com.jetbrains.thinclient.lux.projectedPanel
import com.jetbrains.thinclient.waitFor
import fleet.openmap.SerializedValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.awt.Container
import java.awt.Rectangle

/** Job U13: projected panels inside backend-defined UI. */
class FrontendComponentRpcSerializerTest {
  /**
   * Wraps the dto as an already deserialized SerializedValue, the form deserializeFromRpc
   * receives.
   */
  private fun reference(luxId: Int, contextId: String?) =
    SerializedValue.fromDeserializedValue(LuxComponentDto(luxId, contextId), LuxComponentDto.serializer())

  @Test
  fun `a backend value naming a projected panel gives that panel, known by its data context until it goes away`() {
    val client = luxClient()
    val panel = client.projectedPanel(4, 30, 30)
    val received = client.onEdt { CustomTypeRpcSerializer.deserializeFromRpc(ComponentWithDisposable::class, reference(4, "ctx-4"))!! }
    assertSame(panel, received.component)
    assertSame(panel, ConverterStorage.getAppInstance().tryGetComponentByDataId("ctx-4"))
    // Id 99 was never projected, so there is no panel to return.
    assertNull(client.onEdt { CustomTypeRpcSerializer.deserializeFromRpc(ComponentWithDisposable::class, reference(99, "x")) })

    client.onEdt { client.backend.lux.remove(4) }
    // Removing the panel disposes the returned disposable, and after that the context id no longer
    // resolves.
    waitFor { if (Disposer.isDisposed(received.disposable)) true else null }
    assertNull(ConverterStorage.getAppInstance().tryGetComponentByDataId("ctx-4"))
    client.stop()
  }

  @Test
  fun `a backend control showing a projected panel inside another is placed at its bounds, left empty on a headless host`() {
    val client = luxClient()
    // Panel 5 is only projected, not laid out, because it serves as the inner panel.
    client.onEdt { client.backend.lux.project(5, 20, 10) }
    val outer = client.projectedPanel(6, 60, 40)
    // Panel 5 is embedded in panel 6 at x 10, y 12, size 20×10, which the view's bounds must match
    // exactly.
    client.onEdt { client.backend.lux.embed(6, 5, LxRect(10, 12, 20, 10)) }
    val view = waitFor { outer.components.firstOrNull() as? Container }
    assertEquals("BeneluxView(luxId=5)", view.toString())
    assertEquals(Rectangle(10, 12, 20, 10), view.bounds)
    // On the headless host the view is left without children.
    assertEquals(0, view.componentCount)
    client.stop()
  }
}
