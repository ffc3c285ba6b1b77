package com.jetbrains.thinclient.settings.fileBasedSync

/**
 * Lists the initial sync outcomes the providers return; each inline flag below is true for exactly
 * one constant.
 */
enum class InitialSyncStrategy {
  NOT_REQUIRED,
  COPY_TO_BACKEND,
  COPY_TO_FRONTEND,
  DELETE_ON_BACKEND,
  MANUAL_CONFLICT_RESOLUTION;

  inline val isNotRequired: Boolean get() = this == NOT_REQUIRED
  inline val isCopyToBackend: Boolean get() = this == COPY_TO_BACKEND
  inline val isCopyToFrontend: Boolean get() = this == COPY_TO_FRONTEND
  inline val isDeleteOnBackend: Boolean get() = this == DELETE_ON_BACKEND
  inline val isManualConflictResolution: Boolean get() = this == MANUAL_CONFLICT_RESOLUTION
}
