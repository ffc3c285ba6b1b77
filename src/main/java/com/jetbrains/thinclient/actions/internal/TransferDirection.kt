/*
 * Transfer direction, either frontend-to-backend or backend-to-frontend, each tied to a bundle
 * key.
 */
package com.jetbrains.thinclient.actions.internal

import com.jetbrains.thinclient.PlatformFrontendSplitBundle

internal enum class TransferDirection(private val textKey: String) {
  F2B("file.transfer.direction.f2b"),
  B2F("file.transfer.direction.b2f");

  /**
   * Shows the localized text instead of the constant name.
   */
  override fun toString(): String {
    return PlatformFrontendSplitBundle.message(textKey)
  }
}
