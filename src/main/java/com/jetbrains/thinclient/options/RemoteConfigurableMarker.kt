package com.jetbrains.thinclient.options

/**
 * Marks a settings page that stands for the host's settings, so that merging the client's and the
 * host's pages can tell the two apart.
 */
interface RemoteConfigurableMarker
