/*
 * Checks that BeSplitComponentControl.getView caches one view per place name, model number and
 * project. A second control with the same three values gets the same view instance, named from
 * place and number. After the backend disposes the split component, a new view is made. A project
 * id that matches no open project gives a plain Wrapper.
 */
package com.jetbrains.thinclient.ui

import com.intellij.ui.components.panels.Wrapper
import com.intellij.ui.split.SplitComponentId
import com.jetbrains.ide.model.uiautomation.BeSplitComponentControl
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.TestClient
import com.jetbrains.thinclient.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class SplitComponentViewControlTest {
  @Test
  fun `a split component shows one view per place and model until the backend disposes the model`() {
    val client = TestClient()
    val project = client.project()
    // The control has to name a project the frontend knows, so the project's own rd id is used.
    val projectId = client.onEdt { project.getRdProjectId()!! }
    val control = BeSplitComponentControl("Terminal", 7, projectId)
    val view = client.onEdt { control.getView(Lifetime.Eternal) }
    // The view name joins the place and the number with a colon: "Terminal" and 7 give
    // "Terminal:7".
    assertEquals("Terminal:7", view.name)
    // A new control object with equal values still gets the cached view, so the cache is keyed by
    // value, not by control instance.
    assertSame(view, client.onEdt { BeSplitComponentControl("Terminal", 7, projectId).getView(Lifetime.Eternal) })

    // The frontend watches for the dispose from a coroutine of its own, so the backend disposes until the frontend has seen it.
    val next = waitFor {
      client.backend.ui.disposeSplitComponent(SplitComponentId("Terminal", 7))
      // takeIf gives null while the cached view is still returned, which makes waitFor dispose
      // again and retry.
      control.getView(Lifetime.Eternal).takeIf { it !== view }
    }
    assertNotSame(view, next)
    client.stop()
  }

  @Test
  fun `a split component of an unknown project shows an empty view`() {
    val client = TestClient()
    client.project()
    // The project id "none" matches no project, so an empty Wrapper is expected instead of a view.
    assertInstanceOf(Wrapper::class.java, client.onEdt { BeSplitComponentControl("Terminal", 1, RdProjectId("none")).getView(Lifetime.Eternal) })
    client.stop()
  }
}
