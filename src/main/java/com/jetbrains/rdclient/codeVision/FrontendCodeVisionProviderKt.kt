/*
 * Converts one backend provider entry into a FrontendCodeVisionProvider, using the map key as id
 * and converting orderings and anchor through their toIdeaModel.
 */
@file:JvmName("FrontendCodeVisionProviderKt")

package com.jetbrains.rdclient.codeVision

import com.intellij.codeInsight.codeVision.CodeVisionProvider
import com.jetbrains.rd.ide.model.CodeVisionProviderModel

fun Map.Entry<String, CodeVisionProviderModel>.toIdeaModel(): CodeVisionProvider<*> =
  FrontendCodeVisionProvider(
    value.displayName,
    value.orderingConstraints.map { it.toIdeaModel() },
    value.anchor.toIdeaModel(),
    key,
    value.groupId,
    value.useClickInfoEvents
  )
