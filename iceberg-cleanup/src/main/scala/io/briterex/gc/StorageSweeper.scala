package io.briterex.gc

import java.time.Instant
import java.util.UUID

import io.briterex.clients.{APIConfigurations, ApiClient, StorageClientType}
import io.briterex.gc.IcebergCleanupCommons.{
  AddressColumn,
  DeletedColumn,
  RunKind,
  SweeperConfig,
  SweeperContext
}
import io.briterex.gc.IcebergSweepReporter.{MarkReport, Status}
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions.col

import scala.util.control.NonFatal

/** A run of the sweeper.
  *
  *  [[runID]] identifies the run, [[startTime]] is its start time (the reference point the mark's
  *  safety age is subtracted from).
  */
case class SweeperRun(runID: String, startTime: Instant, repo: String)

/** Mark and sweep for lakeFS Iceberg tables - composes the mark components
  *  ([[IcebergMetadataCollector]], [[IcebergMetadataExpander]], [[IcebergFilesRemover]]) with the
  *  sweep reporter ([[IcebergSweepReporter]]) into a single end-to-end driver. A sweeper MARKs
  *  with a fresh runID from the repository's retained metadata, or reads the mark named by
  *  MarkID, and SWEEPs the marked candidates when sweeping is enabled.
  */
