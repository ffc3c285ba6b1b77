/*
 * Wraps disposeContentComponentIfPossible on the given configurable as a no-argument function
 * value.
 */
package com.jetbrains.thinclient.options

internal class AncestorAddedDisposeContentComponent(private val receiver : ThinClientRemoteConfigurable) : ()->Unit {
  override fun invoke() = receiver.disposeContentComponentIfPossible()
}
