// Stand-in for the host platform's markers of user-visible text kinds (markers only).
package com.intellij.openapi.util

object NlsContexts {
  @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.TYPE, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
  annotation class NotificationContent

  @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.TYPE, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
  annotation class PopupContent
}
