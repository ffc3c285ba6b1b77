/*
 * Returns a snapshot of the logger models held in LoggerModelManager's flow, without subscribing
 * to later changes.
 */
@file:JvmName("RdClientTraceScenarioListenerKt")

package com.jetbrains.rdclient.diagnostics

import com.jetbrains.ide.model.loggers.LoggerModel
import com.jetbrains.rdclient.protocol.LoggerModelManager

fun allLoggerModels(): List<LoggerModel> {
  return LoggerModelManager.loggerModelsFlow.value
}
