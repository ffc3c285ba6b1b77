/*
 * Application service that persists whether SSH agent forwarding is on and the last auth dialog
 * state, and keeps the current session's connection parameters in memory only. Every accessor
 * locks on the state object. Changes to the forwarding flag, whether from the setter or from
 * loading, are published on the message bus after the lock is released.
 */
package com.jetbrains.thinclient.sshAgentProxy.state

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.application
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.sshAgentProxy.ConnectionParams
import com.jetbrains.thinclient.sshAgentProxy.SshAgentForwardingSettingsListener

@com.intellij.openapi.components.State(
  name = "ssh.agent.forwarding.settings",
  storages = [Storage(value = "sshAgentForwarding.xml")],
  presentableName = SshAgentForwardingSettings.PresentableNameGetter::class
)
class SshAgentForwardingSettings : PersistentStateComponent<SshAgentForwardingSettings.State> {
  class State(
    var forwardingEnabled: Boolean = true,
    var lastAuthDialogState: AuthDialogState? = null
  )

  /**
   * Serves both as the persisted data and as the lock for every accessor; it is never replaced,
   * only its fields change.
   */
  private val state = State()
  /**
   * Not part of State, so it is never written to storage.
   */
  private var _currentSessionParams: ConnectionParams? = null

  var forwardingEnabled: Boolean
    get() = synchronized(state) {
      state.forwardingEnabled
    }
    set(value) {
      synchronized(state) {
        state.forwardingEnabled = value
      }
      application.messageBus.syncPublisher(SshAgentForwardingSettingsListener.TOPIC).forwardingEnabledChanged(value)
    }

  var currentSessionParams: ConnectionParams?
    get() = synchronized(state) {
      _currentSessionParams
    }
    set(value) {
      synchronized(state) {
        _currentSessionParams = value
      }
    }

  var lastDialogAuthState: AuthDialogState?
    get() = synchronized(state) {
      state.lastAuthDialogState
    }
    set(value) {
      synchronized(state) {
        state.lastAuthDialogState = value
      }
    }

  /**
   * Yields null whenever forwarding is off, even if session parameters are set.
   */
  val connectionParams: ConnectionParams?
    get() = synchronized(state) {
      if (state.forwardingEnabled) _currentSessionParams else null
    }

  fun clearAllConnectionParams() {
    synchronized(state) {
      _currentSessionParams = null
      state.lastAuthDialogState = null
    }
  }

  override fun getState(): State {
    // Returns the live object, not a copy, so the saved data reflects later changes.
    return synchronized(state) { state }
  }

  /**
   * Copies the fields into the existing object so the lock object stays the same.
   */
  override fun loadState(state: State) {
    synchronized(this.state) {
      this.state.forwardingEnabled = state.forwardingEnabled
      this.state.lastAuthDialogState = state.lastAuthDialogState
    }
    application.messageBus.syncPublisher(SshAgentForwardingSettingsListener.TOPIC).forwardingEnabledChanged(
      state.forwardingEnabled)
  }

  companion object {
    fun getInstance(): SshAgentForwardingSettings = service()
  }

  class PresentableNameGetter : com.intellij.openapi.components.State.NameGetter() {
    override fun get(): String {
      return PlatformFrontendSplitBundle.message("ssh.agent.forwarding.settings.title")
    }
  }
}
