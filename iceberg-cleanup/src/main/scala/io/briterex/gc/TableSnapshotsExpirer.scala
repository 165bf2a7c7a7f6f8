package io.briterex.gc

import io.briterex.clients.{
  ApiClient,
  APIConfigurations,
  CatalogConfig,
  IcebergCatalogProvider,
  IcebergCatalogUtils,
  StorageClientType
}
import io.briterex.gc.IcebergCleanupCommons.{
  ExpirerConfig,
  summaryPath,
  withTrailingSlash,
  writeFile
}
import io.briterex.gc.TableSnapshotsExpirer.{Col, logger}
import org.apache.iceberg.{io => _, _}
import org.apache.iceberg.catalog.Namespace
import org.apache.iceberg.catalog.TableIdentifier
import org.apache.iceberg.exceptions.{
  CommitFailedException,
  CommitStateUnknownException,
  ServiceUnavailableException
}
import org.apache.spark.sql._
import org.apache.spark.storage.StorageLevel

import org.json4s._
import org.json4s.JsonDSL._
import org.json4s.native.JsonMethods.{compact, render}
import org.slf4j.LoggerFactory

import java.time.Instant
import java.time.format.DateTimeFormatter
import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

/** Per-table Iceberg snapshot expirer. For every table pointer on every branch,
 *  computes the snapshots the [[RetentionPolicy]] permits removing and writes them
 *  to a run report. When doStage is set, per metadata file the group's leader
 *  commits the removal through the catalog and the other pointers of that metadata
 *  file are re-linked to the trimmed result; the per-pointer outcomes ship in the
 *  report.
 */
class TableSnapshotsExpirer(spark: SparkSession) {
  import spark.implicits._

  private val SkippedPointersLogSample = 10

  def expire(conf: ExpirerConfig, apiConf: APIConfigurations, repo: String): Unit = {
    val run = ExpirerRun(
      runID = java.util.UUID.randomUUID.toString,
      startTime = Instant.now(),
      repo = repo,
      policy = conf.policy,
      doStage = conf.doStage
    )
    // Fixed once at run start so the compute phase and the leader's re-check in
    // commitRemoveSnapshots judge snapshot ages against the same clock.
    val now = run.startTime.toEpochMilli
    val discovered =
      // Persisted because it is read twice: once for the managed pointers and once for the skipped
      // ones.
      discoverTableLocations(apiConf, run.repo).persist(StorageLevel.MEMORY_AND_DISK)

    // Restrict work to pointers whose metadata location lies under the repo's storage
    // namespace; the others are logged and counted as skipped.
    val rawStorageNamespace = ApiClient
      .get(apiConf)
      .getStorageNamespace(run.repo, StorageClientType.SDKClient)
    val storageNamespace = withTrailingSlash(rawStorageNamespace)
    val isManagedRow: Row => Boolean =
      // A null metadata location counts as unmanaged, so its pointer lands in the skipped list.
      row => TableSnapshotsExpirer.isManagedLocation(row.getAs[String](Col.MetadataLocation), storageNamespace)
    val branchTableToLoc = discovered
      .filter(isManagedRow)
      .persist(StorageLevel.MEMORY_AND_DISK)
    val computed = computeExpiredSnapshots(conf.catalogConf, conf.policy, now, run.repo, branchTableToLoc)
      .persist(StorageLevel.MEMORY_AND_DISK)
    // Rows with an outcome are the unreadable tables. The remaining rows always carry a non-empty
    // id list, because computeExpiredSnapshots drops empty rows that have no outcome.
    val locToExpiredIDs = computed
      .where(computed(Col.Outcome).isNull)
      .select(Col.MetadataLocation, Col.SnapshotIDsToRemove)

    // Pointer counts ship in the run report summary.
    val pointersCount = branchTableToLoc.count()
    // Must run before the unpersist below, which would otherwise make it list every branch again.
    val skippedPointers = collectSkippedPointers(discovered, isManagedRow)
    discovered.unpersist()

    val filesToTrimCount = locToExpiredIDs.count()
    var outcomes: Option[DataFrame] = None
    if (conf.doStage) {
      // Trim and re-link per metadata location; pointers of tables that could not be
      // read carry their computed outcome.
      val unreadable = branchTableToLoc
        .join(computed.where(computed(Col.Outcome).isNotNull), Col.MetadataLocation)
        .select(Col.MetadataLocation, Col.Branch, Col.ObjectPath, Col.Outcome)
      // The union matches columns by position. trimAndRelink's columns (metadataLocation, branch,
      // objectPath, outcome) must stay in the same order as the `unreadable` select.
      outcomes = Some(
        trimAndRelink(conf, apiConf, run.repo, now, branchTableToLoc, locToExpiredIDs)
          .union(unreadable)
          .persist(StorageLevel.MEMORY_AND_DISK)
      )
    }

    val outcomeCounts =
      writeReport(
        run,
        apiConf,
        branchTableToLoc,
        locToExpiredIDs,
        outcomes,
        pointersCount,
        skippedPointers.length,
        filesToTrimCount
      )
    TableSnapshotsExpirer.logOutcomes(run, outcomeCounts)
  }

