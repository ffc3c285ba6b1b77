/*
 * Resolves localized strings from the messages.RdSurveyFeedbackBundle resource bundle through one
 * shared DynamicBundle, either immediately or as a lazy Supplier.
 */
package com.jetbrains.thinclient.feedback

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey
import java.util.function.Supplier

class RdSurveyFeedbackBundle {
  companion object {
    private const val BUNDLE_FQN: String = "messages.RdSurveyFeedbackBundle"

    private val INSTANCE: DynamicBundle = DynamicBundle(RdSurveyFeedbackBundle::class.java, BUNDLE_FQN)

    @Nls
    @JvmStatic
    fun message(key: @PropertyKey(resourceBundle = BUNDLE_FQN) String, vararg params: Any): String = INSTANCE.getMessage(key, *params)

    /**
     * Returns a Supplier that resolves the key only when it is read, so the text follows the
     * locale in effect at that moment.
     */
    @JvmStatic
    fun messagePointer(key: @PropertyKey(resourceBundle = BUNDLE_FQN) String, vararg params: Any): Supplier<@Nls String> = INSTANCE.getLazyMessage(key, *params)
  }
}
