/*
 * Completion item whose preview comes from the custom lookup model. preview hands
 * generatePreviewInfo to cachePreview. That call blocks the caller cancellably while inferPreview
 * runs on the default dispatcher. inferPreview resolves the editor's PSI file, requests the
 * preview for the item's id and converts the answer using that file's type.
 */
package com.jetbrains.rdclient.completion

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInsight.lookup.LookupElementCustomPreviewHolder
import com.intellij.codeInsight.lookup.cachePreview
import com.intellij.modcommand.ActionContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.CustomLookupModel
import com.jetbrains.rd.ui.bindable.popup.preview.toInfo
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("UnstableApiUsage")
internal class ProtocolLookupItemWithPreview(
    item: CompletionItem,
    lookupLifetime: Lifetime,
    private val customLookup: CustomLookupModel,
    private val editor: Editor,
) : ProtocolLookupItemBase(item, lookupLifetime, customLookup.suppressJavadoc), LookupElementCustomPreviewHolder {
    @Suppress("unused", "RedundantSuppression")
    fun hasPreview(): Boolean = completionItem.mayHaveCustomPreview == true
    override fun preview(ctx: ActionContext): IntentionPreviewInfo {
        return cachePreview(this) { generatePreviewInfo() }
    }

    private fun generatePreviewInfo(): IntentionPreviewInfo = runBlockingCancellable {
        // The work runs on Dispatchers.Default, and runBlockingCancellable lets the caller's
        // cancellation end the wait.
        withContext(Dispatchers.Default) {
            inferPreview(customLookup, completionItem, editor)
        }
    }

    private suspend fun inferPreview(
        customLookup: CustomLookupModel,
        item: CompletionItem,
        editor: Editor
    ): IntentionPreviewInfo {
        // Without a project or PSI file there is no file type to convert with, so an empty preview
        // is returned before any request is sent.
        val project = editor.project ?: return IntentionPreviewInfo.EMPTY
        val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return IntentionPreviewInfo.EMPTY
        val rdIntentionPreviewInfo = customLookup.previewItem.startSuspending(item.id)
        // A null conversion result also yields an empty preview.
        return rdIntentionPreviewInfo.toInfo(psiFile.fileType)
            ?: IntentionPreviewInfo.EMPTY
    }
}
