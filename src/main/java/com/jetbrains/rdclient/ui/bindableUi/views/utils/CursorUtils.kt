package com.jetbrains.rdclient.ui.bindableUi.views.utils

import com.jetbrains.rd.ide.model.CursorModel
import java.awt.Cursor

/**
 * The AWT cursor of the model's predefined cursor type.
 */
fun CursorModel.toCursor(): Cursor = Cursor.getPredefinedCursor(type)
