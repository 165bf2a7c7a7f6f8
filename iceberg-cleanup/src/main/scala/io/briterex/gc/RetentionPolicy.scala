package io.briterex.gc

/** How long snapshots are kept: those older than maxSnapshotAgeDays may go, as long as
 *  minSnapshotsToKeep remain.
 */
case class RetentionPolicy(maxSnapshotAgeDays: Int, minSnapshotsToKeep: Int)

/** A cleanup run that cannot go on. */
class FailedRunException(message: String) extends Exception(message)
