/*
 * Shortcuts that fetch the tooltip provider and action models from a markup model, using the keys
 * defined by FrontendLineMarkerMarkupExtension.
 */
package com.jetbrains.rdclient.daemon.highlighters.lineMarkers

import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rdclient.daemon.IFrontendProtocolMarkupExtension.Companion.getExtension

internal fun RdMarkupModel.getLineMarkerTooltipProviderModel() = getExtension(FrontendLineMarkerMarkupExtension.LINE_MARKER_TOOLTIPS_KEY)
internal fun RdMarkupModel.getLineMarkerActionsModel() = getExtension(FrontendLineMarkerMarkupExtension.LINE_MARKER_ACTIONS_KEY)
