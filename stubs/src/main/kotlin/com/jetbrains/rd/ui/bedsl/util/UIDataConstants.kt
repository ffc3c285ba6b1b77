// Stand-in for the protocol platform's data keys of backend-defined UI.
package com.jetbrains.rd.ui.bedsl.util

import com.intellij.openapi.actionSystem.DataKey
import java.awt.Point

object UIDataConstants {
  /** The point inside the control where the user acted. */
  @JvmField
  val CONTROL_POINT: DataKey<Point> = DataKey.create("BeControlPoint")
}
