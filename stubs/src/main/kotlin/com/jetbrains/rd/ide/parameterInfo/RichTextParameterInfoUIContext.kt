// Stand-in for the protocol platform's drawing context of parameter info that draws the backend's rich text itself.
package com.jetbrains.rd.ide.parameterInfo

import com.intellij.lang.parameterInfo.ParameterInfoUIContext
import com.jetbrains.rd.ide.model.RichTextRawSignatureItem

interface RichTextParameterInfoUIContext : ParameterInfoUIContext {
  val needForwardRichTextSignature: Boolean
  fun setupRawUIComponentPresentation(item: RichTextRawSignatureItem)
}
