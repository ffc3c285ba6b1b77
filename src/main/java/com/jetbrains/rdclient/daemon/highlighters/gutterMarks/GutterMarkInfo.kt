/*
 * Holds what is needed to show and handle one gutter mark: its id, icon, weight, alignment,
 * navigation and drag-and-drop flags, and presentations for its actions.
 */
package com.jetbrains.rdclient.daemon.highlighters.gutterMarks

import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.editor.markup.GutterIconRenderer
import javax.swing.Icon

/**
 * As a data class, equality and hashing cover every field, including the icon. The three action
 * presentations and the popup group are nullable, so any of them may be absent.
 */
data class GutterMarkInfo(
    val id: Long,
    val icon: Icon,
    val weight: GutterMarkWeight,
    val isNavigatable: Boolean,
    val alignment: GutterIconRenderer.Alignment,
    val supportsDnD: Boolean,
    val leftAction: Presentation?,
    val middleAction: Presentation?,
    val rightAction: Presentation?,
    val popupGroup: Presentation?
)
