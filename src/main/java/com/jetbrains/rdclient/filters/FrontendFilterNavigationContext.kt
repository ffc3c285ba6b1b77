/*
 * Reduced text sent for navigation plus the highlight's offset within it.
 */
package com.jetbrains.rdclient.filters

data class FrontendFilterNavigationContext(val text: String, val delta: Int)