  /** Discover Iceberg table pointers on every branch, each with its metadata location
   *  and the pointer etag that re-links condition-write on.
   */
  def discoverTableLocations(apiConf: APIConfigurations, repo: String): DataFrame = {
    val branches = ApiClient.get(apiConf).listBranches(repo, false).map(_.getId)
    val branchDS = spark.createDataset(branches)

    // heuristic: increase this if the load per branch is not balanced
    val maxPartitions =
      // Capped at the branch count, so no partition is created without a branch.
      math.min(branches.size, TableSnapshotsExpirer.MaxPartitionsPerCore * spark.sparkContext.defaultParallelism)

    // With no branches maxPartitions is 0, and repartition rejects a non-positive count.
    val partitioned: Dataset[String] = if (branches.isEmpty) {
      branchDS
    } else {
      branchDS.repartition(maxPartitions)
    }

    partitioned
      .flatMap(branch => {
        // Fetched inside the task because the closure runs on executors.
        val apiClient = ApiClient.get(apiConf)
        TableSnapshotsExpirer
          .listAllObjects(apiClient, repo, branch, IcebergCatalogUtils.IcebergTablesPrefix)
          .filter(obj => TableSnapshotsExpirer.isTablePointer(obj.getPath))
          .map(obj => (branch, obj.getPath, obj.getPhysicalAddress, obj.getChecksum))
      })
      .toDF(Col.Branch, Col.ObjectPath, Col.MetadataLocation, Col.Etag)
  }

  /** For every distinct table (metadataLocation), determine which Iceberg snapshots the retention
   *  policy permits removing. One entry per metadata location; entries with nothing to remove
   *  and no outcome are dropped.
   */
  def computeExpiredSnapshots(
      catalogConf: CatalogConfig,
      policy: RetentionPolicy,
      now: Long,
      repo: String,
      branchTableToLoc: DataFrame
  ): DataFrame = {
    // one leader per distinct metadataLocation (if a table is referenced by more than one
    // pointer it is enough to look at one of them, since the metadata file is the same)
    branchTableToLoc
      .select(Col.Branch, Col.ObjectPath, Col.MetadataLocation)
      .dropDuplicates(Col.MetadataLocation)
      .as[(String, String, String)]
      .mapPartitions { leaders =>
        // One catalog per partition rather than one per table.
        val catalog = IcebergCatalogProvider.get(catalogConf)
        leaders.flatMap { case (branch, objectPath, metadataLocation) =>
          TableSnapshotsExpirer.computeTableExpirations(repo, branch, objectPath, metadataLocation, policy, now, catalog)
        }
      }
      .filter(row => row._2.nonEmpty || row._3 != null)
      .toDF(Col.MetadataLocation, Col.SnapshotIDsToRemove, Col.Outcome)
  }

  /** Log and return the pointers `discovered` holds outside the namespace - they are not
   *  expired, and the report ships their count.
   */
  private def collectSkippedPointers(
      discovered: DataFrame,
      isManagedRow: Row => Boolean
  ): Array[String] = {
    val skipped = discovered
      .filter(row => !isManagedRow(row))
      .select(Col.MetadataLocation)
      .collect()
      .map(_.getString(0))
    if (skipped.nonEmpty) {
      // Only up to SkippedPointersLogSample distinct locations are logged, but the returned count
      // covers every skipped pointer.
      logger.warn(
        s"${skipped.length} table pointers registered outside the managed Iceberg prefix are " +
          s"not expired: ${skipped.distinct.take(SkippedPointersLogSample).mkString(", ")}"
      )
    }
    skipped
  }

  /** Per metadata-location group: the leader (min branch/path) commits the snapshot
   *  removal through the catalog; the other members are re-linked to the trimmed
   *  metadata file the leader now points at. Returns one outcome per pointer.
   */
  def trimAndRelink(
      conf: ExpirerConfig,
      apiConf: APIConfigurations,
      repo: String,
      now: Long,
      branchTableToLoc: DataFrame,
      locToExpiredIDs: DataFrame
  ): DataFrame = {
    // one row per pointer, carrying its group's expired ids
    branchTableToLoc
      .join(locToExpiredIDs, Col.MetadataLocation)
      .select(
        Col.MetadataLocation,
        Col.Branch,
        Col.ObjectPath,
        Col.Etag,
        Col.SnapshotIDsToRemove
      )
      .as[RelinkRow]
      .groupByKey(_.metadataLocation)
      .flatMapGroups((metadataLocation, rows) =>
        TableSnapshotsExpirer.trimAndRelinkGroup(
          apiConf,
          conf.catalogConf,
          repo,
          now,
          conf.policy,
          metadataLocation,
          rows.toSeq
        // An iterator, so each outcome is serialized before the next: Spark maps a returned Seq
        // eagerly onto one reused row, leaving every outcome of the group equal to the last.
        ).iterator
      )
      .toDF(Col.MetadataLocation, Col.Branch, Col.ObjectPath, Col.Outcome)
  }

