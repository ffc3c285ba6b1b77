// Stand-in for the remote-development platform's conversion of text attributes to their protocol
// model.
package com.jetbrains.rd.platform.daemon

import com.intellij.openapi.editor.markup.TextAttributes
import com.jetbrains.ide.model.highlighterRegistration.TextAttributesModel
import com.jetbrains.rd.platform.colors.toColor
import com.jetbrains.rd.platform.colors.toModel

fun TextAttributesModel.toTextAttributes(): TextAttributes =
  TextAttributes(foreground?.toColor(), background?.toColor(), effectColor?.toColor(), fontType)

fun TextAttributes.toModel(): TextAttributesModel =
  TextAttributesModel(foregroundColor?.toModel(), backgroundColor?.toModel(), effectColor?.toModel(), fontType)
