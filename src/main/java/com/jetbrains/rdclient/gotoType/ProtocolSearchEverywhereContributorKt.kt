/*
 * Holds the logger that ProtocolSearchEverywhereContributor passes to its items processor.
 */
@file:JvmName("ProtocolSearchEverywhereContributorKt")

package com.jetbrains.rdclient.gotoType

import com.intellij.openapi.diagnostic.Logger

internal val LOG = Logger.getInstance(ProtocolSearchEverywhereContributor::class.java)
