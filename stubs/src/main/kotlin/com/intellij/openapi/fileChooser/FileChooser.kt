// Stand-in for the host platform's file choosers (and the client session's factory of them): headless, a chooser is printed and answered with
// the next answer the user queued in Messages.answers (the path of the file to choose), else with
// nothing chosen; a file of the wrong extension is not chosen.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Component

class FileChooserDescriptor internal constructor(val chooseFiles: Boolean) {
  /** Chooses files or folders (headless: one of them, files when both). */
  constructor(chooseFiles: Boolean, chooseFolders: Boolean, chooseJars: Boolean, chooseJarsAsFiles: Boolean, chooseJarContents: Boolean,
              chooseMultiple: Boolean) : this(chooseFiles)

  var title: String? = null
  var isForcedToUseIdeaFileChooser: Boolean = false
  var description: String? = null
    private set
  private val extensions = mutableListOf<String>()

  fun withTitle(title: String) = apply { this.title = title }
  fun withDescription(description: String) = apply { this.description = description }

  /** Only files with one of the extensions are chosen. */
  fun withExtensionFilter(label: String, vararg extensions: String) = apply { this.extensions.addAll(extensions) }

  fun isFileSelectable(file: VirtualFile): Boolean =
    !file.isDirectory == chooseFiles && (extensions.isEmpty() || file.name.substringAfterLast('.', "") in extensions)
}

object FileChooserDescriptorFactory {
  @JvmStatic
  fun singleFile(): FileChooserDescriptor = FileChooserDescriptor(chooseFiles = true)
}

interface FileChooserDialog {
  fun choose(project: Project?, vararg toSelect: VirtualFile?): Array<VirtualFile>
}

class FileChooserFactory {
  fun createFileChooser(descriptor: FileChooserDescriptor, project: Project?, parent: Component?): FileChooserDialog = object : FileChooserDialog {
    override fun choose(project: Project?, vararg toSelect: VirtualFile?): Array<VirtualFile> {
      println("[${descriptor.title}] ${descriptor.description ?: ""}")
      val path = Messages.answers.poll()?.choice ?: return emptyArray()
      val file = LocalFileSystem.getInstance().findFileByPath(path)?.takeIf(descriptor::isFileSelectable) ?: return emptyArray()
      println("Chosen: ${file.path}")
      return arrayOf(file)
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(): FileChooserFactory = service()
  }
}

/** The file choosers of the current client; headless, the same as the application's. */
class ClientFileChooserFactory {
  fun createFileChooser(descriptor: FileChooserDescriptor, project: Project?, parent: Component?): FileChooserDialog =
    FileChooserFactory.getInstance().createFileChooser(descriptor, project, parent)
}
