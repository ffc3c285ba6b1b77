// Stand-in for the protocol model of how a completion item is shown.
package com.jetbrains.rd.ide.model

data class CompletionPresentationModel(val text: String, val typeText: String? = null)
