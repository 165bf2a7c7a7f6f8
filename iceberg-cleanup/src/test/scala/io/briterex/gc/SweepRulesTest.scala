/*
 * Tests the cleanup's rules without running a whole job. It checks how lakeFS keys and storage
 * paths map to table, view or skipped metadata, which addresses may be deleted, and how S3's
 * deleted keys map back to addresses. It also checks which stored marks a sweep refuses, that
 * writeFile replaces a file in place, and that an unknown Iceberg format version stops metadata
 * expansion. Marks are built as local files with the shared SparkSession.
 */
package io.briterex.gc

import io.briterex.clients.IcebergCatalogUtils.{EngineTreePrefix, IcebergTablesPrefix, ManagedMetadataPrefix, PointerPathSuffix}
import io.briterex.gc.IcebergCleanupCommons.{MetadataKind, SweeperConfig, SweeperContext}
import io.briterex.gc.IcebergMetadataCollector._
import io.briterex.gc.Lake.spark
import org.apache.hadoop.fs.Path
import org.apache.iceberg.hadoop.HadoopFileIO
import org.json4s.JsonDSL._
import org.json4s.native.JsonMethods.{compact, render}
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertThrows, assertTrue}
import org.junit.jupiter.api.Test

import java.nio.file.Files
import java.time.Instant

class SweepRulesTest {
  /**
   * A storage namespace with a trailing slash; meta is a key in the catalog's managed metadata
   * tree, relative to it.
   */
  private val ns = "s3://lake/repo/"
  private val meta = s"${ManagedMetadataPrefix}db/tables/t/metadata/v1.metadata.json"

  @Test
  def collectorClassifiesPointersAndMetadataPaths(): Unit = {
    // A pointer counts only under IcebergTablesPrefix with a tables or views directory right
    // before the name, and nested namespaces go through namespaces/.
    assertEquals(Some(MetadataKind.Table), getPointerKeyKind(s"${IcebergTablesPrefix}db/tables/t$PointerPathSuffix"))
    assertEquals(Some(MetadataKind.View), getPointerKeyKind(s"${IcebergTablesPrefix}a/namespaces/b/views/v$PointerPathSuffix"))
    assertEquals(None, getPointerKeyKind(s"${IcebergTablesPrefix}db/other/t$PointerPathSuffix"))
    assertEquals(None, getPointerKeyKind(s"data/db/tables/t$PointerPathSuffix"))

    assertEquals(Some(MetadataKind.Table), getManagedMetadataPathKind(meta))
    assertEquals(Some(MetadataKind.View), getManagedMetadataPathKind(s"${ManagedMetadataPrefix}db/views/v/metadata/v1.metadata.json"))
    // Metadata outside the table's metadata directory is kept as Skipped, while a file not named
    // .metadata.json is not metadata at all.
    assertEquals(Some(MetadataKind.Skipped), getManagedMetadataPathKind(s"${ManagedMetadataPrefix}db/tables/t/old/v1.metadata.json"))
    assertEquals(None, getManagedMetadataPathKind(s"${ManagedMetadataPrefix}db/tables/t/metadata/snap-1.avro"))
    assertEquals(None, getManagedMetadataPathKind(s"other/db/tables/t/metadata/v1.metadata.json"))

    assertEquals((meta, MetadataKind.Table), classifyPointerLocation(ns + meta, ns))
    // A location under the namespace comes back relative and is classified. Anything else comes
    // back unchanged and is Skipped.
    assertEquals(("s3://other/t/v1.metadata.json", MetadataKind.Skipped), classifyPointerLocation("s3://other/t/v1.metadata.json", ns))

    // The protected root runs through the table or view name, and a full URL outside the namespace
    // has none.
    assertEquals(Some(s"${ManagedMetadataPrefix}db/tables/t"), protectedRootOf(s"${ManagedMetadataPrefix}db/tables/t/old/v1.metadata.json"))
    assertEquals(Some(s"${EngineTreePrefix}a/namespaces/b/views/v"), protectedRootOf(s"${EngineTreePrefix}a/namespaces/b/views/v/x"))
    assertEquals(None, protectedRootOf("s3://other/t/v1.metadata.json"))
  }

  @Test
  def onlyPlainAddressesUnderATableOrViewAreSweepable(): Unit = {
    // Returns the index of the tables or views segment, which is 3 here. There must be a file
    // below the name, and the directory must be tables or views.
    assertEquals(Some(3), IcebergCleanupCommons.sweptRootKindAt(Array("a", "namespaces", "b", "tables", "t", "m.json")))
    assertEquals(None, IcebergCleanupCommons.sweptRootKindAt(Array("a", "tables", "t")))
    assertEquals(None, IcebergCleanupCommons.sweptRootKindAt(Array("a", "other", "t", "f")))
    assertTrue(IcebergFilesRemover.isSweepableAddress(s"${EngineTreePrefix}db/tables/t/data/f.parquet"))
    // A trailing slash, a ".." segment, a prefix outside the managed trees, and null are each
    // refused.
    assertFalse(IcebergFilesRemover.isSweepableAddress(s"${EngineTreePrefix}db/tables/t/data/"))
    assertFalse(IcebergFilesRemover.isSweepableAddress(s"${EngineTreePrefix}db/tables/t/../u/f.parquet"))
    assertFalse(IcebergFilesRemover.isSweepableAddress(s"_lakefs/db/tables/t/f.parquet"))
    assertFalse(IcebergFilesRemover.isSweepableAddress(null))
  }