  /** Write the report under the run path. Report step failures are collected and the
   *  first one is rethrown at the end, after the summary is written. Returns the
   *  outcome counts for the summary log.
   */
  // scalastyle:off parameter.number
  private def writeReport(
      run: ExpirerRun,
      apiConf: APIConfigurations,
      branchTableToLoc: DataFrame,
      locToExpiredIDs: DataFrame,
      outcomes: Option[DataFrame],
      tablePointersCount: Long,
      skippedPointersCount: Long,
      metadataFilesToTrimCount: Long
  ): Map[String, Long] = {
    val storageNamespace = ApiClient
      .get(apiConf)
      .getStorageNamespace(run.repo, StorageClientType.HadoopFS)
    val reportDst = IcebergCleanupCommons.runPath(
      storageNamespace,
      IcebergCleanupCommons.RunKind.Expire,
      run.runID
    )
    logger.info(s"report path=$reportDst")

    // Attempt every step; failures are recorded in the summary.
    val stepFailures = ListBuffer[(String, Throwable)]()
    def step[T](name: String)(op: => T): Option[T] =
      try {
        Some(op)
      } catch {
        // Interrupts propagate so task cancellation is not swallowed as a step failure.
        case e: InterruptedException => throw e
        case e: Exception =>
          logger.error(s"report step '$name' failed for $reportDst", e)
          stepFailures += ((name, e))
          None
      }

    // Unlike locToExpiredIDs, this has one row per pointer, so a metadata file shared by three
    // pointers appears three times.
    val expirationsReport = branchTableToLoc
      .join(locToExpiredIDs, Col.MetadataLocation)
      .select(Col.Branch, Col.ObjectPath, Col.MetadataLocation, Col.SnapshotIDsToRemove)
    step("write-expirations")(expirationsReport.write.parquet(s"$reportDst/expirations"))

    val outcomesWritten =
      step("write-outcomes")(outcomes.foreach(_.write.parquet(s"$reportDst/outcomes")))
    // The counts come from the parquet the report just wrote.
    val outcomeCounts: Option[Map[String, Long]] =
      // Without doStage, outcomes is None, so the summary has no outcomes field and logOutcomes
      // receives an empty map and logs completion.
      if (outcomes.isEmpty || outcomesWritten.isEmpty) None
      else step("count-outcomes")(readOutcomeParquet(reportDst))
    val baseSummary = JObject(
      "report" -> TableSnapshotsExpirer.ReportType,
      "run_id" -> run.runID,
      "repo" -> run.repo,
      "status" -> (if (stepFailures.isEmpty) "ok" else "failed"),
      "do_stage" -> run.doStage,
      "max_snapshot_age_days" -> run.policy.maxSnapshotAgeDays,
      "min_snapshots_to_keep" -> run.policy.minSnapshotsToKeep,
      "start_time" -> DateTimeFormatter.ISO_INSTANT.format(run.startTime),
      "num_table_pointers" -> tablePointersCount,
      "num_skipped_pointers" -> skippedPointersCount,
      "num_metadata_files_to_trim" -> metadataFilesToTrimCount
    )
    val outcomesField = outcomeCounts.toList.map(counts =>
      "outcomes" -> JObject(counts.toList.map { case (o, n) => o -> (JLong(n): JValue) })
    )
    val errorsField =
      if (stepFailures.isEmpty) Nil
      else
        List(
          "errors" -> JArray(
            stepFailures.toList.map { case (n, e) => JString(s"$n: $e"): JValue }
          )
        )
    val summary =
      compact(render(JObject(baseSummary.obj ++ outcomesField ++ errorsField)))
    logger.info(s"report summary=$summary")
    step("write-summary") {
      writeFile(
        spark.sparkContext.hadoopConfiguration,
        new org.apache.hadoop.fs.Path(summaryPath(reportDst)),
        summary
      )
    }
    // Rethrown only after the summary write was attempted, so a failed run still leaves a summary
    // marked "failed" when that write succeeds.
    stepFailures.headOption.foreach { case (_, e) => throw e }
    outcomeCounts.getOrElse(Map.empty)
  }
  // scalastyle:on parameter.number

