// Stand-in for the protocol model of the backend's status-bar widgets: per solution, the widgets by
// id, each a presentation (text, icon or one of several values) or a backend-defined control; the
// backend fires "updated" when a widget changes, and the frontend sends the user's clicks.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

data class RectangleModel(val x: Int, val y: Int, val width: Int, val height: Int)

abstract class WidgetPresentationModel {
  val tooltipText = Property<String?>(null)
  val shortcutText = Property<String?>(null)
  val click = Signal<MouseEventModel>()
}

class TextWidgetPresentationModel : WidgetPresentationModel() {
  val text = OptProperty<String>()
  val alignment = OptProperty<Double>()
}

class IconWidgetPresentationModel : WidgetPresentationModel() {
  val icon = Property<IconModel?>(null)
}

class MultipleTextValuesWidgetPresentationModel : WidgetPresentationModel() {
  val selectedValue = Property<String?>(null)
  val icon = Property<IconModel?>(null)
  val showPopup = Signal<RectangleModel?>()
}

abstract class WidgetModel(val anchor: String?) {
  val updated = Signal<Unit>()
}

class PredefinedWidgetModel(anchor: String?, val presentation: WidgetPresentationModel) : WidgetModel(anchor)

class CustomWidgetModel(anchor: String?, val content: BeControl) : WidgetModel(anchor) {
  val click = Signal<RectangleModel?>()
}

class StatusBarModel {
  val id2Widgets = ViewableMap<String, WidgetModel>()
}
