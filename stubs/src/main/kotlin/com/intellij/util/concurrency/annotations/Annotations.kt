// Stand-in for the host platform's threading annotations: markers with no effect.
package com.intellij.util.concurrency.annotations

@Retention(AnnotationRetention.BINARY)
annotation class RequiresEdt(val generateAssertion: Boolean = true)

@Retention(AnnotationRetention.SOURCE)
annotation class RequiresBackgroundThread

@Retention(AnnotationRetention.BINARY)
annotation class RequiresReadLock
