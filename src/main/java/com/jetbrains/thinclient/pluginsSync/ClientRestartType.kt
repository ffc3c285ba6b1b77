package com.jetbrains.thinclient.pluginsSync

/**
 * Values controlling whether the client should restart
 */
internal enum class ClientRestartType {
    /**
     * Leaves the client running without a restart.
     */
    DO_NOT_RESTART,
    RESTART_IF_CAN,
    /**
     * Restarts when possible, otherwise exits.
     */
    RESTART_OR_EXIT
}
