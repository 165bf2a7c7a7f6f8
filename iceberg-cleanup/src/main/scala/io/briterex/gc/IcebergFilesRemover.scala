package io.briterex.gc

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.SaveMode
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions._
import org.apache.spark.util.LongAccumulator
import io.briterex.clients.BulkRemover
import io.briterex.clients.BulkRemoverFactory
import io.briterex.clients.ConfigMapper
import io.briterex.clients.StorageClients
import io.briterex.clients.StorageUtils
import java.io.FileNotFoundException
import java.util
import java.util.UUID
import java.util.concurrent._
import org.apache.hadoop.fs.FileStatus
import scala.util.control.NonFatal
import io.briterex.clients.IcebergCatalogUtils

/** Lists managed files and performs deletions.
 */
class IcebergFilesRemover(
    spark: SparkSession,
    logger: IcebergCleanupLogger = new IcebergCleanupLogger,
) {

  /** Inventories the files under every sweepable root except the protected ones and returns the
   *  deletion candidates.
   *
   *  @return every managed file under a sweepable root, last modified before the cutoff, whose
   *          address the keep set does not contain
   */
  def listUnreferencedFiles(
      context: IcebergCleanupCommons.SweeperContext,
      cutoff: Long,
      listParallelism: Int,
      protectedRoots: Set[String] = Set.empty,
      keepSet: DataFrame,
  ): DataFrame = {
    import IcebergCleanupCommons._
    val (listing, skippedFiles) = listManagedFiles(context, listParallelism, protectedRoots)

    // Files older than the cutoff that the keep set does not retain, materialized under the run path.
    val candidates = listing
      .filter(col(LastModifiedColumn) < cutoff)
      .join(keepSet.select(AddressColumn), Seq(AddressColumn), "left_anti")
    // Writing and reading back pins the candidate set. Otherwise every later action would run the
    // listing against storage again and could see different files. The default save mode fails if
    // the candidates path already exists.
    candidates.write.parquet(candidatesPath(context.runPath))
    val materialized = spark.read.parquet(candidatesPath(context.runPath))
    // The accumulator is filled only by the write action above, so it must be read after that
    // write.
    if (skippedFiles.sum > 0) {
      logger.warn(s"${skippedFiles.sum} unsweepable files under the listed roots, not swept")
    }
    val total = requireSweepableCandidates(materialized)
    logger.info(s"listed $total deletion candidates under ${candidatesPath(context.runPath)}")
    materialized
  }

  /** Enumerates the sweepable roots, minus the protected ones, and inventories their files in
   *  parallel; the returned accumulator counts listed files that are not sweepable.
   */
  private[gc] def listManagedFiles(
      context: IcebergCleanupCommons.SweeperContext,
      parallelism: Int,
      protectedRoots: Set[String] = Set.empty,
  ): (DataFrame, LongAccumulator) = {
    import IcebergCleanupCommons._
    import IcebergFilesRemover._
    import spark.implicits._
    val configMapper = context.configMapper
    val hadoopNamespace = context.hadoopNamespace
    val scannedRoots = scanManagedRoots(configMapper.configuration, hadoopNamespace)
    // A root is excluded only on an exact string match with a protected root.
    val (excluded, listedRoots) = scannedRoots.listed.partition(protectedRoots.contains)
    if (excluded.nonEmpty) {
      logger.warn(s"${excluded.size} skipped directories: ${excluded.mkString(", ")}")
    }
    logger.info(s"listing ${listedRoots.size} table and view directories")
    if (scannedRoots.skippedCount > 0) {
      logger.warn(
        s"${scannedRoots.skippedCount} unexpected entries under the managed trees, not swept, such as: ${scannedRoots.skipped.mkString(", ")}",
      )
    }
    val skippedFiles = spark.sparkContext.longAccumulator("iceberg-sweep skipped listed files")
    val listing = spark
      .createDataset(listedRoots)
      .repartition(parallelism)
      .mapPartitions { roots =>
        roots.flatMap(root => listRootFiles(configMapper, hadoopNamespace, root, skippedFiles))
      }
      .toDF(AddressColumn, LastModifiedColumn)
    (listing, skippedFiles)
  }

  /** Fails the run if any candidate lies outside the sweepable managed tree; returns the number of
   *  candidates.
   */
  private def requireSweepableCandidates(candidates: DataFrame): Long = {
    import IcebergCleanupCommons._
    // Without otherwise, when(...) yields null where the address is sweepable, and count skips
    // nulls. A null address fails isSweepableAddress and counts as malformed.
    val sweepable = udf((address: String) => IcebergFilesRemover.isSweepableAddress(address))
    val counts = candidates
      .agg(
        count("*"),
        count(when(!sweepable(col(AddressColumn)), true)),
      )
      .head
    val total = counts.getLong(0)
    val malformed = counts.getLong(1)
    if (malformed > 0) {
      throw new FailedRunException(s"$malformed deletion candidates outside the managed prefix")
    }
    total
  }

  /** Bulk-deletes the candidates and records every per-address outcome under the run's
   *  attempt-outcomes directory. Re-checks the candidates before anything is deleted and checks the
   *  confirmed count against the attempted count: reporting stores must report at least one removal
   *  per batch and confirm every address, other stores must confirm at least one deletion.
   */
  def deleteFiles(
      context: IcebergCleanupCommons.SweeperContext,
      conf: IcebergCleanupCommons.SweeperConfig,
      candidates: DataFrame,
  ): DataFrame = {
    import IcebergCleanupCommons._
    import IcebergFilesRemover._
    import spark.implicits._
    import scala.jdk.CollectionConverters._
    require(conf.doSweep, "deleteFiles called with sweeping disabled")
    // Re-check the candidates before anything is deleted.
    requireSweepableCandidates(candidates)
    // Every attempt gets its own outcomes directory.
    val attemptPath = attemptOutcomePath(context.runPath, UUID.randomUUID().toString)
    val remover = newBulkRemover(context, conf.region)
    val executor = new ThreadPoolExecutor(
      conf.sweepParallelism,
      conf.sweepParallelism,
      0L,
      TimeUnit.MILLISECONDS,
      new LinkedBlockingQueue[Runnable],
    )
    val inFlightBatches = new util.ArrayDeque[Future[Seq[DeleteOutcome]]]()
    val outcomes = scala.collection.mutable.ArrayBuffer.empty[DeleteOutcome]

    def flushOutcomes(): Unit = {
      outcomes.toSeq
        .toDF(AddressColumn, DeletedColumn)
        .coalesce(1)
        .write
        .mode(SaveMode.Append)
        .parquet(attemptPath)
      outcomes.clear()
    }
    def collectOne(): Unit = {
      // get() rethrows a failed batch wrapped in ExecutionException. That aborts the loop and
      // enters the failure path below.
      outcomes ++= inFlightBatches.poll().get()
      // Flushing every OutcomeFlushRows rows limits driver memory. Each flush appends one parquet
      // file.
      if (outcomes.size >= OutcomeFlushRows) flushOutcomes()
    }
    def collectCompleted(): Unit =
      // This runs after the pool has terminated. Failures are logged, not rethrown, so the
      // original error is what propagates.
      inFlightBatches.asScala
        .filter(_.isDone())
        .foreach { batch =>
          try {
            outcomes ++= batch.get()
          } catch {
            case NonFatal(failed) => logger.warn("uncollected batch outcome", failed)
          }
        }
    def awaitPoolTermination(): Unit = {
      if (!executor.awaitTermination(PoolTerminationMinutes, TimeUnit.MINUTES)) {
        throw new IllegalStateException("the deletion pool did not terminate")
      }
    }

    try {
      // toLocalIterator brings candidates to the driver one partition at a time instead of
      // collecting them all.
      candidates
        .select(AddressColumn)
        .map(_.getString(0))
        .toLocalIterator
        .asScala
        .grouped(remover.getMaxBulkSize())
        .foreach { chunk =>
          // Once sweepParallelism batches are in flight, this blocks on the oldest one. That
          // limits driver memory and keeps the unbounded pool queue short.
          if (inFlightBatches.size >= conf.sweepParallelism) collectOne()
          inFlightBatches.offer(
            executor.submit(new Callable[Seq[DeleteOutcome]] {
              override def call(): Seq[DeleteOutcome] = {
                val removed = remover.deleteObjects(chunk, context.storageNamespace)
                if (removed.isEmpty && RemovalReportingStorages.contains(context.storageType)) {
                  // A store that reports removed keys must report at least one per batch.
                  throw new FailedRunException(s"no removals reported, batch size ${chunk.size}")
                }
                setDeleteChunkOutcome(chunk, removed, context.storageNamespace)
              }
            }),
          )
        }
      while (!inFlightBatches.isEmpty()) collectOne()
      flushOutcomes()
      executor.shutdown()
      awaitPoolTermination()
    } catch {
      case e: Throwable =>
        // Drop the queued batches so nothing more is deleted after a failure, wait for the running
        // ones and record what completed. An interrupt is restored on the thread before rethrowing.
        executor.getQueue().clear()
        executor.shutdown()
        try {
          awaitPoolTermination()
        } catch {
          case awaitErr: Throwable => e.addSuppressed(awaitErr)
        }
        try {
          collectCompleted()
          flushOutcomes()
        } catch {
          case flushErr: Throwable => e.addSuppressed(flushErr)
        }
        // Catching Throwable clears the thread's interrupt status, so it is set again if the
        // failure or any suppressed error was an interrupt.
        if ((e +: e.getSuppressed()).exists(_.isInstanceOf[InterruptedException])) {
          Thread.currentThread().interrupt()
        }
        throw e
    }
    // This reads the outcomes of every attempt under the run path. Grouping by address with
    // max(deleted) treats an address as deleted if any attempt confirmed it. For example, attempt
    // A has x=false and y=true and attempt B has x=true: the result is attempted=2, deleted=2.
    val outcome = readOutcomes(spark, context.runPath)
    val outcomeCounts = outcome
      .groupBy(col(AddressColumn))
      .agg(max(col(DeletedColumn)) as DeletedColumn)
      .agg(count("*"), count(when(col(DeletedColumn), true)))
      .head
    val attempted = outcomeCounts.getLong(0)
    val deletedCount = outcomeCounts.getLong(1)
    logger.info(s"deleted $deletedCount of $attempted candidates")
    // Reporting stores must confirm every address. For other stores, only an attempt with no
    // confirmed deletion fails.
    if (RemovalReportingStorages.contains(context.storageType)) {
      if (deletedCount < attempted) {
        throw new FailedRunException(s"deleted only $deletedCount of $attempted candidates")
      }
    } else if (attempted > 0 && deletedCount == 0) {
      throw new FailedRunException(s"no deletions confirmed for $attempted candidates")
    }
    outcome
  }

  private[gc] def newBulkRemover(context: IcebergCleanupCommons.SweeperContext, region: String): BulkRemover =
    BulkRemoverFactory(
      StorageClients(context.storageType, context.configMapper, context.storageNamespace, region),
      context.storageNamespace,
    )
}

