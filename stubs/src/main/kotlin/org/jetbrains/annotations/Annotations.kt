// Stand-in for the annotations library: markers for tools, with no effect on the program.
package org.jetbrains.annotations

@Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FUNCTION, AnnotationTarget.CLASS, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.BINARY)
annotation class NonNls

@Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FUNCTION, AnnotationTarget.CLASS, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.BINARY)
annotation class Nls(val capitalization: Capitalization = Capitalization.NotSpecified) {
  enum class Capitalization { NotSpecified, Title, Sentence }
}

@Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.BINARY)
annotation class PropertyKey(val resourceBundle: String)

@Retention(AnnotationRetention.BINARY)
annotation class TestOnly

@Retention(AnnotationRetention.BINARY)
annotation class VisibleForTesting

object ApiStatus {
  @Retention(AnnotationRetention.BINARY)
  annotation class Internal

  /**
   * Takes no inVersion argument, unlike the library's annotation, so code that passes one does not
   * compile here.
   */
  @Retention(AnnotationRetention.BINARY)
  annotation class ScheduledForRemoval

  @Retention(AnnotationRetention.BINARY)
  annotation class Experimental
}
