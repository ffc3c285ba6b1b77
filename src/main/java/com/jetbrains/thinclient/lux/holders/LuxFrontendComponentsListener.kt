package com.jetbrains.thinclient.lux.holders

/**
 * Told when a projected component is registered with the client service and when it goes away.
 */
interface LuxFrontendComponentsListener {
  /**
   * Both calls pass the holder itself, so per-component state can be keyed by it.
   */
  fun componentAdded(component: LuxFrontendComponentHolder)

  fun componentRemoved(component: LuxFrontendComponentHolder)
}
