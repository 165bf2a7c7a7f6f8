package io.briterex.gc

import org.apache.commons.lang3.StringUtils
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions.col
import org.apache.spark.storage.StorageLevel
import io.briterex.clients.ApiClient
import io.briterex.clients.LakeFSContext
import io.briterex.clients.LakeFSJobParams
import io.briterex.clients.StorageClientType
import io.briterex.clients.IcebergCatalogUtils.{
  IcebergTablesPrefix,
  PointerPathSuffix,
  TablesDir,
  ViewsDir
}

import io.briterex.clients.ApiClient.translateURI
import java.net.URI
import io.briterex.gc.IcebergCleanupCommons.{KindColumn, MetadataLocationColumn, MetadataKind}

/** Computes the Iceberg metadata that must NOT be deleted, as physical locations relative to the
 *  repository storage namespace, paired with their kind.
 *
 *    - uncommitted: metadata files found among the uncommitted physical addresses.
 *    - committed: metadata referenced by the pointer of every table or view in a retained commit.
 */
class IcebergMetadataCollector(
    spark: SparkSession,
    commitsDFGetter: (SparkSession, LakeFSJobParams) => DataFrame = LakeFSContext.newDF,
    logger: IcebergCleanupLogger = new IcebergCleanupLogger()
) {

  import spark.implicits._

  /** Collects the retained (protected) metadata set along with the roots protected by skipped
   *  pointers.
   */
  def collectRetainedMetadata(
      apiClient: ApiClient,
      repo: String,
      prepareCommitsTimeout: Int
  ): IcebergMetadataCollector.RetainedMetadata = {
    // Persisted because it feeds both the skipped-pointer collect and the retained count, and
    // callers keep using the filtered frame; RetainedMetadata.unpersist releases it.
    val collected = collectMetadataLocations(apiClient, repo, prepareCommitsTimeout)
      .persist(StorageLevel.MEMORY_AND_DISK)

    // Skipped pointers are collected to the driver to be logged and turned into protected roots.
    val skipped = collectSkippedPointers(collected, repo)
    val metadata = collected.filter(col(KindColumn) =!= MetadataKind.Skipped)
    val numRetained = metadata.count()
    // The source frame goes in a second parameter list, so it stays out of equality and copy;
    // after unpersist, the metadata frame recomputes from its lineage when used.
    IcebergMetadataCollector.RetainedMetadata(
      metadata,
      skipped.flatMap(IcebergMetadataCollector.protectedRootOf).toSet,
      numRetained,
      skipped.length
    )(collected)
  }

  private[gc] def collectMetadataLocations(
      apiClient: ApiClient,
      repo: String,
      prepareCommitsTimeout: Int
  ): DataFrame = {
    val storageNs = apiClient.getStorageNamespace(repo, StorageClientType.SDKClient)
    val uncommitted = collectUncommittedMetadata(apiClient, repo)

    // Union is positional, so both sides use the same column order; distinct drops locations seen
    // in several commits or in both sources.
    collectCommittedMetadata(apiClient, repo, storageNs, prepareCommitsTimeout)
      .union(uncommitted)
      .distinct()
  }

  private[gc] def collectUncommittedMetadata(apiClient: ApiClient, repo: String): DataFrame = {
    val storageType = apiClient.getBlockstoreType(apiClient.getRepository(repo).getStorageId)
    val location = new APIUncommittedAddressLister(apiClient).listUncommittedLocation(repo)
    // A blank listing location means there is nothing uncommitted to scan.
    if (StringUtils.isBlank(location)) return emptyMetadataLocations

    val uncommittedLocation = translateURI(new URI(location), storageType)
    val uncommittedPath = new Path(uncommittedLocation.toString)
    val fs = uncommittedPath.getFileSystem(spark.sparkContext.hadoopConfiguration)
    // Reading parquet from a path that does not exist throws, so a missing listing yields an empty
    // result.
    if (!fs.exists(uncommittedPath)) return emptyMetadataLocations

    spark.read
      .parquet(uncommittedLocation.toString)
      .select(IcebergMetadataCollector.Col.PhysicalAddress)
      .as[String]
      .flatMap { path =>
        IcebergMetadataCollector.getManagedMetadataPathKind(path).map((path, _))
      }
      .toDF(MetadataLocationColumn, KindColumn)
  }

  private[gc] def collectCommittedMetadata(
      apiClient: ApiClient,
      repo: String,
      storageNamespace: String,
      prepareCommitsTimeout: Int
  ): DataFrame = {
    val commitIDs = collectRetainedCommitIDs(apiClient, repo, prepareCommitsTimeout)
    logger.info(s"collected ${commitIDs.size} retained commits for repo=$repo")
    // With no retained commits, the commits frame is never built.
    if (commitIDs.isEmpty) return emptyMetadataLocations

    // The namespace is given a trailing slash so that relativize compares it as a directory
    // prefix.
    val normalizedStorageNamespace = IcebergCleanupCommons.withTrailingSlash(storageNamespace)
    commitsDFGetter(
      spark,
      LakeFSJobParams.forCommits(repo, commitIDs, IcebergMetadataCollector.SourceName)
    ).select(IcebergMetadataCollector.Col.Key, IcebergMetadataCollector.Col.Address)
      .as[(String, String)]
      .flatMap { case (key, address) =>
        // Only pointer keys count; their key kind is dropped, and the kind comes from where the
        // address points.
        IcebergMetadataCollector
          .getPointerKeyKind(key)
          .map(_ => IcebergMetadataCollector.classifyPointerLocation(address, normalizedStorageNamespace))
      }
      .toDF(MetadataLocationColumn, KindColumn)
  }

  private[gc] def collectRetainedCommitIDs(
      apiClient: ApiClient,
      repo: String,
      prepareCommitsTimeout: Int
  ): Seq[String] = {
    val prepareResult = apiClient.prepareGarbageCollectionCommits(repo, prepareCommitsTimeout)
    val commitsLocationURI = new URI(prepareResult.getGcCommitsLocation())
    val storageType = apiClient.getBlockstoreType(apiClient.getRepository(repo).getStorageId)
    val gcCommitsLocation = translateURI(commitsLocationURI, storageType)

    // Tagged commits are retained as well.
    val tagCommits = apiClient.listTags(repo).map(_.getCommitId)

    // The header is read as column names, and expired is read as text, so it is compared with the
    // string "false".
    val commitsDF = spark.read.option("header", true).csv(gcCommitsLocation.toString)
    val retainedCommits = commitsDF
      .filter(commitsDF("expired") === "false")
      .select("commit_id")
      .collect()
      .map(_.getString(0))
    // A commits file with rows but none retained fails the run instead of going on with only
    // tagged commits protected.
    if (retainedCommits.isEmpty && !commitsDF.isEmpty)
      throw new FailedRunException(s"($gcCommitsLocation) has commits but none retained")

    (tagCommits ++ retainedCommits)
      .filter(StringUtils.isNotBlank)
      .distinct
  }

  private def emptyMetadataLocations: DataFrame =
    spark.emptyDataset[(String, String)].toDF(MetadataLocationColumn, KindColumn)

  /**
   * Caps how many skipped pointers the warning lists.
   */
  private val SkippedPointersLogSample = 10

  private def collectSkippedPointers(collected: DataFrame, repo: String): Array[String] = {
    val skipped = collected
      .filter(col(KindColumn) === MetadataKind.Skipped)
      .select(MetadataLocationColumn)
      .collect()
      .map(_.getString(0))
    if (skipped.nonEmpty)
      logger.warn(
        s"${skipped.length} table/view pointers of repo=$repo are not classifiable and " +
          s"not honored, such as: ${skipped.take(SkippedPointersLogSample).mkString(", ")}"
      )
    skipped
  }
}

