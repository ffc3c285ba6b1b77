/*
 * Checks whether a forwarded port runs in the direct direction. It looks up the port's wrapper in
 * the current frontend session's port forwarding manager, using the port's host port number as the
 * key. A port the manager does not know counts as not forwarded, so the result is false.
 */
package com.jetbrains.thinclient.portForwarding.protocol

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.jetbrains.codeWithMe.model.ForwardedRdPortInfo
import com.jetbrains.codeWithMe.model.RdPortDirectionType
import com.jetbrains.thinclient.frontendAppSession
import com.jetbrains.thinclient.portForwarding.ThinClientPortForwardingManager

internal object ForwardedRdPortInfoUtil {
    private val logger = Logger.getInstance(ForwardedRdPortInfoUtil::class.java)

    fun isDirectPort(portInfo: ForwardedRdPortInfo): Boolean {
        val frontendSession = frontendAppSession
        val hostPortNumber = portInfo.portId.hostPortNumber
        val portWrapper = ThinClientPortForwardingManager.getInstance(frontendSession).getRdPortWrapper(hostPortNumber)
        if (portWrapper == null) {
            logger.debug { "Unable to find port in client port forwarding manager by a host port number: $hostPortNumber. Consider port is not forwarded. Return false." }
            return false
        }
        // Only DIRECT gives true; a known port with any other direction, such as REVERSED, gives
        // false.
        return portWrapper.rdPort.directionType == RdPortDirectionType.DIRECT
    }
}
