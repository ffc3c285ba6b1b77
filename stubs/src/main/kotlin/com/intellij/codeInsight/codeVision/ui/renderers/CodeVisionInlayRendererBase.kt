// Stand-in for the host's renderer of the inlays that show lenses.
package com.intellij.codeInsight.codeVision.ui.renderers

import com.intellij.openapi.editor.EditorCustomElementRenderer

abstract class CodeVisionInlayRendererBase : EditorCustomElementRenderer