object IcebergFilesRemover {
  private[gc] val OutcomeFlushRows = 100_000
  private[gc] val SkippedSampleSize = 100
  // The deletion result of one address.
  private[gc] case class DeleteOutcome(address: String, deleted: Boolean)

  /** Whether an address lies inside the sweepable tree: under the managed prefix, made of plain
   *  names only, and with a swept root kind at its expected position.
   */
  private[gc] def isSweepableAddress(address: String): Boolean =
    address != null && IcebergCleanupCommons.stripManagedTreePrefix(address).exists { relative =>
      // The -1 limit keeps trailing empty strings. "a/b/" yields a, b and an empty segment that
      // must pass isPlainName, instead of being trimmed silently.
      val segments = relative.split("/", -1)
      segments.forall(IcebergCleanupCommons.isPlainName) &&
      IcebergCleanupCommons.sweptRootKindAt(segments).isDefined
    }

  /** Storages whose removers report every removed key.
   */
  private[gc] val RemovalReportingStorages = Set[String](StorageUtils.StorageTypeS3, StorageUtils.StorageTypeAzure)
  private[gc] val PoolTerminationMinutes = 60L

  /** Marks each chunk address deleted when the remover reported it under the address itself, its
   *  namespace path key or its namespace URL key.
   */
  private[gc] def setDeleteChunkOutcome(
      chunk: Seq[String],
      removed: Seq[String],
      storageNamespace: String,
  ): Seq[DeleteOutcome] = {
    val removedSet = removed.toSet
    // zip depends on both key lists matching chunk in length and order. A shorter list would drop
    // addresses from the outcomes.
    val namespacePathKeys = StorageUtils.concatKeysToStorageNamespace(chunk, storageNamespace, false)
    val namespaceUrlKeys = StorageUtils.concatKeysToStorageNamespace(chunk, storageNamespace, true)
    // A remover may report a removed key as the raw address, the namespace path form or the
    // namespace URL form. Any one of them counts.
    chunk.zip(namespacePathKeys).zip(namespaceUrlKeys).map { case ((addr, nsPathKey), nsUrlKey) =>
      DeleteOutcome(addr, removedSet.contains(addr) || removedSet.contains(nsPathKey) || removedSet.contains(nsUrlKey))
    }
  }