  /** Count the written outcomes per outcome value. */
  private def readOutcomeParquet(reportDst: String): Map[String, Long] =
    spark.read
      .parquet(s"$reportDst/outcomes")
      .groupBy(Col.Outcome)
      .count()
      .collect()
      .map(r => r.getString(0) -> r.getLong(1))
      .toMap
}

object TableSnapshotsExpirer {
  private val logger: IcebergCleanupLogger =
    new IcebergCleanupLogger(LoggerFactory.getLogger(getClass))

  /** The summary-log verdict for a run: throws when every outcome failed, warns when
   *  some failed.
   */
  private[gc] def logOutcomes(run: ExpirerRun, outcomeCounts: Map[String, Long]): Unit = {
    val prefix = "snapshots expiration"
    val failed = outcomeCounts.getOrElse(Outcome.Failed, 0L)
    val total = outcomeCounts.values.sum
    // A run fails outright only when every counted pointer failed. With 5 of 5 failed it throws;
    // with 2 of 5 it warns; an empty map has failed 0 and only logs.
    if (failed > 0 && failed == total) {
      throw new FailedRunException(s"$prefix failed for repo=${run.repo}: all $failed pointers failed")
    } else if (failed > 0) {
      logger.warn(s"$prefix partially completed for repo=${run.repo}: $failed of $total failed")
    } else {
      logger.info(s"$prefix completed for repo=${run.repo} policy=${run.policy} doStage=${run.doStage}")
    }
  }

  private object Col {
    val Branch = "branch"
    val ObjectPath = "objectPath"
    val MetadataLocation = "metadataLocation"
    val Etag = "etag"
    val SnapshotIDsToRemove = "snapshotIDsToRemove"
    val Outcome = "outcome"
  }

  /** Per-pointer outcome of the trim/re-link phase:
   *    - Committed          - the snapshot trim was committed through this pointer (group leader)
   *    - Relinked           - the pointer was re-linked to the trimmed metadata file
   *    - SkippedConflict    - the table or pointer changed since it was read (commit
   *                           conflict, etag 412 / commit 409, diverged leader), or
   *                           there was nothing left to commit
   *    - SkippedUnreadable  - the group's table could not be read
   *    - CommitStateUnknown - the leader's commit outcome is unknown
   *    - Failed             - the commit, the leader's stat or the re-link failed
   */
  private[gc] object Outcome {
    val Committed = "committed"
    val Relinked = "relinked"
    val SkippedConflict = "skipped-conflict"
    val SkippedUnreadable = "skipped-unreadable"
    val CommitStateUnknown = "commit-state-unknown"
    val Failed = "failed"
  }

  private val StagingDir = "_staging"
  private val TablesPathSegment = "/tables/"
  private val NamespacesPathSeparator = "/namespaces/"
  private val MillisPerDay = 24L * 60 * 60 * 1000
  private val MinSnapshotsToKeepProperty = "history.expire.min-snapshots-to-keep"
  private val MaxSnapshotAgeMsProperty = "history.expire.max-snapshot-age-ms"

  /** Per-table opt-out table property; a table without it reads enabled. */
  private val LakeFSGcEnabledProperty = "lakefs-gc.enabled"

  private val MaxRetries = 4
  private val InitialBackoffMs = 500L
  private val MaxBackoffMs = 8000L

  private val MaxPartitionsPerCore = 4

  // reporting
  private[gc] val ReportType = "iceberg-expire"

  /** Pages over `apiClient.listObjects` until `pagination.has_more` is false. */
  private def listAllObjects(
      apiClient: ApiClient,
      repo: String,
      ref: String,
      prefix: String
  ): Iterator[io.lakefs.clients.sdk.model.ObjectStats] =
    Iterator
      .iterate(Option(apiClient.listObjects(repo, ref, prefix, ""))) {
        case Some(page) if page.getPagination.getHasMore =>
          Some(apiClient.listObjects(repo, ref, prefix, page.getPagination.getNextOffset))
        case _ => None
      }
      .takeWhile(_.isDefined)
      .flatMap(_.get.getResults.asScala)

