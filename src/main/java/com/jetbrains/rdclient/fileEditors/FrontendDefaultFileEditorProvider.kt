/*
 * Exposes a FileEditorProviderModel through the inherited FrontendFileEditorProvider defaults.
 */
package com.jetbrains.rdclient.fileEditors

import com.jetbrains.rd.ide.model.FileEditorProviderModel

class FrontendDefaultFileEditorProvider(override val model: FileEditorProviderModel) : FrontendFileEditorProvider
