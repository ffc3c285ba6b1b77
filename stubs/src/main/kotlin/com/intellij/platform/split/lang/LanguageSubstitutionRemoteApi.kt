// Stand-in for the remote API of language substitution: the backend tells which language it gives
// each file of a project, as it changes.
package com.intellij.platform.split.lang

import com.intellij.ide.vfs.VirtualFileId
import com.intellij.platform.project.ProjectId
import com.intellij.platform.rpc.RemoteApis
import kotlinx.coroutines.flow.Flow

data class FileLanguageUpdate(val fileId: VirtualFileId, val languageId: String)

interface LanguageSubstitutionRemoteApi {
  suspend fun getFileLanguageUpdates(projectId: ProjectId): Flow<FileLanguageUpdate>

  companion object {
    suspend fun getInstance(): LanguageSubstitutionRemoteApi = RemoteApis.get(LanguageSubstitutionRemoteApi::class)
  }
}
