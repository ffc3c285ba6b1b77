// Stand-in for the host platform's "operation not supported" error.
package com.intellij.openapi.externalSystem.service.execution

class NotSupportedException(message: String) : RuntimeException(message)
