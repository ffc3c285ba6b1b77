/*
 * Kinds of operation applied to a patch item: perform, redo and rollback, each also in a soft
 * form, plus merge.
 */
package com.jetbrains.rdclient.requests

sealed class PatchItemOperationType {
	object Perform : PatchItemOperationType()
	object SoftPerform : PatchItemOperationType()

	object Redo : PatchItemOperationType()
	object SoftRedo : PatchItemOperationType()

	object Rollback : PatchItemOperationType()
	object SoftRollback : PatchItemOperationType()

	data object Merge : PatchItemOperationType()
}