object IcebergMetadataCollector {

  private object Col {
    val Key = "key"
    val Address = "address"
    val PhysicalAddress = "physical_address"
  }

  private val MetadataFileSuffix = ".metadata.json"
  private val MetadataDir = "metadata"
  private val SourceName = "iceberg-cleanup"

  /** @param metadata
   *    retained metadata locations paired with their
   *    [[io.briterex.gc.IcebergCleanupCommons.MetadataKind]]
   *  @param protectedRoots
   *    roots never to sweep, derived from skipped pointers
   *  @param numRetained
   *    count of retained metadata locations
   *  @param numSkipped
   *    count of table/view pointers that could not be classified and were not honored
   */
  case class RetainedMetadata(
      metadata: DataFrame,
      protectedRoots: Set[String],
      numRetained: Long,
      numSkipped: Long
  )(source: DataFrame) {
    def unpersist(): Unit = source.unpersist()
  }

  /** Classifies a metadata-pointer key read from commit metadata into the table or view kind:
   *  Some(kind) for a pointer key, None otherwise.
   *
   *  Pointer keys look like
   *  <IcebergTablesPrefix><namespace>/<tables|views>/<tableOrViewName><PointerPathSuffix>, where
   *  namespace can contain forward slashes. After removing the prefix and the suffix, the remainder
   *  is split into segments, and the discriminant is the segment immediately before the last one.
   */
  private[gc] def getPointerKeyKind(key: String): Option[String] = {
    if (
        !key.startsWith(IcebergTablesPrefix) ||
        !key.endsWith(PointerPathSuffix)
    ) {
      return None
    }
    val segments = key
      .stripPrefix(IcebergTablesPrefix)
      .stripSuffix(PointerPathSuffix)
      .split('/')
    // Needs at least namespace, kind dir and name; "ns/tables/t" gives segments ns, tables, t, and
    // "tables" decides the kind.
    if (segments.length < 3) return None
    segments(segments.length - 2) match {
      case TablesDir => Some(MetadataKind.Table)
      case ViewsDir => Some(MetadataKind.View)
      case _ => None
    }
  }