  private[gc] case class ManagedRootsScan(listed: Seq[String], skipped: Seq[String], skippedCount: Long)

  /** Walks the namespace trees under the engine and managed-metadata prefixes and collects every
   *  table and view directory; any other entry is counted, and sampled, as skipped.
   */
  private[gc] def scanManagedRoots(conf: Configuration, hadoopNamespace: String): ManagedRootsScan = {
    import IcebergCleanupCommons.isPlainName
    val listed = Seq.newBuilder[String]
    val skipped = Seq.newBuilder[String]
    var skippedCount = 0L
    // Every skip is counted; only the first SkippedSampleSize are kept as a sample.
    def skip(entry: String): Unit = {
      if (skippedCount < SkippedSampleSize) skipped += entry
      skippedCount += 1
    }

    val fs = new Path(hadoopNamespace).getFileSystem(conf)
    def listChildren(relative: String): Seq[FileStatus] =
      try fs.listStatus(new Path(hadoopNamespace + relative)).toSeq
      catch { case _: FileNotFoundException => Seq.empty }

    def walkTables(tablesDir: String): Unit =
      listChildren(tablesDir).foreach { status =>
        val name = status.getPath.getName
        val child = s"$tablesDir/$name"
        // Only plain-named directories become roots. Files and other names directly under a tables
        // or views directory are skipped.
        if (status.isDirectory && isPlainName(name)) listed += child else skip(child)
      }
    def walkNamespace(namespace: String): Unit =
      listChildren(namespace).foreach { status =>
        val name = status.getPath.getName
        val child = s"$namespace/$name"
        name match {
          case IcebergCatalogUtils.TablesDir | IcebergCatalogUtils.ViewsDir if status.isDirectory && isPlainName(name) =>
            walkTables(child)
          // walkNamespace and walkNamespaces recurse into each other, one level per nested
          // namespace.
          case IcebergCatalogUtils.NamespacesDir if status.isDirectory && isPlainName(name) => walkNamespaces(child)
          case _                                                                            => skip(child)
        }
      }
    def walkNamespaces(namespacesRoot: String): Unit =
      listChildren(namespacesRoot).foreach { status =>
        val name = status.getPath.getName
        val child = s"$namespacesRoot/$name"
        if (status.isDirectory && isPlainName(name)) walkNamespace(child) else skip(child)
      }

    // Stripping the slash avoids a doubled slash when children are built as root + "/" + name.
    Seq(IcebergCatalogUtils.EngineTreePrefix, IcebergCatalogUtils.ManagedMetadataPrefix)
      .map(_.stripSuffix("/"))
      .foreach(walkNamespaces)

    ManagedRootsScan(listed.result(), skipped.result(), skippedCount)
  }

