// Stand-in for the host's views of declarative inlay hints: a hint's text nodes as drawn, and the
// hint and node under a point.
package com.intellij.codeInsight.hints.declarative.impl.views

import com.intellij.codeInsight.hints.declarative.InlayActionData
import com.intellij.codeInsight.hints.declarative.impl.InlayData

data class TextInlayPresentationEntry(val text: String, val actionData: InlayActionData?)

class InlayPresentationList(val model: InlayData)

class CapturedPointInfo(val presentationList: InlayPresentationList, val entry: TextInlayPresentationEntry)
