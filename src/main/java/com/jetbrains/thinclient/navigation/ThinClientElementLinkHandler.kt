/*
 * Tooltip link handler that forwards "#element/" links to the backend.
 */
package com.jetbrains.thinclient.navigation

internal class ThinClientElementLinkHandler : ThinClientBaseTooltipLinkHandler("#element/")
