// Stand-in for the host platform's text label of the status bar.
package com.intellij.openapi.wm.impl.status

import javax.swing.JLabel

open class TextPanel : JLabel()
