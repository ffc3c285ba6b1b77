/*
 * Gives an RdMarkupModel direct access to the TooltipProviderModel registered under
 * TOOLTIP_PROVIDER_MODEL_KEY, using getExtension from the IFrontendProtocolMarkupExtension
 * companion scope.
 */
@file:JvmName("FrontendTooltipProtocolMarkupExtensionKt")

package com.jetbrains.rdclient.daemon.highlighters.tooltips

import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ide.model.TooltipProviderModel
import com.jetbrains.rdclient.daemon.IFrontendProtocolMarkupExtension

val RdMarkupModel.highlighterTooltipProviderModel: TooltipProviderModel
  get() = with(IFrontendProtocolMarkupExtension) {
    this@highlighterTooltipProviderModel.getExtension(FrontendTooltipProtocolMarkupExtension.TOOLTIP_PROVIDER_MODEL_KEY)
  }
