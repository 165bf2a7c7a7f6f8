/*
 * End-to-end tests of the expire job on a test lake. They create Iceberg tables on lakeFS branches
 * and run IcebergCleanup with settings that make every non-current snapshot expirable. Then they
 * check the expirations, the per-branch outcomes and the summary that the run writes under the
 * repository's retention prefix. The second test also drives TableSnapshotsExpirer's stages one at
 * a time, so it can move a pointer between computing the expirations and relinking.
 */
package io.briterex.gc

import io.briterex.gc.IcebergCleanupCommons.ExpirerConfig
import io.briterex.gc.Lake._
import io.briterex.stubs.lakefs.ObjectEntry
import org.apache.hadoop.fs.Path
import org.json4s._
import org.json4s.native.JsonMethods.parse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import java.time.Instant
import scala.jdk.CollectionConverters._

class ExpireJobTest {
  private implicit val formats: Formats = DefaultFormats

  /**
   * Each run writes into its own directory below this prefix, and the trailing glob matches any of
   * them.
   */
  private def runRoot(repo: String) = s"s3a://$Bucket/$repo/_lakefs/retention/iceberg/expire/*"

  private def summary(repo: String): JValue = {
    val glob = new Path(s"${runRoot(repo)}/summary.json")
    val status = glob.getFileSystem(hadoopConf).globStatus(glob).toSeq
    // Exactly one summary.json must match, so this is called only after one run on the repository.
    assertEquals(1, status.size)
    val in = status.head.getPath.getFileSystem(hadoopConf).open(status.head.getPath)
    try parse(new String(in.readAllBytes(), "UTF-8"))
    finally in.close()
  }

  /** Snapshot ids of a table other than its current one, the ones policy (0 days, keep 1) lets go. */
  private def olderSnapshots(repo: String, branch: String, table: String): Set[Long] = {
    val t = engine.loadTable(tableID(repo, branch, table, "db"))
    t.snapshots.asScala.map(_.snapshotId).toSet - t.currentSnapshot.snapshotId
  }

  @Test
  def computeOnlyReportsTheExpirableSnapshotsOfEachManagedPointer(): Unit = {
    val repo = newRepo("expire")
    val t1 = createTable(tableID(repo, "main", "t1", "db"))
    // The table opts out through its gc property. It is appended to like t1 but must not show up
    // among the expirations.
    val optedOut = createTable(tableID(repo, "main", "t2", "db"), Map("lakefs-gc.enabled" -> "false"))
    (1 to 3).foreach { _ => append(t1); append(optedOut) }
    // a pointer whose metadata lies outside the storage namespace and its managed trees
    val foreign = ObjectEntry(s"s3://$Bucket/elsewhere/v1.metadata.json", "etag", 1L, 0L)
    store.link(repo, "main", pointerPath("db", "foreign"), foreign, None, mustBeAbsent = true)
    store.commit(repo, "main", "tables", None)
    store.createBranch(repo, "dev", "main", hidden = false)
    // This append lands on dev after branching, so t1's metadata differs between main and dev and
    // each branch gets its own expiration row.
    append(engine.loadTable(tableID(repo, "dev", "t1", "db")))

    // An age limit of 0 days with a minimum of 1 makes every snapshot except the current one
    // expirable.
    configure("max_snapshot_age_days" -> 0, "min_snapshots_to_keep" -> 1, "do_stage" -> false)
    IcebergCleanup.run(spark, Array("expire", repo))

    val expirations = spark.read.parquet(s"${runRoot(repo)}/expirations").collect()
      .map(r => (r.getAs[String]("branch"), r.getAs[String]("objectPath")) -> r.getAs[Seq[Long]]("snapshotIDsToRemove").toSet)
      .toMap
    assertEquals(
      Map(
        ("main", pointerPath("db", "t1")) -> olderSnapshots(repo, "main", "t1"),
        ("dev", pointerPath("db", "t1")) -> olderSnapshots(repo, "dev", "t1")
      ),
      expirations
    )
    // After three appends, t1 on main has two older snapshots. Dev has three, because of its extra
    // append.
    assertEquals(Set(2, 3), expirations.values.map(_.size).toSet)
    val s = summary(repo)
    assertEquals("ok", (s \ "status").extract[String])
    // Four pointers, two skipped and two metadata files to trim: the expectations match only the
    // two t1 tables being trimmed, while the opted-out and foreign tables are skipped.
    assertEquals(4L, (s \ "num_table_pointers").extract[Long])
    assertEquals(2L, (s \ "num_skipped_pointers").extract[Long])
    assertEquals(2L, (s \ "num_metadata_files_to_trim").extract[Long])
  }

