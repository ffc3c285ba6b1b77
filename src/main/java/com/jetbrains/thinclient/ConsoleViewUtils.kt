/*
 * Mirrors OutputMessage signals into a ConsoleView, converting each message's type model into a
 * ConsoleViewContentType before printing.
 */
package com.jetbrains.thinclient

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.jetbrains.codeWithMe.model.ConsoleViewContentTypeModel
import com.jetbrains.codeWithMe.model.OutputMessage
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISignal

/**
 * A new content type is built on each call, and when the model has no attributes key name, null is
 * passed as the key.
 */
fun ConsoleViewContentTypeModel.fromModel(): ConsoleViewContentType = ConsoleViewContentType(
  "fromModel",
  textAttributesKey?.let(TextAttributesKey::createTextAttributesKey)
)

fun ISignal<OutputMessage>.syncToConsole(lifetime: Lifetime, consoleView: ConsoleView) {
  this.advise(lifetime) { message ->
    consoleView.print(message.text, message.type.fromModel())
  }
}
