// Stand-in for the host platform's status text of an empty component.
package com.intellij.util.ui

class StatusText {
  var text: String = ""
    @JvmName("assignText") set

  fun setText(text: String): StatusText = apply { this.text = text }
}
