// Stand-in for the host platform's hyperlink listener that opens an activated link in the browser.
package com.intellij.ui

import com.intellij.ide.BrowserUtil
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

class BrowserHyperlinkListener private constructor() : HyperlinkListener {
  override fun hyperlinkUpdate(e: HyperlinkEvent) {
    if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) BrowserUtil.browse(e.url?.toString() ?: e.description)
  }

  companion object {
    @JvmField
    val INSTANCE = BrowserHyperlinkListener()
  }
}
