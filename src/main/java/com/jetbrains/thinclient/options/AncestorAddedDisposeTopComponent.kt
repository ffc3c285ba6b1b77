/*
 * Wraps disposeTopComponentIfPossible on the given configurable as a no-argument function value.
 */
package com.jetbrains.thinclient.options

internal class AncestorAddedDisposeTopComponent(private val receiver : ThinClientRemoteConfigurable) : ()->Unit {
  override fun invoke() = receiver.disposeTopComponentIfPossible()
}
