package io.briterex.gc

import io.briterex.clients.{CatalogConfig, ConfigMapper, HadoopUtils, IcebergCatalogUtils}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileAlreadyExistsException, Path}
import org.apache.spark.sql.{DataFrame, SparkSession}

import java.nio.charset.StandardCharsets
import java.util.UUID
import scala.util.control.NonFatal

/**
 * Shared building blocks for the Iceberg Cleanup jobs: the metadata-kind and
 * run-kind names, the Hadoop-config plumbing, the row-schema column names and
 * the run-path layout.
 */
object IcebergCleanupCommons {

  /**
   * Classification of an Iceberg metadata file.
   */
  private[gc] object MetadataKind {
    val Table = "table"
    val View = "view"
    val Skipped = "skipped"
  }

  /**
   * Column names used in the cleanup row schemas.
   */
  val MetadataLocationColumn = "metadata_location"
  val KindColumn = "kind"
  val AddressColumn = "address"
  val LastModifiedColumn = "last_modified"
  val DeletedColumn = "deleted"

  /**
   * Prefix prepended to every log line of the cleanup jobs.
   */
  val LogPrefix = "Iceberg Cleanup"

  /**
   * Configuration of the expire stage.
   */
  case class ExpirerConfig(
      catalogConf: CatalogConfig,
      policy: RetentionPolicy,
      doStage: Boolean
  )

  /**
   * Configuration of the sweep stage. [[doMark]], [[doSweep]] and [[dryRun]]
   * control which operations are performed.
   */
  case class SweeperConfig(
      region: String,
      prepareCommitsTimeout: Int,
      safetyAge: Int,
      doMark: Boolean,
      doSweep: Boolean,
      dryRun: Boolean,
      markID: String,
      listParallelism: Int,
      sweepParallelism: Int
  )

  /**
   * Storage coordinates for a sweep run, passed through the sweep pipeline.
   */
  case class SweeperContext(
      storageType: String,
      storageNamespace: String,
      hadoopNamespace: String,
      configMapper: ConfigMapper,
      runPath: String
  )

  /**
   * Build a ConfigMapper from the Hadoop configuration of the given
   * SparkSession. Filters to only the relevant key prefixes so the
   * broadcast payload stays small.
   */
  def buildConfigMapper(spark: SparkSession): ConfigMapper =
    new ConfigMapper(
      spark.sparkContext.broadcast(
        HadoopUtils.getHadoopConfigurationValues(
          spark.sparkContext.hadoopConfiguration,
          "fs.",
          "lakefs.",
          "google.cloud."
        )
      )
    )

  private[gc] def withTrailingSlash(s: String): String = if (s.endsWith("/")) s else s"$s/"

  // A plain name is non-empty, is not "." or "..", and contains no '?', '#'
  // or control characters.
  private[gc] def isPlainName(name: String): Boolean =
    name.nonEmpty && name != "." && name != ".." &&
      !name.exists(c => c == '?' || c == '#' || c.isControl)

  private[gc] val ManagedIcebergMarker = s"/${IcebergCatalogUtils.ManagedIcebergPrefix}"

  // Resolve a metadata location to a path starting at the managed Iceberg
  // prefix: either already relative, relative to the given storage namespace,
  // or found by locating the managed marker anywhere in the location.
  private[gc] def relativize(location: String, normalizedStorageNamespace: String): Option[String] =
    if (location.startsWith(IcebergCatalogUtils.ManagedIcebergPrefix)) {
      Some(location)
    } else if (location.startsWith(normalizedStorageNamespace)) {
      // Only locations under the namespace that then start with the managed prefix count; leading
      // slashes are dropped so "ns" and "ns/" give the same result.
      Some(location.substring(normalizedStorageNamespace.length).dropWhile(_ == '/'))
        .filter(_.startsWith(IcebergCatalogUtils.ManagedIcebergPrefix))
    } else {
      val markerAt = location.indexOf(ManagedIcebergMarker)
      // The marker includes a leading slash, so +1 keeps the result starting at the prefix itself;
      // the first match in the location wins.
      if (markerAt >= 0) Some(location.substring(markerAt + 1)) else None
    }

