// Stand-in for the host platform's extended status bar.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.wm.StatusBar

interface StatusBarEx : StatusBar {
  fun notifyProgressByBalloon(type: MessageType, text: String)
}
