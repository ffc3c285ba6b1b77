/*
 * Returns a request's action usage data when the request implements ActionRequestFusDataProvider,
 * and null otherwise.
 */
@file:JvmName("UtilsKt")

package com.jetbrains.rdclient.diagnostics

import com.jetbrains.rdclient.requests.FrontendAsyncRequest

fun FrontendAsyncRequest.actionRequestFusData(): ActionRequestFusData? =
  (this as? ActionRequestFusDataProvider)?.actionFusData