  private[gc] def listRootFiles(
      configMapper: ConfigMapper,
      hadoopNamespace: String,
      root: String,
      skipped: LongAccumulator,
  ): Iterator[(String, Long)] = {
    val rootPath = new Path(hadoopNamespace + root)
    // Resolve the filesystem from the namespace path, not the default scheme.
    val fs = rootPath.getFileSystem(configMapper.configuration)
    // The trailing slash keeps a sibling such as ".../t2" from matching root ".../t". A file at
    // prefix + "data/a.parquet" becomes root + "/data/a.parquet".
    val prefix = s"${fs.makeQualified(rootPath).toString}/"
    // Only a FileNotFoundException from listFiles itself is caught. Errors raised later by the
    // lazy iterator reach the Spark task.
    try {
      val files = fs.listFiles(rootPath, true)
      val statuses = new Iterator[FileStatus] {
        override def hasNext: Boolean = files.hasNext
        override def next(): FileStatus = files.next()
      }
      statuses.flatMap { status =>
        val path = status.getPath.toString
        val relative = path.stripPrefix(prefix)
        // This fails the task when a listed path is qualified differently from the root.
        require(relative != path, s"listed path $path is not under $prefix")
        if (relative.split("/", -1).forall(IcebergCleanupCommons.isPlainName)) {
          Some((s"$root/$relative", status.getModificationTime))
        } else {
          skipped.add(1L)
          None
        }
      }
    } catch {
      // A root that no longer exists lists as empty.
      case _: FileNotFoundException => Iterator.empty
    }
  }

}
