/*
 * Frontend Navigatable that holds only a backend id and two fixed capability flags, and hands
 * navigation to the FrontendNavigatableHost service.
 */
package com.jetbrains.thinclient.navigation

import com.intellij.openapi.components.service
import com.intellij.pom.Navigatable

internal class FrontendNavigatable(
  internal val id: Int,
  private val canNavigate: Boolean,
  private val canNavigateToSource: Boolean,
) : Navigatable {
  override fun canNavigate(): Boolean = canNavigate

  override fun canNavigateToSource(): Boolean = canNavigateToSource

  override fun navigate(requestFocus: Boolean) {
    service<FrontendNavigatableHost>().navigate(id, requestFocus)
  }
}
