package io.briterex.gc

import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.format.DateTimeFormatter
import scala.util.control.NonFatal

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.SparkSession
import org.json4s._
import org.json4s.native.JsonMethods._

import io.briterex.gc.IcebergCleanupCommons._

/**
 * The mark -> sweep handoff and the operator's run reports, read and written as JSON.
 *
 *   - The sweep reads the mark's candidate set back from the run path and never recomputes it.
 *   - Each run rewrites the summary, stamped with its current status -- a small current-state
 *     record, not a log; a mark run's summary is the sweep's checkpoint.
 */
class IcebergSweepReporter(
    spark: SparkSession,
    logger: IcebergCleanupLogger = new IcebergCleanupLogger
) {
  import IcebergSweepReporter._

  /** Writes the summary for a completed mark run. */
  def writeReport(
      context: SweeperContext,
      conf: SweeperConfig,
      run: SweeperRun,
      cutoff: Long,
      candidates: DataFrame,
      skippedCount: Long
  ): MarkReport = {
    // numMarked costs a Spark count. It is later compared with the count of the candidate set read
    // back by the sweep. The sample takes at most 20 addresses with no ordering, so which ones
    // appear is not fixed.
    val markReport = MarkReport(
      runID = run.runID,
      repo = run.repo,
      startTime = run.startTime,
      safetyAgeSeconds = conf.safetyAge,
      cutoffTime = Instant.ofEpochMilli(cutoff),
      numMarked = candidates.count(),
      numSkipped = skippedCount,
      sampleMarked =
        candidates.select(AddressColumn).limit(SummarySampleSize).collect().map(_.getString(0)).toList
    )
    // A dry run is stamped "dry-run", which readMarkedCandidates rejects as not sweepable.
    val status = if (conf.dryRun) Status.DryRun else Status.Marked
    writeSummary(context, summaryOf(markReport, status, deletedCount = Some(0L)))
    markReport
  }

  /** Refreshes a mark's summary after its sweep: the final status, plus the deleted count. */
  def writeSweepToReport(
      context: SweeperContext,
      markReport: MarkReport,
      status: String,
      deletedCount: Option[Long]
  ): Unit = writeSummary(context, summaryOf(markReport, status, deletedCount))

  /**
   * Loads the candidate set of the mark `run` is about to sweep, validating the target run's
   * summary first: it must be the sweepable report of a mark of the same repo taken within
   * the smaller of its own safety age and conf.safetyAge.
   */
  def readMarkedCandidates(
      context: SweeperContext,
      conf: SweeperConfig,
      run: SweeperRun
  ): (MarkReport, DataFrame) = {
    val markID = run.runID
    val summaryValue = readSummary(context)

    val report = stringField(summaryValue, SummaryField.Report)
    if (!report.contains(ReportType))
      throw new FailedRunException(
        s"mark $markID is not a $ReportType run report (report: ${orNone(report)})"
      )
    val repo = stringField(summaryValue, SummaryField.Repo)
    if (!repo.contains(run.repo))
      throw new FailedRunException(
        s"mark $markID is not a mark of repo ${run.repo} (repo: ${orNone(repo)})"
      )
    val status = stringField(summaryValue, SummaryField.Status)
    // Only "marked" and "sweep-failed" may be swept, so a failed sweep can be retried. A swept
    // mark is never swept twice, and a dry-run mark is never swept at all.
    val sweepable = Set(Status.Marked, Status.SweepFailed)
    if (!status.exists(sweepable.contains)) {
      throw new FailedRunException(s"mark $markID is not sweepable (status: ${orNone(status)})")
    }

    val mark = markOf(summaryValue, markID)
    // The summary under this run path must name the same mark that was asked for.
    if (mark.runID != markID)
      throw new FailedRunException(s"mark $markID reports another mark's id: ${mark.runID}")
    // A mark expires after the smaller of its own and the current safety age.
    val maxAge = math.min(mark.safetyAgeSeconds.toLong, conf.safetyAge.toLong)
    // Expiry example: a mark started at 10:00 with its own safety age of 7200s, swept under
    // conf.safetyAge 3600s, gets maxAge 3600. A sweep starting after 11:00 fails. One starting
    // exactly at 11:00 passes, because isBefore is strict.
    if (mark.startTime.plusSeconds(maxAge).isBefore(run.startTime))
      throw new FailedRunException(
        s"mark $markID was taken at ${mark.startTime}, over ${maxAge}s ago - mark again"
      )

    val path = new Path(candidatesPath(context.runPath))
    val fs = path.getFileSystem(spark.sparkContext.hadoopConfiguration)
    if (!fs.exists(path))
      throw new FailedRunException(s"mark $markID has no candidate set at $path")
    val candidates = spark.read.parquet(path.toString)
    val numCandidates = candidates.count()
    // The parquet set must hold exactly as many rows as the mark counted. Otherwise the sweep
    // refuses to delete anything.
    if (numCandidates != mark.numMarked)
      throw new FailedRunException(
        s"mark $markID lists $numCandidates candidates, but its report counts ${mark.numMarked}"
      )

    logger.info(s"read the ${mark.numMarked} deletion candidates of mark $markID")
    (mark, candidates)
  }

  // The summary is the sweep's checkpoint: it is read to validate what to sweep.
  private def readSummary(context: SweeperContext): JValue = {
    val hadoopConf = spark.sparkContext.hadoopConfiguration
    val path = new Path(summaryPath(context.runPath))
    // Checking existence first gives a clearer error than a failed open.
    if (!path.getFileSystem(hadoopConf).exists(path))
      throw new FailedRunException(s"run report $path does not exist")

    val value =
      try parse(readFile(hadoopConf, path))
      catch {
        case NonFatal(e) =>
          throw new FailedRunException(s"run report $path is unreadable: ${e.getMessage}")
      }
    // Valid JSON may still be an array or a scalar. Field lookups on those find nothing, so
    // anything other than an object is rejected here.
    if (!value.isInstanceOf[JObject])
      throw new FailedRunException(s"run report $path is not a JSON object")
    value
  }

  private def writeSummary(context: SweeperContext, summary: JValue): Unit = {
    val path = new Path(summaryPath(context.runPath))
    val rendered = compact(render(summary))
    writeFile(spark.sparkContext.hadoopConfiguration, path, rendered)
    logger.info(s"report path=$path summary=$rendered")
  }
}