  // Strip the managed-metadata or engine-tree prefix, if the path has one.
  private[gc] def stripManagedTreePrefix(path: String): Option[String] =
    if (path.startsWith(IcebergCatalogUtils.ManagedMetadataPrefix))
      Some(path.stripPrefix(IcebergCatalogUtils.ManagedMetadataPrefix))
    else if (path.startsWith(IcebergCatalogUtils.EngineTreePrefix))
      Some(path.stripPrefix(IcebergCatalogUtils.EngineTreePrefix))
    else None

  // Walk "<name>/namespaces/..." pairs until a tables or views directory is
  // reached. Returns the index of that directory when it is followed by a plain
  // name and at least one more segment; None otherwise.
  private[gc] def sweptRootKindAt(segments: Array[String]): Option[Int] = {
    var ns = 0
    // Stopping two short of the end keeps segments(ns + 1) and segments(ns + 2) in range; for
    // ["a","namespaces","b","tables","t","m.json"] ns goes 0 then 2, and the result is Some(3).
    while (ns < segments.length - 2 && isPlainName(segments(ns))) {
      segments(ns + 1) match {
        case IcebergCatalogUtils.NamespacesDir =>
          ns += 2
        case IcebergCatalogUtils.TablesDir | IcebergCatalogUtils.ViewsDir =>
          return Some(ns + 1)
            .filter(_ => ns + 2 < segments.length - 1 && isPlainName(segments(ns + 2)))
        case _ =>
          return None
      }
    }
    None
  }

  /**
   * Kinds of cleanup runs, used as a component of the run path.
   */
  private[gc] object RunKind {
    val Expire = "expire"
    val Sweep = "sweep"
  }

  /**
   * Location of a run's files under the given namespace.
   */
  private[gc] def runPath(namespace: String, kind: String, runID: String): String =
    s"${withTrailingSlash(namespace)}_lakefs/retention/iceberg/$kind/$runID"

  private[gc] def candidatesPath(runPath: String): String = s"$runPath/candidates"
  private[gc] def outcomePath(runPath: String): String = s"$runPath/outcome"
  private[gc] def summaryPath(runPath: String): String = s"$runPath/summary.json"

  /**
   * One outcome location per attempt, under the run's outcome directory.
   */
  private[gc] def attemptOutcomePath(runPath: String, attemptID: String): String =
    // Each attempt writes its own directory, so a retried attempt never overwrites an earlier
    // attempt's outcome.
    s"${outcomePath(runPath)}/$attemptID"
  private[gc] def readOutcomes(spark: SparkSession, runPath: String): DataFrame =
    // Recursive lookup reads every attempt directory under the outcome path as one DataFrame.
    spark.read.option("recursiveFileLookup", "true").parquet(outcomePath(runPath))

  /**
   * Write `content` to `path` by writing a temp sibling first and then
   * renaming it over the target.
   */
  private[gc] def writeFile(conf: Configuration, path: Path, content: String): Unit = {
    val fs = path.getFileSystem(conf)
    // A random sibling name keeps concurrent writers from sharing a temp file and keeps the rename
    // within one directory.
    val tmp = new Path(path.getParent, s"${path.getName}.${UUID.randomUUID()}.tmp")
    try {
      val stream = fs.create(tmp)
      var written = false
      try {
        stream.write(content.getBytes(StandardCharsets.UTF_8))
        written = true
      } finally {
        // a close failure after a successful write is reported; after a failed
        // write the write's own error is the one that propagates
        try stream.close()
        catch { case e: Exception => if (written) throw e }
      }
      // rename may refuse or throw when the target exists; fall back to
      // delete-then-rename
      val renamed =
        try fs.rename(tmp, path)
        catch { case _: FileAlreadyExistsException => false }
      // Throws if the target cannot be deleted or the second rename also fails; until then the
      // target is briefly absent.
      if (!renamed && (!fs.delete(path, false) || !fs.rename(tmp, path)))
        throw new FailedRunException(s"cannot rename $tmp over $path")
    } catch {
      case NonFatal(e) =>
        // After a successful rename the temp file no longer exists, so this delete only matters on
        // failure paths.
        try fs.delete(tmp, false)
        catch { case NonFatal(_) => } // best-effort temp cleanup; the original error propagates
        throw e
    }
  }
}