  /** Kind of a metadata file path: Some(Table or View) for a metadata file at
   *  <kind>/<name>/metadata/<file> under a swept root, Some(Skipped) for any other metadata file
   *  under a swept root, None otherwise.
   */
  private[gc] def getManagedMetadataPathKind(path: String): Option[String] = {
    // The suffix check comes first so non-metadata paths skip prefix stripping.
    if (!path.endsWith(MetadataFileSuffix)) return None
    IcebergCleanupCommons.stripManagedTreePrefix(path).flatMap { relativePath =>
      val segments = relativePath.split('/')
      IcebergCleanupCommons.sweptRootKindAt(segments).map { kindAt =>
        // A metadata file sits exactly at <kind>/<name>/metadata/<file>
        if (segments.length == kindAt + 4 && segments(kindAt + 2) == MetadataDir) {
          if (segments(kindAt) == TablesDir) MetadataKind.Table
          else MetadataKind.View
        } else MetadataKind.Skipped
      }
    }
  }

  /** Converts a metadata-pointer address into a location relative to the storage namespace along
   *  with its kind. An address outside the storage namespace is kept as is and marked Skipped.
   */
  private[gc] def classifyPointerLocation(
      address: String,
      storageNamespace: String
  ): (String, String) =
    IcebergCleanupCommons.relativize(address, storageNamespace) match {
      case Some(relative) =>
        (relative, getManagedMetadataPathKind(relative).getOrElse(MetadataKind.Skipped))
      // An address outside the namespace cannot be relativized; it stays whole and becomes a
      // candidate protected root.
      case None => (address, MetadataKind.Skipped)
    }

  /** The root (up to <kind>/<name>) holding a location, keeping the location's own prefix. A path
   *  with no resolvable root protects nothing.
   */
  private[gc] def protectedRootOf(location: String): Option[String] =
    IcebergCleanupCommons.stripManagedTreePrefix(location).flatMap { relative =>
      val segments = relative.split('/')
      IcebergCleanupCommons.sweptRootKindAt(segments).map { kindAt =>
        // Keeps what stripManagedTreePrefix removed, then the first kindAt+2 segments; prefix P
        // plus "tables/t/metadata/v1.metadata.json" with kindAt 0 gives P plus "tables/t".
        location.substring(0, location.length - relative.length) +
          segments.take(kindAt + 2).mkString("/")
      }
    }

}