object IcebergSweepReporter {

  /** The facts of a mark, as the sweep re-reads them from the summary. */
  case class MarkReport(
      runID: String,
      repo: String,
      startTime: Instant,
      safetyAgeSeconds: Int,
      cutoffTime: Instant,
      numMarked: Long,
      numSkipped: Long,
      sampleMarked: List[String]
  )

  /** The `report` discriminator stamped into the summary by every run. */
  private[gc] val ReportType = "iceberg-sweep"
  private[gc] val SummarySampleSize = 20

  // Upper bound on the size of a summary read back into memory.
  private val MaxReportBytes = 1L << 20

  /** Values of the summary `status` field. */
  private[gc] object Status {
    val Marked = "marked"
    val Swept = "swept"
    val SweepFailed = "sweep-failed"
    val DryRun = "dry-run"
  }

  /** Field names of the summary JSON. */
  private[gc] object SummaryField {
    val Report = "report"
    val RunID = "run_id"
    val Repo = "repo"
    val Status = "status"
    val StartTime = "start_time"
    val SafetyAgeSeconds = "safety_age_seconds"
    val CutoffTime = "cutoff_time"
    val NumMarked = "num_marked"
    val NumSkipped = "num_skipped"
    val SampleMarked = "sample_marked"
    val NumDeleted = "num_deleted"
  }

