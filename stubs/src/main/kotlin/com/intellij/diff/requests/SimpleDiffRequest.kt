// Stand-in for the host platform's request to compare two contents.
package com.intellij.diff.requests

import com.intellij.diff.contents.DocumentContent

class SimpleDiffRequest(val title: String?, val content1: DocumentContent, val content2: DocumentContent, val title1: String?, val title2: String?)
