// Stand-in for the remote-development platform's errors that come from the backend: an error sent
// over the protocol as its class, message and stack, and rebuilt as an exception on this side.
package com.jetbrains.rd.platform.diagnostics

import com.intellij.openapi.diagnostic.Attachment

/** A backend error as the protocol carries it. */
data class RdThrowable(val className: String, val message: String, val stacktrace: String)

/** An error of the backend, with the attachments that explain it. */
class BackendException(message: String, val attachments: List<Attachment>) : Exception(message)

/** The error rebuilt on this side; its message names where it came from and the original class. */
fun RdThrowable.toThrowable(errorSourceName: String, vararg attachments: Attachment): Throwable =
  BackendException("[$errorSourceName] $className: $message\n$stacktrace", attachments.toList())

/** An error as the protocol carries it; the plugin it came from, when known, goes with its class. */
fun Throwable.toRd(pluginId: com.intellij.openapi.extensions.PluginId?): RdThrowable =
  RdThrowable(javaClass.name + (pluginId?.let { " [plugin ${it.idString}]" } ?: ""), message ?: "", stackTraceToString())

fun Attachment.toRd(): com.jetbrains.ide.model.loggers.RdAttachment = com.jetbrains.ide.model.loggers.RdAttachment(path, content.toByteArray(), content)
