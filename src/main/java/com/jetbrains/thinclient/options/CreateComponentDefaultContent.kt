/*
 * Adapts createDefaultContent of the given configurable into a function that returns a JComponent.
 */
package com.jetbrains.thinclient.options

import javax.swing.JComponent

internal class CreateComponentDefaultContent(private val receiver : ThinClientRemoteConfigurable) : ()->JComponent {
  override fun invoke() = receiver.createDefaultContent()
}