  /** For a single table, return `(metadataLocation, snapshotIdsToRemove, outcome)` where outcome
   *  is null when the computation succeeded and SkippedUnreadable otherwise (in which case the
   *  id list is empty). None when the table opted out of GC.
   */
  private def computeTableExpirations(
      repo: String,
      branch: String,
      objectPath: String,
      metadataLocation: String,
      policy: RetentionPolicy,
      now: Long,
      catalog: org.apache.iceberg.rest.RESTCatalog
  ): Option[(String, Seq[Long], String)] =
    try {
      val table = with503Retry(catalog.loadTable(tableIdentifier(repo, branch, objectPath)))
      if (!lakefsGcEnabled(table)) {
        logger.info(
          s"skipping $metadataLocation: lakefs-gc.enabled=false for $branch/$objectPath"
        )
        None
      } else {
        val ids = expiredSnapshotIDs(snapshotsOf(table, now), policy, now)
        Some((metadataLocation, ids.toSeq, null))
      }
    } catch {
      case e: InterruptedException =>
        throw e
      case e: Exception =>
        logger.warn(s"skipping $metadataLocation: failed for $branch/$objectPath", e)
        Some((metadataLocation, Seq.empty[Long], Outcome.SkippedUnreadable))
    }

  /** True when `path` names a table pointer of the repo's managed Iceberg tree:
   *  a pointer directly under a `tables` directory whose parent is not the
   *  `_staging` directory.
   */
  private[gc] def isTablePointer(path: String): Boolean =
    // Example: after stripping the prefix and suffix, "a/<TablesDir>/t" splits into three
    // segments. The second-to-last must be TablesDir and the third-to-last must not be `_staging`.
    path.endsWith(IcebergCatalogUtils.PointerPathSuffix) && {
      val segments = path
        .stripPrefix(IcebergCatalogUtils.IcebergTablesPrefix)
        .stripSuffix(IcebergCatalogUtils.PointerPathSuffix)
        .split('/')
      segments.length >= 3 &&
      segments(segments.length - 2) == IcebergCatalogUtils.TablesDir &&
      segments(segments.length - 3) != StagingDir
    }

  /** True when the physical metadata file location lies under the repo's storage
   *  namespace. Only these locations are expired.
   */
  private[gc] def isManagedLocation(location: String, storageNamespace: String): Boolean =
    location != null &&
      IcebergCleanupCommons.relativize(location, storageNamespace).isDefined

  /** Build the catalog `TableIdentifier` for a `(repo, branch, objectPath)` triple.
   *
   *  `objectPath` looks like
   *  `<IcebergTablesPrefix><ns1>/namespaces/<ns2>/.../tables/<tableName><PointerPathSuffix>`.
   *  The rightmost `/tables/` separates the namespace chain from the table name.
   */
  private[gc] def tableIdentifier(
      repo: String,
      branch: String,
      objectPath: String
  ): TableIdentifier = {
    val body = objectPath
      .stripPrefix(IcebergCatalogUtils.IcebergTablesPrefix)
      .stripSuffix(IcebergCatalogUtils.PointerPathSuffix)
    // The last occurrence is used, so a namespace level containing that segment stays in the
    // namespace part.
    val tablesAt = body.lastIndexOf(TablesPathSegment)
    val nsLevels = body.substring(0, tablesAt).split(NamespacesPathSeparator)
    val table = body.substring(tablesAt + TablesPathSegment.length)
    // Example: body "a/namespaces/b/tables/t" yields namespace (repo, branch, a, b) and table "t".
    TableIdentifier.of(Namespace.of(Array(repo, branch) ++ nsLevels: _*), table)
  }

  /** Reads the per-table opt-out property; tables without it read enabled. */
  private def lakefsGcEnabled(table: Table): Boolean = {
    val declared: String = table.properties.get(LakeFSGcEnabledProperty)
    // parseBoolean treats any value other than a case-insensitive "true" as false, so "yes" or "1"
    // opts the table out.
    declared == null || java.lang.Boolean.parseBoolean(declared)
  }

  /** A numeric table property declared with an invalid value fails loudly instead of
   *  being ignored.
   */
  private def declared[T](
      props: scala.collection.Map[String, String],
      key: String,
      parse: String => T
  ): Option[T] =
    props.get(key).map { value =>
      try {
        parse(value)
      } catch {
        // Only parse errors are wrapped. In computeTableExpirations this surfaces as
        // skipped-unreadable; during the leader's commit it surfaces as failed.
        case _: NumberFormatException =>
          throw new IllegalArgumentException(s"invalid table property $key='$value'")
      }
    }

  /** Snapshot tuples (id, timestampMs, isProtected) for the expiry decision. Protected
   *  are the current snapshot, the snapshots named by refs, and the snapshots retained
   *  through the `min-snapshots-to-keep` / `max-snapshot-age-ms` retention settings
   *  (ref fields, falling back to the table properties).
   */
  private[gc] def snapshotsOf(table: Table, now: Long): Seq[(Long, Long, Boolean)] = {
    val protectedIDs =
      // currentSnapshot is null for a table without snapshots, hence the Option.
      Option(table.currentSnapshot).map(_.snapshotId).toSet ++
        table.refs.values.asScala.map(_.snapshotId) ++
        retainedSnapshotIDs(table, now)
    table.snapshots.asScala.toSeq.map(snapshot =>
      (snapshot.snapshotId, snapshot.timestampMillis, protectedIDs.contains(snapshot.snapshotId))
    )
  }

