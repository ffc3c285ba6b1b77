// Stand-in for the host platform's feedback service: the report-issue and feedback forms ask it for
// the logs to attach, as a link to the uploaded logs.
package com.intellij.ide.actions

import com.intellij.openapi.project.Project

interface ReportFeedbackService {
  /** The link to the logs collected and uploaded, or null when there are none. */
  suspend fun collectLogs(project: Project): String?
}
