/*
 * Checks the two metric groups the backend reports, "cpuMetrics" and "memoryMetrics". It checks
 * only the format of each value, except the processor count, which must match this JVM's count.
 */
package com.jetbrains.rdserver.unattendedHost.metrics

import com.jetbrains.thinclient.TestClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MetricsProvidersTest {
  @Test
  fun `the host reports its processors, CPU load and memory`() {
    val client = TestClient()
    val metrics = client.backend.unattended.metrics()
    val cpu = metrics.getValue("cpuMetrics")
    assertEquals(Runtime.getRuntime().availableProcessors().toString(), cpu[CpuMetricsProvider.AVAILABLE_PROCESSORS])
    // The optional minus lets a negative load such as "-1%" pass.
    assertTrue(cpu.getValue(CpuMetricsProvider.SYSTEM_CPU_LOAD).matches(Regex("-?\\d+%")), cpu.toString())
    // Either "." or "," is accepted as the decimal separator, and exactly two decimals are
    // required, as in "0,42".
    assertTrue(cpu.getValue(CpuMetricsProvider.LOAD_AVERAGE_1).matches(Regex("\\d+[.,]\\d\\d")), cpu.toString())
    val memory = metrics.getValue("memoryMetrics")
    assertTrue(memory.getValue(MemoryMetricsProvider.USED_MEMORY_PERCENTAGE).matches(Regex("\\d+%")), memory.toString())
    assertTrue(memory.getValue(MemoryMetricsProvider.TOTAL_MEMORY_GB).toDouble() > 0.0, memory.toString())
    assertTrue(memory.getValue(MemoryMetricsProvider.USED_JVM_MEMORY_PERCENTAGE).matches(Regex("\\d+%")), memory.toString())
    client.stop()
  }
}