  /** IDs retained by the table's retention settings: per branch ref, the ancestors
   *  its settings keep; plus, when the table declares a default max age, every
   *  snapshot younger than that age.
   */
  private def retainedSnapshotIDs(table: Table, now: Long): Set[Long] = {
    val props = table.properties.asScala
    val defaultMinKeep = declared(props, MinSnapshotsToKeepProperty, _.toInt)
    val defaultMaxAgeMs = declared(props, MaxSnapshotAgeMsProperty, _.toLong)
    val byRef = table.refs.values.asScala
      .filter(_.isBranch)
      .flatMap(ref => refRetainedSnapshotIDs(table, now, defaultMinKeep, defaultMaxAgeMs, ref))
    // the table-wide default age applies to all snapshots
    val byAge = defaultMaxAgeMs
      .map(age => table.snapshots.asScala.filter(_.timestampMillis >= now - age))
      .getOrElse(Iterable.empty)
      .map(_.snapshotId)
    (byRef ++ byAge).toSet
  }

  /** Ancestors of a branch ref kept by its `min-snapshots-to-keep` count and
   *  `max-snapshot-age-ms` age (ref settings, falling back to the table defaults).
   */
  private def refRetainedSnapshotIDs(
      table: Table,
      now: Long,
      defaultMinKeep: Option[Int],
      defaultMaxAgeMs: Option[Long],
      ref: SnapshotRef
  ): Seq[Long] = {
    // A ref's own setting wins over the table default; the boxed ref fields are null when unset.
    val minKeep = Option(ref.minSnapshotsToKeep).map(_.intValue).orElse(defaultMinKeep)
    val maxAgeMs = Option(ref.maxSnapshotAgeMs).map(_.longValue).orElse(defaultMaxAgeMs)
    if (minKeep.isEmpty && maxAgeMs.isEmpty) {
      // nothing declared: only the branch head, protected as a ref, is kept
      Seq.empty
    } else {
      val ancestors = branchAncestors(table, ref.snapshotId)
      // The head counts toward minKeep. A value of 3 keeps the head and its two nearest ancestors.
      val byCount = ancestors.take(minKeep.getOrElse(0))
      val byAge = maxAgeMs.map(age => ancestors.filter(_.timestampMillis >= now - age)).getOrElse(Seq.empty)
      (byCount ++ byAge).map(_.snapshotId)
    }
  }

  /** Snapshots from a branch head walking `parentId`, newest first; the walk stops
   *  at a parent id missing from the metadata. Iterative and cycle-guarded, so a
   *  self-referencing `parentId` cannot hang the task.
   */
  private def branchAncestors(table: Table, headID: Long): Seq[Snapshot] = {
    val visited = scala.collection.mutable.Set[Long]()
    Iterator
      .iterate(Option(table.snapshot(headID))) {
        case Some(snapshot) =>
          // A parentId missing from the metadata ends the walk, the same as a root snapshot.
          Option(snapshot.parentId).flatMap(id => Option(table.snapshot(id)))
        case None => None
      }
      .takeWhile(_.isDefined)
      .map(_.get)
      .takeWhile(snapshot => visited.add(snapshot.snapshotId))
      .toSeq
  }

  /** Which snapshot IDs can be expired under the policy:
   *
   *    - Never expire a protected snapshot.
   *    - Expire only snapshots older than `maxSnapshotAgeDays`.
   *    - Keep at least `minSnapshotsToKeep` snapshots in total.
   *    - Among the candidates, expire the oldest first.
   */
  def expiredSnapshotIDs(
      snapshots: Seq[(Long, Long, Boolean)],
      policy: RetentionPolicy,
      now: Long
  ): Set[Long] = {
    // each snapshot is represented by (id, timestampMs, isProtected)
    val cutoffMs = now - policy.maxSnapshotAgeDays * MillisPerDay
    // Example: 10 snapshots with minSnapshotsToKeep 3 give at most 7 removals, taken oldest first
    // among the unprotected ones older than the cutoff. A minimum above the count gives 0.
    val maxRemovable = math.max(0, snapshots.size - policy.minSnapshotsToKeep)
    snapshots
      .filter { case (_, timestampMs, isProtected) => !isProtected && timestampMs < cutoffMs }
      .sortBy(_._2)
      .take(maxRemovable)
      .map(_._1)
      .toSet
  }

