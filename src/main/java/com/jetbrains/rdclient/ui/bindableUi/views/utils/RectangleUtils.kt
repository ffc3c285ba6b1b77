package com.jetbrains.rdclient.ui.bindableUi.views.utils

import com.jetbrains.rd.ide.model.RectangleModel
import java.awt.Rectangle

/**
 * The rectangle as the protocol sends it.
 */
fun Rectangle.toModel(): RectangleModel = RectangleModel(x, y, width, height)
