/*
 * Shows a popup at coordinates relative to a lux panel found by id, or in the focus center when
 * that panel cannot be found.
 */
package com.jetbrains.thinclient.ui.popups

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionDirectTransferContext
import com.jetbrains.rd.ui.bindable.popup.BeShowPopupHandler
import com.jetbrains.thinclient.lux.LuxClientService
import java.awt.Point

class BestDirectTransferShowPopupHandler : BeShowPopupHandler {
    override fun showPopup(popup: JBPopup, context: BePopupPositionContext?) {
        // Hard cast: callers must check isApplicable first, since any other context type throws
        // ClassCastException.
        val dtContext = context as BePopupPositionDirectTransferContext
        // These x and y are panel coordinates, not screen ones.
        val point = Point(dtContext.x, dtContext.y)

        val luxComponent = LuxClientService.instance.getComponentById(dtContext.luxId)
        val component = luxComponent?.panel;
        if (component == null) {
            popup.showInFocusCenter()
            return
        }

        val componentRelativePoint = RelativePoint(component, point)
        popup.show(componentRelativePoint)
    }

    override fun isApplicable(context: BePopupPositionContext?): Boolean {
        return context is BePopupPositionDirectTransferContext
    }
}
