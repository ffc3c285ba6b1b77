/*
 * Reusable serializer for RdDocumentId, built once on the RdDocumentId declaration.
 */
package com.jetbrains.thinclient.document

import com.jetbrains.rd.ide.model.RdDocumentId
import kotlinx.serialization.KSerializer

internal object FrontendRdDocumentIdSerializer : KSerializer<RdDocumentId> by RdDocumentIdKSerializer(RdDocumentId)
