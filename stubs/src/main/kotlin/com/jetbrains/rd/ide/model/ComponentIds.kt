// Stand-in for the protocol model of the component ids that name editors.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.ComponentId

/** The content component of the editor of a text control. */
data class EditorComponentId(val textControlId: TextControlId) : ComponentId()

/** The tool window of the id in the project. */
data class ToolWindowComponentId(val projectId: RdProjectId?, val id: String) : ComponentId()
