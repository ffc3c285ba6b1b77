// Stand-in for the remote-development platform's conversions of text attributes and highlighting
// levels to their protocol models and back.
package com.jetbrains.rd.platform.daemon

import com.intellij.codeInsight.daemon.impl.analysis.FileHighlightingSetting
import com.intellij.openapi.editor.markup.TextAttributes
import com.jetbrains.rd.ide.model.RdDaemonSettings
import com.jetbrains.rd.ide.model.RdHighlightingLevel
import com.jetbrains.ide.model.highlighterRegistration.TextAttributesModel
import com.jetbrains.rd.platform.colors.toColor
import com.jetbrains.rd.platform.colors.toModel

fun TextAttributesModel.toTextAttributes(): TextAttributes =
  TextAttributes(foreground?.toColor(), background?.toColor(), effectColor?.toColor(), fontType)

fun TextAttributes.toModel(): TextAttributesModel =
  TextAttributesModel(foregroundColor?.toModel(), backgroundColor?.toModel(), effectColor?.toModel(), fontType)

fun FileHighlightingSetting.toModel(): RdDaemonSettings = RdDaemonSettings(RdHighlightingLevel.valueOf(name))

fun RdDaemonSettings.fromModel(): FileHighlightingSetting = FileHighlightingSetting.valueOf(state.name)
