/*
 * Holds the logger shared by ProtocolSuppressableMarkupModel for its trace output.
 */
@file:JvmName("ProtocolSuppressableMarkupModelKt")

package com.jetbrains.rdclient.daemon.suppressors

import com.intellij.openapi.diagnostic.Logger

internal val logger = Logger.getInstance(ProtocolSuppressableMarkupModel::class.java)
