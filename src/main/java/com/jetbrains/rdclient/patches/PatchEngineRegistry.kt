/*
 * Feature switches: the new async request executor is controlled by a registry setting and is off
 * by default.
 */
package com.jetbrains.rdclient.patches

import com.intellij.openapi.util.registry.Registry

const val PATCH_ENGINE_NEW_ASYNC_REQUEST_EXECUTOR_REGISTRY_SETTING = "rdclient.patch.engine.new.async.request.executor.enabled"

val isPatchEngineEnabled: Boolean get() = true
val isPatchEngineNewAsyncRequestExecutorEnabled: Boolean get() = Registry.`is`(PATCH_ENGINE_NEW_ASYNC_REQUEST_EXECUTOR_REGISTRY_SETTING, false)
/**
 * Always false, because the patch engine is hard-wired on.
 */
val isTypingSessionEnabled: Boolean
  get() = !isPatchEngineEnabled
