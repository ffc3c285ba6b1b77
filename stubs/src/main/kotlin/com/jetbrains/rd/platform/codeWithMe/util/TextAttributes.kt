// Stand-in for the protocol platform's conversion of text attributes models to the host's.
package com.jetbrains.rd.platform.codeWithMe.util

import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.codeWithMe.model.RdSimpleTextAttributes
import java.awt.Color

fun RdSimpleTextAttributes.toInstance(): SimpleTextAttributes = SimpleTextAttributes(style, foreground?.let { Color(it) })
