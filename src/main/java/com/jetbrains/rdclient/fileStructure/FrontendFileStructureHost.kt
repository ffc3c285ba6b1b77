/*
 * Holds the latest file structure tree for each project as an optional reactive property that
 * others can observe; updateFileStructureModel sets it on the EDT.
 */
package com.jetbrains.rdclient.fileStructure

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.StructureTimestamp
import com.jetbrains.rd.ide.model.StructureType
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.OptProperty

@Service(Service.Level.PROJECT)
class FrontendFileStructureHost : LifetimedService() {
  /**
   * Holds the structure kind, the root element and an optional document timestamp, and stays empty
   * until the first tree arrives.
   */
  val structureTree: IOptProperty<Triple<StructureType, ProtocolStructureViewTreeElement, StructureTimestamp?>> =
    OptProperty()

  companion object {
    fun getInstance(project: Project): FrontendFileStructureHost = project.service()
  }
}
