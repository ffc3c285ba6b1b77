// Stand-in for the host platform's exception of an operation that is not allowed.
package com.intellij.util

class IncorrectOperationException(message: String) : RuntimeException(message)
