/*
 * Project-level service whose injected coroutine scope parents the child scopes made for split
 * components.
 */
package com.jetbrains.thinclient.ui

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

@Service(Service.Level.PROJECT)
internal class SplitComponentsParentCoroutineScope(val cs: CoroutineScope)
