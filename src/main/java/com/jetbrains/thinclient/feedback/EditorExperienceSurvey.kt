package com.jetbrains.thinclient.feedback

import com.intellij.platform.feedback.ExternalFeedbackSurveyType
import com.intellij.platform.feedback.FeedbackSurvey

/**
 * The survey about the editor experience of remote development, answered on the web page its config
 * names.
 */
internal class EditorExperienceSurvey : FeedbackSurvey() {
  /**
   * The survey's whole behaviour comes from this config, which is made once per survey.
   */
  override val feedbackSurveyType: ExternalFeedbackSurveyType<EditorExperienceSurveyConfig> =
    ExternalFeedbackSurveyType(EditorExperienceSurveyConfig())
}
