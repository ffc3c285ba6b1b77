// Stand-in for the host platform's diff content of a document.
package com.intellij.diff.contents

import com.intellij.openapi.editor.Document

class DocumentContent(val document: Document)
