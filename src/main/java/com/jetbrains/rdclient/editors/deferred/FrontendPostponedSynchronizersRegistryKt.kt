/*
 * Gives any text control id a shortcut to its postponed synchronizer.
 */
@file:JvmName("FrontendPostponedSynchronizersRegistryKt")

package com.jetbrains.rdclient.editors.deferred

import com.intellij.openapi.components.service
import com.intellij.util.application
import com.jetbrains.rd.ide.model.TextControlId

/**
 * Null when the registry holds nothing for this id.
 */
internal val TextControlId.postponedSynchronizer: PostponedEditorSynchronizer?
    get() = application.service<FrontendPostponedSynchronizersRegistry>().get(this)
