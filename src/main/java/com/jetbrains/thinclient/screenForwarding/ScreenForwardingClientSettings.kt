/*
 * Keeps a settings state in memory: the platform reads it through getState and replaces it through
 * loadState, and it is null until loaded.
 */
package com.jetbrains.thinclient.screenForwarding

import com.intellij.openapi.components.PersistentStateComponent

class ScreenForwardingClientSettings : PersistentStateComponent<ScreenForwardingClientSettings.MyState> {
  class MyState

  private var currentState: MyState? = null

  override fun getState(): MyState? {
    return currentState
  }

  override fun loadState(state: MyState) {
    currentState = state
  }

}
