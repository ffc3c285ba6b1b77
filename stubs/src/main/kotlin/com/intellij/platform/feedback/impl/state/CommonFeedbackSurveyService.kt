// Stand-in for the host platform's record of the surveys answered, kept for the run.
package com.intellij.platform.feedback.impl.state

import java.util.concurrent.ConcurrentHashMap

object CommonFeedbackSurveyService {
  private val answered = ConcurrentHashMap.newKeySet<String>()

  @JvmStatic
  fun checkIsFeedbackSurveyAnswerSent(surveyId: String): Boolean = surveyId in answered

  @JvmStatic
  fun feedbackSurveyAnswerSent(surveyId: String) {
    answered.add(surveyId)
  }
}
