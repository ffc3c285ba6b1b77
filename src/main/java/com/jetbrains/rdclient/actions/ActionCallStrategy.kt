package com.jetbrains.rdclient.actions

/**
 * Where an action runs: on the frontend, on the backend, or on both in a given order.
 * [isFrontendInvolved] tells whether the frontend action is updated or run, [isBackendInvolved]
 * whether the backend is asked.
 */
enum class ActionCallStrategy(val isFrontendInvolved: Boolean, val isBackendInvolved: Boolean) {
  /** Only the frontend action runs. */
  FrontendOnly(true, false),

  /** The frontend action runs when its update enables it; otherwise the backend action runs. */
  FrontendFirst(true, true),

  /** The frontend action runs at once and its changes are sent to the backend, which checks them. */
  FrontendSpeculativeWithBackendCheck(true, true),

  /** The backend action runs when the backend enables it; otherwise the frontend action runs. */
  BackendFirst(true, true),

  /** Only the backend action runs. */
  BackendOnly(false, true),
}
