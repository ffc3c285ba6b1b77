/*
 * Exposes disposeContentComponentIfPossible of the held configurable as a plain Unit-returning
 * function.
 */
package com.jetbrains.thinclient.options

internal class RequestContentDisposeContentComponent(private val receiver : ThinClientRemoteConfigurable) : ()->Unit {
  override fun invoke() = receiver.disposeContentComponentIfPossible()
}