  @Test
  def s3RemovalsReportedAsNamespacePathsMarkTheirAddresses(): Unit = {
    val chunk = Seq(s"${EngineTreePrefix}db/tables/t/a", s"${EngineTreePrefix}db/tables/t/b")
    // S3 reports deleted keys as namespace paths, here "repo/" plus the key. The outcome follows
    // chunk order, so a is true and b is false.
    val outcome = IcebergFilesRemover.setDeleteChunkOutcome(chunk, Seq(s"repo/${chunk.head}"), ns)
    assertEquals(Seq(true, false), outcome.map(_.deleted))
  }

  /**
   * A sweep-only, non-dry-run configuration shared by every mark test.
   */
  private val conf = SweeperConfig("us-east-1", 60, 3600, doMark = false, doSweep = true, dryRun = false, "mark", 1, 1)

  /** A mark under a local run path: its summary with the given fields replaced, and one candidate. */
  private def markWith(fields: (String, org.json4s.JValue)*): SweeperContext = {
    // The trailing slash is stripped, so "$runPath/summary.json" has a single slash.
    val runPath = Files.createTempDirectory("mark").toUri.toString.stripSuffix("/")
    // A mark that passes every check. num_marked 1 matches its one candidate row, and start_time
    // is now, within the 3600 s safety age. Map ++ replaces any field the caller passes.
    val summary = Map[String, org.json4s.JValue](
      "report" -> "iceberg-sweep", "run_id" -> "mark", "repo" -> "repo", "status" -> "marked",
      "start_time" -> Instant.now.toString, "safety_age_seconds" -> 3600, "cutoff_time" -> Instant.now.toString,
      "num_marked" -> 1, "sample_marked" -> List("a")
    ) ++ fields
    IcebergCleanupCommons.writeFile(
      spark.sparkContext.hadoopConfiguration, new Path(s"$runPath/summary.json"), compact(render(summary.toList))
    )
    import spark.implicits._
    Seq("a").toDF("address").write.parquet(s"$runPath/candidates")
    SweeperContext("s3", ns, ns, null, runPath)
  }

  @Test
  def readMarkedCandidatesRefusesMarksNotToBeSwept(): Unit = {
    val reporter = new IcebergSweepReporter(spark)
    val run = SweeperRun("mark", Instant.now, "repo")
    // The valid mark yields its one candidate.
    assertEquals(1L, reporter.readMarkedCandidates(markWith(), conf, run)._2.count())
    // Each change alone must be refused: another repository, a swept or dry-run status, another
    // report, a start 7200 s ago past the 3600 s safety age, and a count that disagrees with the
    // candidates.
    Seq[(String, org.json4s.JValue)](
      "repo" -> "other",
      "status" -> "swept",
      "status" -> "dry-run",
      "report" -> "iceberg-expire",
      "start_time" -> Instant.now.minusSeconds(7200).toString,
      "num_marked" -> 2
    ).foreach(field => assertThrows(classOf[FailedRunException], () => reporter.readMarkedCandidates(markWith(field), conf, run)))
  }

  @Test
  def writeFileReplacesAnExistingFile(): Unit = {
    // The temp directory's URI ends in "/", so the file name can be appended directly.
    val path = new Path(Files.createTempDirectory("write").toUri.toString + "summary.json")
    val hadoopConf = spark.sparkContext.hadoopConfiguration
    IcebergCleanupCommons.writeFile(hadoopConf, path, "first")
    IcebergCleanupCommons.writeFile(hadoopConf, path, "second")
    val fs = path.getFileSystem(hadoopConf)
    assertEquals("second", new String(fs.open(path).readAllBytes(), "UTF-8"))
    // Hidden names, such as Hadoop's local checksum files, are ignored. Only summary.json may
    // remain, so no temporary copy is left behind.
    assertEquals(Seq("summary.json"), fs.listStatus(path.getParent).map(_.getPath.getName).filterNot(_.startsWith(".")).toSeq)
  }

  @Test
  def expanderRefusesAnUnsupportedFormatVersion(): Unit = {
    val file = Files.createTempFile("v1", ".metadata.json")
    // Only format-version matters here; the empty snapshot list is there just so the file is
    // otherwise well formed.
    Files.writeString(file, """{"format-version": 4, "snapshots": []}""")
    val io = new HadoopFileIO(spark.sparkContext.hadoopConfiguration)
    val refused = assertThrows(
      classOf[FailedRunException],
      () => IcebergMetadataExpander.expandMetadataFile(io, file.toUri.toString, ns, spark.sparkContext.longAccumulator)
    )
    // The refusal names the unsupported version in its message.
    assertTrue(refused.getMessage.contains("unsupported format-version 4"))
  }
}
