/*
 * Runs the sweep command end to end against a repository prepared by a real expire run. Every run
 * writes summary.json, and marks also write a candidates parquet, under
 * _lakefs/retention/iceberg/sweep/<runID> in the repository's storage. The tests read those files
 * back and check which objects still exist. They cover a plain mark, a mark followed by a delete,
 * sweeping an earlier mark, and a dry run that must never be swept.
 */
package io.briterex.gc

import io.briterex.gc.Lake._
import io.briterex.stubs.lakefs.ObjectEntry
import org.apache.iceberg.HasTableOperations
import org.apache.iceberg.hadoop.HadoopTables
import org.apache.hadoop.fs.Path
import org.json4s._
import org.json4s.native.JsonMethods.parse
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertThrows, assertTrue}
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class SweepJobTest {
  /**
   * Needed by json4s extract when the tests read summary fields.
   */
  private implicit val formats: Formats = DefaultFormats

  /** A repository whose table t1 had snapshots expired and committed, whose older commit is past
   *  the stand-in's retention, with an uncommitted change to t1 on dev and a table t3 located
   *  outside the managed trees; `candidates` are the addresses a mark must list.
   */
  private case class Scenario(repo: String, candidates: Set[String], kept: Seq[String], outside: Seq[String]) {
    def exists(address: String): Boolean = {
      val path = new Path(if (address.contains("://")) address.replace("s3://", "s3a://") else s"s3a://$Bucket/$repo/$address")
      path.getFileSystem(hadoopConf).exists(path)
    }
    def runPath(runID: String) = s"s3a://$Bucket/$repo/_lakefs/retention/iceberg/sweep/$runID"
    def summary(runID: String): JValue = {
      val path = new Path(s"${runPath(runID)}/summary.json")
      val in = path.getFileSystem(hadoopConf).open(path)
      try parse(new String(in.readAllBytes(), "UTF-8"))
      finally in.close()
    }
    /** The run id of the newest summary that has `status`. */
    def runWith(status: String): String = {
      val glob = new Path(s"${runPath("*")}/summary.json")
      // Sorts the summaries by modification time and keeps those whose status matches; last then
      // picks the newest, and throws if none has that status.
      val summaries = glob.getFileSystem(hadoopConf).globStatus(glob).toSeq.sortBy(_.getModificationTime)
      summaries.map(_.getPath.getParent.getName).filter(id => (summary(id) \ "status").extract[String] == status).last
    }
    def candidatesOf(runID: String): Set[String] =
      // Reads the first column of each candidate row.
      spark.read.parquet(s"${runPath(runID)}/candidates").collect().map(_.getString(0)).toSet
  }

  private def scenario(): Scenario = {
    // t1 gets three commits: append d1, append d2, then delete d1. The current snapshot is the
    // delete, so both append snapshots get expired below.
    val repo = newRepo("sweep")
    val main = tableID(repo, "main", "t1", "db")
    val t1 = createTable(main)
    val d1 = append(t1)
    val d2 = append(t1)
    t1.newDelete().deleteFile(d1).commit()
    // a table whose files all lie outside the repository's trees, linked into main
    val outside = new HadoopTables(hadoopConf).create(schema, s"s3://$Bucket/elsewhere-$repo/t3")
    val d3 = append(outside)
    val outsideMetadata = outside.asInstanceOf[HasTableOperations].operations.current.metadataFileLocation
    store.link(repo, "main", pointerPath("db", "t3"), ObjectEntry(outsideMetadata, "t3", 1L, 0L), None, mustBeAbsent = true)
    // Backdates this commit by 30 days (30·24·60·60·1000 ms), which is past the 7-day retention.
    store.commit(repo, "main", "tables", Some(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000))
    val current = t1.currentSnapshot
    val removed = t1.snapshots.asScala.filter(_.snapshotId != current.snapshotId).toSeq

    // An age of 0 with a minimum of 1 expires every snapshot except the current one.
    configure("max_snapshot_age_days" -> 0, "min_snapshots_to_keep" -> 1, "do_stage" -> true)
    IcebergCleanup.run(spark, Array("expire", repo))
    // Commits the expire's changes, so main's head points at the trimmed metadata.
    store.commit(repo, "main", "trimmed", None)
    store.createBranch(repo, "dev", "main", hidden = false)
    // d5 exists only as an uncommitted change on dev, and must still survive the sweep.
    val d5 = append(engine.loadTable(tableID(repo, "dev", "t1", "db")))

    val trimmed = engine.loadTable(main).asInstanceOf[HasTableOperations].operations.current
    val removedManifests =
      // Manifests of the removed snapshots that the current snapshot no longer references.
      removed.flatMap(_.allManifests(t1.io).asScala.map(_.path)).toSet -- current.allManifests(t1.io).asScala.map(_.path)
    // Candidates are the metadata log's earlier files, the manifest lists and manifests of the
    // removed snapshots, and d1's data file.
    val candidates = trimmed.previousFiles.asScala.map(_.file) ++ removed.map(_.manifestListLocation) ++
      removedManifests :+ d1.path.toString
    val kept = Seq(trimmed.metadataFileLocation, d2.path.toString, d5.path.toString)
    // Strips the repository prefix, while addresses outside the repository stay full URLs.
    val relative = (location: String) => location.stripPrefix(s"s3://$Bucket/$repo/")
    Scenario(repo, candidates.map(relative).toSet, kept.map(relative), Seq(d3.path.toString))
  }

  private def sweep(repo: String, settings: (String, Any)*): Unit = {
    // Resets every sweep setting each time, since configure's values persist across runs. The
    // extra settings come last in the sequence, so they override the defaults.
    configure(Seq("safety_age" -> 0, "do_mark" -> true, "do_sweep" -> false, "dry_run" -> false, "mark_id" -> "") ++ settings: _*)
    IcebergCleanup.run(spark, Array("sweep", repo))
  }

  @Test
  def markListsExactlyTheUnreachableManagedFiles(): Unit = {
    val s = scenario()
    sweep(s.repo)
    // A mark only lists candidates: it deletes nothing, and kept files stay in place as well.
    val markID = s.runWith("marked")
    assertEquals(s.candidates, s.candidatesOf(markID))
    val summary = s.summary(markID)
    assertEquals(s.candidates.size.toLong, (summary \ "num_marked").extract[Long])
    assertTrue((summary \ "sample_marked").extract[Seq[String]].forall(s.candidates))
    assertTrue((s.candidates ++ s.kept).forall(s.exists))
  }

  @Test
  def markAndDeleteRemovesTheCandidatesOnly(): Unit = {
    val s = scenario()
    sweep(s.repo, "do_sweep" -> true)
    val runID = s.runWith("swept")
    assertEquals(s.candidates.size.toLong, (s.summary(runID) \ "num_deleted").extract[Long])
    assertTrue(s.candidates.forall(!s.exists(_)))
    // The outside table's data file survives even though it is reachable only through main.
    assertTrue((s.kept ++ s.outside).forall(s.exists))
    val outcome = IcebergCleanupCommons.readOutcomes(spark, s.runPath(runID)).collect()
      .map(r => r.getString(0) -> r.getBoolean(1)).toMap
    assertEquals(s.candidates.map(_ -> true).toMap, outcome)
  }

  @Test
  def sweepingAnEarlierMarkDeletesItsCandidatesOnce(): Unit = {
    val s = scenario()
    // the mark's safety age is both how old a candidate must be and how long the mark stays sweepable
    Thread.sleep(41000)
    sweep(s.repo, "safety_age" -> 40)
    val markID = s.runWith("marked")
    assertEquals(s.candidates, s.candidatesOf(markID))
    sweep(s.repo, "safety_age" -> 40, "do_mark" -> false, "mark_id" -> markID, "do_sweep" -> true)
    // Sweeping a mark rewrites that mark's own summary, moving its status to swept.
    assertEquals("swept", (s.summary(markID) \ "status").extract[String])
    assertTrue(s.candidates.forall(!s.exists(_)))
    assertTrue(s.kept.forall(s.exists))
    // A mark already swept is refused on a second sweep.
    val again = assertThrows(
      classOf[FailedRunException],
      () => sweep(s.repo, "safety_age" -> 40, "do_mark" -> false, "mark_id" -> markID, "do_sweep" -> true)
    )
    assertTrue(again.getMessage.contains("not sweepable"))
  }

  @Test
  def aDryRunMarkIsNeverSwept(): Unit = {
    val s = scenario()
    sweep(s.repo, "dry_run" -> true, "do_sweep" -> true)
    // With dry_run set, do_sweep deletes nothing and the run's status is dry-run.
    val markID = s.runWith("dry-run")
    assertEquals(s.candidates, s.candidatesOf(markID))
    val refused = assertThrows(classOf[FailedRunException], () => sweep(s.repo, "do_mark" -> false, "mark_id" -> markID, "do_sweep" -> true))
    assertTrue(refused.getMessage.contains("not sweepable"))
    assertFalse(s.candidates.exists(!s.exists(_)))
  }
}
