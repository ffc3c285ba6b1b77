// Stand-in for the host platform's event of the mouse over a gutter icon.
package com.intellij.openapi.editor.impl.event

import com.intellij.openapi.editor.markup.GutterIconRenderer

class EditorGutterHoverEvent(val gutterIconRenderer: GutterIconRenderer?, val line: Int)