class StorageSweeper(
    spark: SparkSession,
    collector: IcebergMetadataCollector,
    expander: IcebergMetadataExpander,
    remover: IcebergFilesRemover,
    reporter: IcebergSweepReporter,
    logger: IcebergCleanupLogger = new IcebergCleanupLogger()
) {

  /**
   * All components built here share the one logger passed in.
   */
  def this(spark: SparkSession, logger: IcebergCleanupLogger) = this(
    spark,
    new IcebergMetadataCollector(spark, logger = logger),
    new IcebergMetadataExpander(spark, logger),
    new IcebergFilesRemover(spark, logger),
    new IcebergSweepReporter(spark, logger),
    logger
  )

  /** A single mark/sweep run over `repo`, resolving the repository's coordinates from lakeFS and
    * honoring the mode flags of `conf`: with marking enabled a new mark is produced, otherwise the
    * mark named by MarkID is read; its candidates are then deleted only if sweeping is enabled and
    * the run is not a dry run.
    */
  def sweep(
      conf: SweeperConfig,
      apiConf: APIConfigurations,
      repo: String
  ): Unit = {
    val apiClient = ApiClient.get(apiConf)
    // Without marking, the run reuses the given MarkID, so the run path and any earlier sweep
    // outcomes of that mark are found again.
    val runID = if (conf.doMark) UUID.randomUUID().toString else conf.markID
    // The start time is fixed before collection begins, so a slow mark does not move the cutoff
    // forward.
    val run = SweeperRun(runID, Instant.now, repo)
    val context = buildSweeperContext(apiClient, repo, run)
    val marked =
      // Reading an existing mark always yields Some; only a fresh mark can produce None.
      if (conf.doMark) mark(context, conf, apiClient, run)
      else Some(reporter.readMarkedCandidates(context, conf, run))
    marked match {
      case Some((mark, candidates)) =>
        if (conf.doSweep && !conf.dryRun) {
          sweepCandidates(context, conf, mark, candidates)
        } else {
          logger.info(s"sweeping disabled or dry run for repo=$repo - skipping deletion")
        }
      case None => logger.warn(s"no mark to sweep for repo=$repo - skipping deletion")
    }
  }

  private def mark(
      context: SweeperContext,
      conf: SweeperConfig,
      apiClient: ApiClient,
      run: SweeperRun
  ): Option[(MarkReport, DataFrame)] = {
    val retained =
      collector.collectRetainedMetadata(apiClient, run.repo, conf.prepareCommitsTimeout)
    logger.info(s"collected ${retained.numRetained} retained locations for repo=${run.repo}")
    // The retained metadata is unpersisted on both early exits, the throw and the return.
    if (retained.numRetained == 0L) {
      retained.unpersist()
      // A repository in which every pointer was skipped retains metadata that was never
      // examined - fail the run rather than conclude that nothing is retained. A repo with no
      // pointers at all has nothing to mark, so return cleanly.
      if (retained.numSkipped > 0L) {
        throw new FailedRunException(s"all table/view pointers of repo=${run.repo} were skipped")
      }
      logger.warn(s"no retained metadata for repo=${run.repo} - no mark produced, not sweeping")
      return None
    }
    val keepSet =
      try expander.expandMetadataKeepSet(
        context,
        run.repo,
        retained.metadata,
        conf.listParallelism
      )
      finally retained.unpersist()
    // An empty keep-set with retained metadata present is treated as a broken listing.
    if (keepSet.count() == 0L) {
      keepSet.unpersist()
      throw new FailedRunException(s"empty keep-set for repo=${run.repo}")
    }
    // The cutoff is read relative to the run's start time, not the mark's end.
    val cutoff = run.startTime.minusSeconds(conf.safetyAge).toEpochMilli
    val candidates =
      try remover.listUnreferencedFiles(
        context,
        cutoff,
        conf.listParallelism,
        retained.protectedRoots,
        keepSet
      )
      finally keepSet.unpersist()
    val markReport =
      reporter.writeReport(context, conf, run, cutoff, candidates, retained.numSkipped)
    logger.info(s"mark for repo=${run.repo} is sweepable, markID=${run.runID}")
    Some((markReport, candidates))
  }

  private def sweepCandidates(
      context: SweeperContext,
      conf: SweeperConfig,
      mark: MarkReport,
      candidates: DataFrame
  ): Unit = {
    // A retried sweep of the same mark resubmits only addresses not yet confirmed deleted; an
    // unreadable outcome throws here, before any deletion.
    val pending = pendingCandidates(context, candidates)
    // Delete first, then publish the status - the deletion failure, if any, stays the primary
    // outcome, and a failed status update is attached to it rather than masking it.
    val deleteFailure = failureOf(remover.deleteFiles(context, conf, pending))
    // SweepFailed is still written to the report when deletion fails.
    val status = if (deleteFailure.isEmpty) Status.Swept else Status.SweepFailed
    val reportFailure = failureOf(finalizeReport(context, mark, status))
    // A report failure is thrown on its own only when deletion succeeded.
    deleteFailure.foreach { failure =>
      reportFailure.foreach(failure.addSuppressed)
      throw failure
    }
    reportFailure.foreach(throw _)
  }

  // Runs a block, capturing its non-fatal failure for the caller instead of throwing.
  private def failureOf(body: => Unit): Option[Throwable] =
    try {
      body
      None
    } catch {
      // Fatal errors such as VirtualMachineError and InterruptedException are not captured and
      // propagate.
      case NonFatal(e) => Some(e)
    }

  // Logs the number of confirmed deletions and writes the sweep's status to the report.
  private def finalizeReport(
      context: SweeperContext,
      mark: MarkReport,
      status: String
  ): Unit = {
    val deletedCount = countConfirmedDeletions(context, mark)
    // None is logged as "an unknown number" instead of a count.
    val counted = deletedCount.fold("an unknown number")(_.toString)
    logger.info(s"deleted $counted of ${mark.numMarked} candidates for repo=${mark.repo}")
    reporter.writeSweepToReport(context, mark, status, deletedCount)
  }

  // On storages that do not report removals, a count of zero with candidates present is not
  // trustworthy and is reported as unknown instead.
  private def countConfirmedDeletions(
      context: SweeperContext,
      mark: MarkReport
  ): Option[Long] =
    try {
      // distinct counts an address once even if several attempts recorded it.
      val counted = confirmedDeletions(context).map(_.distinct().count())
      val isReporting =
        IcebergFilesRemover.RemovalReportingStorages.contains(context.storageType)
      // contains(0L) is true only for Some(0), so a missing outcome stays None.
      if (!isReporting && counted.contains(0L) && mark.numMarked > 0L) None else counted
    } catch {
      // A counting failure, including an unreadable outcome, does not fail the sweep; the count is
      // reported as unknown.
      case NonFatal(e) =>
        logger.error(s"cannot count the deletions of mark ${mark.runID}", e)
        None
    }

  // Excludes the addresses that earlier sweep attempts of this run already confirmed deleted.
  private def pendingCandidates(context: SweeperContext, candidates: DataFrame): DataFrame =
    confirmedDeletions(context)
      .map(deleted => candidates.join(deleted, Seq(AddressColumn), "left_anti"))
      .getOrElse(candidates)

  // The addresses that earlier sweep attempts on the run confirmed deleted, if an outcome exists.
  private def confirmedDeletions(context: SweeperContext): Option[DataFrame] = {
    val path = new Path(IcebergCleanupCommons.outcomePath(context.runPath))
    val fs = path.getFileSystem(spark.sparkContext.hadoopConfiguration)
    // A directory holding only hidden files, such as a _SUCCESS marker, counts as no outcome.
    if (!fs.exists(path) || !holdsReadableFile(fs, path)) {
      return None
    }
    // A present but unreadable outcome must not be treated as an empty one, which would
    // resubmit every candidate.
    try Some(
        IcebergCleanupCommons
          .readOutcomes(spark, context.runPath)
          .filter(col(DeletedColumn))
          .select(AddressColumn)
      )
    catch {
      case NonFatal(e) =>
        throw new FailedRunException(s"outcome $path is unreadable: ${e.getMessage}")
    }
  }

  // Hidden files (names starting with "_" or ".") do not make an outcome.
  private def holdsReadableFile(fs: FileSystem, path: Path): Boolean =
    // Non-hidden subdirectories are searched recursively; hidden directories are skipped without
    // being listed.
    fs.listStatus(path).exists { status =>
      val name = status.getPath.getName
      if (name.startsWith("_") || name.startsWith(".")) false
      else if (status.isDirectory) holdsReadableFile(fs, status.getPath)
      else true
    }

  /** Resolve the context of mark and sweep from the lakeFS installation. */
  private[gc] def buildSweeperContext(
      apiClient: ApiClient,
      repo: String,
      run: SweeperRun
  ): SweeperContext = {
    // The run path is built on the Hadoop namespace; the SDK namespace is kept separately with its
    // own trailing slash.
    val hadoopNamespace = IcebergCleanupCommons.withTrailingSlash(
      apiClient.getStorageNamespace(repo, StorageClientType.HadoopFS)
    )
    SweeperContext(
      apiClient.getBlockstoreType(apiClient.getRepository(repo).getStorageId),
      IcebergCleanupCommons.withTrailingSlash(
        apiClient.getStorageNamespace(repo, StorageClientType.SDKClient)
      ),
      hadoopNamespace,
      IcebergCleanupCommons.buildConfigMapper(spark),
      IcebergCleanupCommons.runPath(hadoopNamespace, RunKind.Sweep, run.runID)
    )
  }
}