  /** Trim/re-link phase for one metadata-location group.
   *
   *  1. The leader (min branch/path) commits the removal of its expired snapshots
   *     (`commitRemoveSnapshots`). No commit, a conflict, an unknown commit state
   *     or a failure gives every member the same outcome.
   *  2. The leader pointer is re-read. When the commit replaced exactly the group's
   *     metadata file and the leader now points at the committed file, every other
   *     member is re-linked to the leader's physical object; otherwise the leader
   *     diverged and the members are skipped.
   */
  // scalastyle:off parameter.number
  private def trimAndRelinkGroup(
      apiConf: APIConfigurations,
      catalogConf: CatalogConfig,
      repo: String,
      now: Long,
      policy: RetentionPolicy,
      metadataLocation: String,
      groupMembers: Seq[RelinkRow]
  ): Seq[(String, String, String, String)] = {
    // scalastyle:on parameter.number

    // every member of the group reports the same outcome on a group-wide failure
    def allMembers(outcome: String): Seq[(String, String, String, String)] =
      groupMembers.map(m => (metadataLocation, m.branch, m.objectPath, outcome))

    val catalog = IcebergCatalogProvider.get(catalogConf)
    val apiClient = ApiClient.get(apiConf)

    // leader == min (branch, path) - lexicographic tuple order, deterministic
    val leader = groupMembers.minBy(m => (m.branch, m.objectPath))
    def isLeader(m: RelinkRow): Boolean = m.branch == leader.branch && m.objectPath == leader.objectPath

    val trimResult =
      try {
        val tableId = tableIdentifier(repo, leader.branch, leader.objectPath)
        val idsToRemove = leader.snapshotIDsToRemove
        val committed = commitRemoveSnapshots(catalog, tableId, metadataLocation, idsToRemove, now, policy)
        // Any None from commitRemoveSnapshots maps to skipped-conflict, including opted-out
        // tables.
        if (committed.isEmpty) {
          // disabled flag, metadata moved since the compute, or nothing left to remove
          return allMembers(Outcome.SkippedConflict)
        }
        committed.get
      } catch {
        case e: CommitFailedException =>
          // the commit raced with another writer; skip the whole group
          logger.warn(s"skipping group $metadataLocation: leader commit conflict", e)
          return allMembers(Outcome.SkippedConflict)
        case e: CommitStateUnknownException =>
          // the commit may or may not have been applied
          logger.warn(s"group $metadataLocation: leader commit state unknown", e)
          return allMembers(Outcome.CommitStateUnknown)
        case e: InterruptedException =>
          throw e
        // Load or parse errors raised before the commit land here as failed; failures inside the
        // commit arrive wrapped as CommitStateUnknownException.
        case e: Exception =>
          logger.warn(s"failing group $metadataLocation: leader commit failed", e)
          return allMembers(Outcome.Failed)
      }

    val trimmed =
      try {
        // Re-read after the commit to learn the physical object the leader pointer now references;
        // the members are linked to that object.
        apiClient.statObject(repo, leader.branch, leader.objectPath)
      } catch {
        case NonFatal(e) =>
          logger.warn(s"failing group $metadataLocation: stat of trimmed leader failed", e)
          return allMembers(Outcome.Failed)
      }

    // re-link only when the commit replaced the group's metadata file and the leader
    // pointer now points at the committed file
    val leaderApplied =
      // The replaced file must be exactly the group's metadata file, so a commit layered on
      // another writer's intervening change does not count. Only file names after the last '/' are
      // compared, so different location prefixes for the same file still match.
      trimResult.appliedFileLocation.map(fileName).contains(fileName(metadataLocation)) &&
        fileName(trimmed.getPhysicalAddress) == fileName(trimResult.committedLocation)
    if (leaderApplied) {
      groupMembers.map { member =>
        val outcome =
          if (isLeader(member)) Outcome.Committed
          else relinkPointer(apiClient, repo, member, trimmed)
        (metadataLocation, member.branch, member.objectPath, outcome)
      }
    } else {
      logger.warn(
        s"leader '${leader.branch}/${leader.objectPath}' diverged from group $metadataLocation - committing the leader only and skipping re-links"
      )
      groupMembers.map { m =>
        // The leader keeps committed because its trim did land; only the re-links are withheld.
        val outcome = if (isLeader(m)) Outcome.Committed else Outcome.SkippedConflict
        (metadataLocation, m.branch, m.objectPath, outcome)
      }
    }
  }

  private case class CommitLocations(
      committedLocation: String,
      appliedFileLocation: Option[String]
  )

