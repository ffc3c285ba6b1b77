/*
 * Tooltip link handler that forwards "#navigation/" links to the backend.
 */
package com.jetbrains.thinclient.navigation

internal class ThinClientNavigationLinkHandler : ThinClientBaseTooltipLinkHandler("#navigation/")
