// Stand-in for the protocol platform's mapping of file editor policies from the protocol model.
package com.jetbrains.rd.ide.fileEditors

import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.jetbrains.rd.ide.model.FileEditorPolicyModel

fun FileEditorPolicyModel.fromModel(): FileEditorPolicy = FileEditorPolicy.valueOf(name)
