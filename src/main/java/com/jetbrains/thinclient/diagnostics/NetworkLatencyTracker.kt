/*
 * Publishes the latest network latency as a reactive property and demotes it to a stale state when
 * no newer report arrives in time. Each report opens a fresh lifetime from SequentialLifetimes,
 * which ends the previous one and cancels its pending timer. A non-negative latency becomes
 * Connected and schedules NoValueFromGateway with the same number; a negative one becomes
 * NoConnectionToHost.
 */
package com.jetbrains.thinclient.diagnostics

import com.intellij.openapi.rd.util.launchBackground
import com.intellij.platform.frontend.split.connection.config.ClientConnectionConfiguration
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import kotlinx.coroutines.delay

internal class NetworkLatencyTracker(connectionLifetime: Lifetime) {
    private val staleStatusCheckLifetimes = SequentialLifetimes(connectionLifetime)
    private val _networkLatency = Property<ThinClientNetworkLatency>(ThinClientNetworkLatency.NotInitialized)

    val networkLatency: IPropertyView<ThinClientNetworkLatency> = _networkLatency

    fun reportNetworkLatency(latency: Int) {
        // The lifetime is taken before the branch so that a negative report also cancels a stale
        // timer left by an earlier positive report, e.g. 40 followed by -1 stays
        // NoConnectionToHost.
        val lt = staleStatusCheckLifetimes.next()
        if (latency >= 0) {
            _networkLatency.value = ThinClientNetworkLatency.Connected(latency)

            // Marks the value as stale unless a newer report cancels this lifetime first
            lt.launchBackground {
                delay(ClientConnectionConfiguration.diagnosticServiceStaleNetworkLatencyValueTimeout.value)
                _networkLatency.value = ThinClientNetworkLatency.NoValueFromGateway(latency)
            }
        }
        else {
            _networkLatency.value = ThinClientNetworkLatency.NoConnectionToHost
        }
    }
}