  private def summaryOf(
      mark: MarkReport,
      status: String,
      deletedCount: Option[Long]
  ): JObject = {
    import org.json4s.JsonDSL._
    import SummaryField._
    val marked = JObject(
      Report -> ReportType,
      RunID -> mark.runID,
      Repo -> mark.repo,
      SummaryField.Status -> status,
      StartTime -> DateTimeFormatter.ISO_INSTANT.format(mark.startTime),
      SafetyAgeSeconds -> mark.safetyAgeSeconds,
      CutoffTime -> DateTimeFormatter.ISO_INSTANT.format(mark.cutoffTime),
      NumMarked -> mark.numMarked,
      NumSkipped -> mark.numSkipped,
      SampleMarked -> JArray(mark.sampleMarked.map(JString))
    )
    // With None, num_deleted is left out of the summary entirely. A mark run passes Some(0), so
    // its summary always carries num_deleted = 0.
    deletedCount.fold(marked)(n => JObject(marked.obj :+ (NumDeleted -> JLong(n))))
  }

  private def markOf(summary: JValue, markID: String): MarkReport = {
    import SummaryField._
    MarkReport(
      runID = requiredString(summary, RunID, markID),
      repo = requiredString(summary, Repo, markID),
      startTime = requiredInstant(summary, StartTime, markID),
      safetyAgeSeconds = requiredLong(summary, SafetyAgeSeconds, markID).toInt,
      cutoffTime = requiredInstant(summary, CutoffTime, markID),
      numMarked = requiredLong(summary, NumMarked, markID),
      // numSkipped is optional in the summary.
      numSkipped = longField(summary, NumSkipped).getOrElse(0L),
      sampleMarked = requiredStrings(summary, SampleMarked, markID)
    )
  }

  private def readFile(conf: Configuration, path: Path): String = {
    val fs = path.getFileSystem(conf)
    val length = fs.getFileStatus(path).getLen
    // Size is checked from file status before any byte is read. The limit is 1 << 20 = 1,048,576
    // bytes.
    if (length > MaxReportBytes)
      throw new FailedRunException(s"run report $path is $length bytes, over $MaxReportBytes")
    val source = scala.io.Source.fromInputStream(fs.open(path), StandardCharsets.UTF_8.name)
    // The stream is closed even when reading fails.
    try source.mkString
    finally source.close()
  }

  private def stringField(summary: JValue, field: String): Option[String] =
    // An absent field (JNothing) and a non-string value both give None.
    summary \ field match {
      case JString(value) => Some(value)
      case _              => None
    }

  private def orNone(value: Option[String]): String = value.getOrElse("none")

  private def requiredString(summary: JValue, field: String, markID: String): String =
    stringField(summary, field)
      .getOrElse(
        throw new FailedRunException(s"mark $markID has no $field in its run report")
      )

  private def requiredStrings(
      summary: JValue,
      field: String,
      markID: String
  ): List[String] =
    summary \ field match {
      case JArray(values) =>
        values.map {
          case JString(value) => value
          case _              => throw new FailedRunException(s"mark $markID has a non-string $field entry")
        }
      // A missing field, or one that is not an array, is a hard failure. An empty array yields an
      // empty list.
      case _ => throw new FailedRunException(s"mark $markID has no $field in its run report")
    }

  private def longField(summary: JValue, field: String): Option[Long] =
    summary \ field match {
      // Integers parsed from text come back as JInt. JLong is accepted too, matching how summaryOf
      // builds num_deleted.
      case JInt(v)  => Some(v.toLong)
      case JLong(v) => Some(v)
      case _        => None
    }

  private def requiredLong(summary: JValue, field: String, markID: String): Long =
    longField(summary, field)
      .getOrElse(
        throw new FailedRunException(s"mark $markID has no numeric $field in its report")
      )

  private def requiredInstant(summary: JValue, field: String, markID: String): Instant =
    try Instant.parse(requiredString(summary, field, markID))
    catch {
      // A missing field already raised its own FailedRunException. It is rethrown as is, so it is
      // not reworded as "unreadable".
      case e: FailedRunException => throw e
      case NonFatal(e) =>
        throw new FailedRunException(s"mark $markID has an unreadable $field: ${e.getMessage}")
    }
}