  /** Reload the table and, when it is still enabled, still at the pointer's metadata
   *  file, and the planned ids are still expirable under the policy, commit their
   *  removal. Returns the committed metadata file and the file the commit replaced,
   *  or None when nothing was committed. A commit failure other than a conflict or
   *  an unknown state is reported as an unknown commit state.
   */
  private def commitRemoveSnapshots(
      catalog: org.apache.iceberg.rest.RESTCatalog,
      id: TableIdentifier,
      metadataLocation: String,
      plannedSnapshotIDs: Seq[Long],
      now: Long,
      policy: RetentionPolicy
  ): Option[CommitLocations] = {
    // The table is reloaded instead of trusting the compute phase, because it may have moved,
    // opted out or gained refs since.
    val table = with503Retry(catalog.loadTable(id))
    if (!lakefsGcEnabled(table)) {
      return None
    }
    val ops = table.asInstanceOf[HasTableOperations].operations()
    val base = ops.current()
    // File names are compared rather than full locations, matching the check in
    // trimAndRelinkGroup.
    if (fileName(base.metadataFileLocation) != fileName(metadataLocation)) {
      // the table moved on since the expirations were computed
      return None
    }
    // Intersecting with a fresh evaluation drops planned ids that have since become protected, for
    // example by a new ref, or that are now needed to meet minSnapshotsToKeep.
    val stillExpirable = expiredSnapshotIDs(snapshotsOf(table, now), policy, now)
    val toRemove = plannedSnapshotIDs.filter(stillExpirable.contains)
    if (toRemove.isEmpty) {
      return None
    }
    val updated = TableMetadata
      .buildFrom(base)
      .removeSnapshots(toRemove.map(snapshotID => java.lang.Long.valueOf(snapshotID)).asJava)
      .build()
    try {
      ops.commit(base, updated)
    } catch {
      case e @ (_: CommitFailedException | _: CommitStateUnknownException) => throw e
      case e: InterruptedException => throw e
      // Any other error during the commit may have happened after the write, so it is reported as
      // an unknown state rather than as a failure.
      case e: Exception => throw new CommitStateUnknownException(e)
    }
    val committed = ops.current()
    // the metadata file the commit replaced
    val appliedFileLocation = committed.previousFiles.asScala.lastOption.map(_.file)
    Some(CommitLocations(committed.metadataFileLocation, appliedFileLocation))
  }

  /**
   * Without a '/', lastIndexOf gives -1 and the whole string is returned.
   */
  private def fileName(location: String) = location.substring(location.lastIndexOf('/') + 1)

  /** Condition-write the leader's physical object to one member pointer. A 412 (etag
   *  mismatch) or 409 (commit conflict) -> skipped-conflict; other non-fatal
   *  failures -> failed.
   */
  private def relinkPointer(
      apiClient: ApiClient,
      repo: String,
      pointer: RelinkRow,
      physicalObj: io.lakefs.clients.sdk.model.ObjectStats
  ): String =
    try {
      // Conditioned on the etag seen at discovery, so a pointer changed since then is rejected
      // with 412 instead of being overwritten.
      apiClient.linkPhysicalAddress(
        repo,
        pointer.branch,
        pointer.objectPath,
        physicalObj.getPhysicalAddress,
        physicalObj.getChecksum,
        physicalObj.getSizeBytes,
        pointer.etag
      )
      Outcome.Relinked
    } catch {
      case e: io.lakefs.clients.sdk.ApiException if e.getCode == 412 =>
        logger.info(s"skipping relink ${pointer.branch}/${pointer.objectPath}: etag conflict")
        Outcome.SkippedConflict
      case e: io.lakefs.clients.sdk.ApiException if e.getCode == 409 =>
        logger.info(s"skipping relink ${pointer.branch}/${pointer.objectPath}: commit conflict")
        Outcome.SkippedConflict
      case NonFatal(e) =>
        logger.warn(s"failed relink ${pointer.branch}/${pointer.objectPath}", e)
        Outcome.Failed
    }

  // Retries an operation on 503 (ServiceUnavailableException) with exponential
  // backoff; after MaxRetries retries the exception propagates.
  private def with503Retry[T](op: => T): T = {
    @annotation.tailrec
    def attempt(n: Int, backoffMs: Long): T = {
      // The result is lifted out of the try so the recursive call sits in tail position; @tailrec
      // cannot compile a call inside a try.
      val result: Either[ServiceUnavailableException, T] =
        try {
          Right(op)
        } catch {
          // With MaxRetries 4, there are at most 5 attempts, sleeping 500, 1000, 2000 and 4000 ms
          // (7.5 s in total). The fifth 503 propagates, as do all other exceptions.
          case e: ServiceUnavailableException if n < MaxRetries => Left(e)
        }
      result match {
        case Right(value) => value
        case Left(e) =>
          logger.warn(s"error 503, retry ${n + 1}/$MaxRetries in ${backoffMs}ms", e)
          Thread.sleep(backoffMs)
          attempt(n + 1, math.min(backoffMs * 2, MaxBackoffMs))
      }
    }
    attempt(0, InitialBackoffMs)
  }
}
