// Stand-in for the protocol UI's builders of backend-defined controls.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEmptyText
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeGridElement
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeTab
import com.jetbrains.ide.model.uiautomation.BeTabbedControl
import com.jetbrains.rd.util.lifetime.Lifetime

/** Tabs, showing the empty text while there is none; they live as long as the lifetime. */
fun Lifetime.tabbedControl(emptyText: BeEmptyText, init: BeTabbedControl.() -> Unit): BeTabbedControl =
  BeTabbedControl(emptyText).apply(init)

fun tab(title: String, content: () -> BeControl): BeTab = BeTab(title, content())

class BeGridBuilder {
  internal val rows = mutableListOf<BeGridElement>()

  fun row(sizing: BeSizingType = BeSizingType.Fit, content: () -> BeControl) {
    rows.add(BeGridElement(content(), sizing))
  }
}

/** A grid of rows, one above the other. */
fun verticalGrid(init: BeGridBuilder.() -> Unit): BeGrid = BeGrid(BeGridBuilder().apply(init).rows)

fun spacer(): BeControl = com.jetbrains.ide.model.uiautomation.BeSpacer()
