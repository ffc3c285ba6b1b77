// Stand-in for the protocol model of console output that the backend sends: text with its kind.
package com.jetbrains.codeWithMe.model

data class ConsoleViewContentTypeModel(val textAttributesKey: String?)

data class OutputMessage(val text: String, val type: ConsoleViewContentTypeModel)