  @Test
  def stagedRunCommitsThroughTheLeaderAndRelinksTheOtherPointers(): Unit = {
    val repo = newRepo("stage")
    val table = createTable(tableID(repo, "main", "t1", "db"))
    (1 to 3).foreach(_ => append(table))
    store.commit(repo, "main", "table", None)
    Seq("dev", "qa").foreach(store.createBranch(repo, _, "main", hidden = false))
    val expired = olderSnapshots(repo, "main", "t1")

    configure("max_snapshot_age_days" -> 0, "min_snapshots_to_keep" -> 1, "do_stage" -> true)
    IcebergCleanup.run(spark, Array("expire", repo))

    val outcomes = spark.read.parquet(s"${runRoot(repo)}/outcomes").collect()
      .map(r => r.getAs[String]("branch") -> r.getAs[String]("outcome")).toMap
    // With staging on, one branch is committed with the trimmed metadata and the branches that
    // share its pointer are relinked to the result; here dev is the one committed.
    assertEquals(Map("dev" -> "committed", "main" -> "relinked", "qa" -> "relinked"), outcomes)
    val counts = summary(repo) \ "outcomes"
    assertEquals(1L, (counts \ "committed").extract[Long])
    assertEquals(2L, (counts \ "relinked").extract[Long])
    // All three branches end up on one metadata file, which holds only the current snapshot.
    val pointers = Seq("dev", "main", "qa").map(b => store.entries(repo, b)(pointerPath("db", "t1")).address).toSet
    assertEquals(1, pointers.size)
    val trimmed = engine.loadTable(tableID(repo, "main", "t1", "db"))
    assertEquals(Set.empty[Long], trimmed.snapshots.asScala.map(_.snapshotId).toSet.intersect(expired))
    assertEquals(1, trimmed.snapshots.asScala.size)

    // a pointer that moves between discovery and re-link is left alone
    (1 to 2).foreach(_ => append(engine.loadTable(tableID(repo, "main", "t1", "db"))))
    store.commit(repo, "main", "more", None)
    Seq("dev2", "qa2").foreach(store.createBranch(repo, _, "main", hidden = false))
    val expirer = new TableSnapshotsExpirer(spark)
    val now = Instant.now.toEpochMilli
    val policy = RetentionPolicy(0, 1)
    // The discovered rows are cached, so trimAndRelink compares against the pointers as they were
    // before qa2 moves below.
    val discovered = expirer.discoverTableLocations(apiConf, repo).where("branch in ('dev2', 'main', 'qa2')").cache()
    val expiredIDs = expirer.computeExpiredSnapshots(catalogConf, policy, now, repo, discovered)
      .select("metadataLocation", "snapshotIDsToRemove").cache()
    // The three branches share one metadata location, so a single row is expected, and count
    // computes it before qa2 moves.
    assertEquals(1L, expiredIDs.count())
    // qa2's pointer now differs from the discovered one, so its relink is expected to be skipped
    // as a conflict while dev2 and main go through.
    append(engine.loadTable(tableID(repo, "qa2", "t1", "db")))
    val conflict = expirer.trimAndRelink(ExpirerConfig(catalogConf, policy, doStage = true), apiConf, repo, now, discovered, expiredIDs)
      .collect().map(r => r.getAs[String]("branch") -> r.getAs[String]("outcome")).toMap
    assertEquals(Map("dev2" -> "committed", "main" -> "relinked", "qa2" -> "skipped-conflict"), conflict)
  }
}
