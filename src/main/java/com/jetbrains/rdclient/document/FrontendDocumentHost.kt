package com.jetbrains.rdclient.document

import com.intellij.openapi.editor.Document
import com.intellij.openapi.rd.util.userData

import java.util.concurrent.atomic.AtomicInteger

/**
 * Created on first access. A count above zero means the document is bound.
 */
private val Document.bindingCounter by userData { AtomicInteger() }

/** true if [Document] is actively sychronized by [FrontendDocumentHost] */
val Document.isBound: Boolean get() = bindingCounter.get() > 0
