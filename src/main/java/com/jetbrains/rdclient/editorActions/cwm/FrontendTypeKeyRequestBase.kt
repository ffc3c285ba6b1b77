package com.jetbrains.rdclient.editorActions.cwm

/**
 * Marker interface for type key requests.
 */
internal interface FrontendTypeKeyRequestBase
