package com.jetbrains.rdserver.startup

import com.intellij.codeWithMe.ClientId

/**
 * What a client that asks to join tells the host: who it is, and the single-use join token of its
 * link, if it has one.
 */
data class SecureClientData(val clientId: ClientId, val userName: String, val singleUseToken: String?)
