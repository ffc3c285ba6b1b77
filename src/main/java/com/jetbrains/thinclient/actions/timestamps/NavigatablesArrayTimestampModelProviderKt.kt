/*
 * Maps a navigatable to the model form sent with an action timestamp, identifying a directory by
 * its system-independent path and a frontend navigatable by its id.
 */
@file:JvmName("NavigatablesArrayTimestampModelProviderKt")

package com.jetbrains.thinclient.actions.timestamps

import com.intellij.pom.Navigatable
import com.jetbrains.rd.ide.model.FrontendNavigatableTimestampModel
import com.jetbrains.rd.ide.model.NavigatablePsiDirectoryTimestampModel
import com.jetbrains.rd.ide.model.NavigatableTimestampModel
import com.jetbrains.thinclient.navigation.FrontendNavigatable
import com.jetbrains.thinclient.psi.ThinClientPsiDirectory

/**
 * Any other navigatable kind gives null, which callers treat as unsupported.
 */
fun Navigatable.toModel(): NavigatableTimestampModel? =
  when (this) {
    is ThinClientPsiDirectory -> NavigatablePsiDirectoryTimestampModel(this.systemIndependentPath)
    is FrontendNavigatable -> FrontendNavigatableTimestampModel(id)
    else -> null
  }
