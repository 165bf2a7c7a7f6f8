/*
 * Unit tests of TableSnapshotsExpirer's pure rules, run without a lake. They check which snapshot
 * ids a retention policy lets go and which snapshots a table's refs and properties protect. They
 * also check which pointer paths name tables, how those paths map to catalog identifiers, and when
 * a run's outcome counts make it fail. Tables come from an in-memory Iceberg catalog, so no
 * storage is touched.
 */
package io.briterex.gc

import io.briterex.clients.IcebergCatalogUtils.{IcebergTablesPrefix, PointerPathSuffix}
import org.apache.iceberg.{DataFiles, FileFormat, PartitionSpec, Table}
import org.apache.iceberg.catalog.{Namespace, TableIdentifier}
import org.apache.iceberg.inmemory.InMemoryCatalog
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertThrows, assertTrue}
import org.junit.jupiter.api.Test

import java.time.Instant
import scala.jdk.CollectionConverters._

class ExpirerRulesTest {
  private val Day = 24L * 60 * 60 * 1000
  /**
   * The clock is fixed at day 100, so a snapshot's age in days is 100 minus its day.
   */
  private val now = 100 * Day

  @Test
  def expiredSnapshotIDsHonoursAgeMinimumAndProtection(): Unit = {
    // (id, timestamp, protected): 1..4 older than 7 days, 5 younger, 2 protected
    val snapshots = Seq((1L, 80 * Day, false), (2L, 81 * Day, true), (3L, 82 * Day, false), (4L, 83 * Day, false), (5L, 99 * Day, false))
    // With a 7-day limit, snapshots before day 93 are old, which are 1 to 4. Snapshot 2 is
    // protected, which leaves 1, 3 and 4.
    assertEquals(Set(1L, 3L, 4L), TableSnapshotsExpirer.expiredSnapshotIDs(snapshots, RetentionPolicy(7, 1), now))
    // at most 5 - 3 = 2 go, oldest first
    assertEquals(Set(1L, 3L), TableSnapshotsExpirer.expiredSnapshotIDs(snapshots, RetentionPolicy(7, 3), now))
    // Keeping 6 out of 5 snapshots lets none go.
    assertEquals(Set.empty[Long], TableSnapshotsExpirer.expiredSnapshotIDs(snapshots, RetentionPolicy(7, 6), now))
    // A 19-day limit puts the cutoff at day 81, so only snapshot 1, at day 80, is older.
    assertEquals(Set(1L), TableSnapshotsExpirer.expiredSnapshotIDs(snapshots, RetentionPolicy(19, 1), now))
  }

  private def tableWithSnapshots(count: Int): (Table, Seq[Long]) = {
    val catalog = new InMemoryCatalog()
    catalog.initialize("rules", Map.empty[String, String].asJava)
    catalog.createNamespace(Namespace.of("db"))
    val table = catalog.createTable(TableIdentifier.of("db", "t"), Lake.schema)
    val ids = (1 to count).map { i =>
      val file = DataFiles.builder(PartitionSpec.unpartitioned()).withPath(s"mem://data/$i.parquet")
        .withFileSizeInBytes(1).withRecordCount(1).withFormat(FileFormat.PARQUET).build()
      table.newAppend().appendFile(file).commit()
      table.currentSnapshot.snapshotId
    }
    (table, ids)
  }

  private def protectedIDs(table: Table): Set[Long] =
    TableSnapshotsExpirer.snapshotsOf(table, Instant.now.toEpochMilli).collect { case (id, _, true) => id }.toSet

  @Test
  def snapshotsOfProtectsCurrentRefsAndTheirRetention(): Unit = {
    val (table, Seq(s1, s2, s3, s4, s5)) = tableWithSnapshots(5)
    // At first only the main head is protected, by the default minimum of one snapshot.
    assertEquals(Set(s5), protectedIDs(table))
    // a branch keeps its own minimum of ancestors, from its head
    table.manageSnapshots().createBranch("keep", s3).setMinSnapshotsToKeep("keep", 2).commit()
    // keep protects its head s3 and the parent s2.
    assertEquals(Set(s5, s3, s2), protectedIDs(table))
    // the table default applies to a branch without its own setting
    table.updateProperties().set("history.expire.min-snapshots-to-keep", "2").commit()
    // Main now keeps s5 and s4 under the table default, while keep still keeps s3 and s2.
    assertEquals(Set(s5, s4, s3, s2), protectedIDs(table))
    table.updateProperties().set("history.expire.max-snapshot-age-ms", "3600000").commit()
    // A one-hour age limit protects every snapshot, since all were committed moments ago.
    assertEquals(Set(s1, s2, s3, s4, s5), protectedIDs(table))
    table.updateProperties().set("history.expire.max-snapshot-age-ms", "an hour").commit()
    // An age limit that is not a number makes snapshotsOf throw.
    assertThrows(classOf[IllegalArgumentException], () => protectedIDs(table))
  }

  @Test
  def pointerPathsNameTablesAndTheirNamespaces(): Unit = {
    def pointer(body: String) = s"$IcebergTablesPrefix$body$PointerPathSuffix"
    assertTrue(TableSnapshotsExpirer.isTablePointer(pointer("db/tables/t")))
    // A _staging namespace, a view, a pointer with no namespace and a path without the pointer
    // suffix are all rejected.
    assertFalse(TableSnapshotsExpirer.isTablePointer(pointer("_staging/tables/t")))
    assertFalse(TableSnapshotsExpirer.isTablePointer(pointer("db/views/v")))
    assertFalse(TableSnapshotsExpirer.isTablePointer(pointer("tables/t")))
    assertFalse(TableSnapshotsExpirer.isTablePointer(s"${IcebergTablesPrefix}db/tables/t/data.parquet"))
    // Nested namespaces follow the repository and the branch, so a/namespaces/b becomes repo, dev,
    // a, b.
    assertEquals(
      TableIdentifier.of(Namespace.of("repo", "dev", "a", "b"), "t"),
      TableSnapshotsExpirer.tableIdentifier("repo", "dev", pointer("a/namespaces/b/tables/t"))
    )
  }

  @Test
  def logOutcomesFailsARunOnlyWhenEveryPointerFailed(): Unit = {
    val run = ExpirerRun("run", Instant.now, "repo", RetentionPolicy(7, 1), doStage = true)
    // A run whose only outcome is failure throws. A mix with any success, or no outcomes at all,
    // passes.
    assertThrows(classOf[FailedRunException], () => TableSnapshotsExpirer.logOutcomes(run, Map("failed" -> 3L)))
    TableSnapshotsExpirer.logOutcomes(run, Map("failed" -> 1L, "committed" -> 1L, "relinked" -> 1L))
    TableSnapshotsExpirer.logOutcomes(run, Map.empty)
  }
}
