package io.briterex.gc

import io.briterex.clients.{ConfigMapper, HadoopUtils}
import io.briterex.gc.IcebergCleanupCommons.{
  AddressColumn,
  KindColumn,
  MetadataKind,
  MetadataLocationColumn
}
import org.apache.hadoop.conf.Configuration
import org.apache.iceberg.hadoop.HadoopFileIO
import org.apache.iceberg.io.{FileIO, InputFile, OutputFile}
import org.apache.iceberg.{
  ManifestContent,
  ManifestFile,
  ManifestFiles,
  PartitionSpec,
  Schema,
  Snapshot,
  SnapshotParser,
  TableMetadataParser
}
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.{DataFrame, Encoder, Encoders, SparkSession}
import org.apache.spark.storage.StorageLevel
import org.apache.spark.util.LongAccumulator
import org.json4s._
import org.json4s.native.JsonMethods.{compact, parse, render}

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, ObjectInputStream, ObjectOutputStream}
import java.util
import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.io.Source
import java.nio.charset.StandardCharsets.UTF_8

/** Expands a Dataset of retained Iceberg metadata locations into the set of keep-addresses
 *  reachable from them (metadata files, statistics files, manifest lists, manifests and the
 *  files they list), all relative to the storage namespace.  Files are read through an
 *  EngineFileIO that maps the storage namespace onto the Hadoop namespace.  Snapshots are
 *  carried between Spark stages serialized as byte arrays.
 */
class IcebergMetadataExpander(
    spark: SparkSession,
    logger: IcebergCleanupLogger = new IcebergCleanupLogger()
) {
  import IcebergMetadataExpander._
  import spark.implicits._

  private[gc] def expandMetadataKeepSet(
      context: IcebergCleanupCommons.SweeperContext,
      repo: String,
      retainedMetadata: DataFrame,
      parallelism: Int
  ): DataFrame = {
    val storageNamespace = IcebergCleanupCommons.withTrailingSlash(context.storageNamespace)
    val hadoopNamespace =
      IcebergCleanupCommons.withTrailingSlash(normalizeReadScheme(context.hadoopNamespace))
    // namespaces that contain the managed Iceberg marker are rejected
    List(storageNamespace, hadoopNamespace)
      .find(_.contains(IcebergCleanupCommons.ManagedIcebergMarker))
      .foreach(ns =>
        throw new FailedRunException(
          s"unsupported storage namespace $ns: contains ${IcebergCleanupCommons.ManagedIcebergMarker}"
        )
      )
    val tableLocations = filterLocationsByKind(retainedMetadata, MetadataKind.Table)
    val viewLocations = filterLocationsByKind(retainedMetadata, MetadataKind.View)
    val (expandedTableFileLocations, releaseExpansionCache, ignoredKeeps) =
      expandTableMetadataKeepSet(
        tableLocations,
        storageNamespace,
        hadoopNamespace,
        parallelism
      )
    val keepSet =
      // Union is positional, so the view metadata locations land in the AddressColumn column.
      // Views add only their metadata file.
      expandedTableFileLocations.union(viewLocations).persist(StorageLevel.MEMORY_AND_DISK)
    logger.info(s"expanded keep-set of ${keepSet.count} files for repo=$repo")
    // The accumulator is filled only while an action runs the stages, so it is read after
    // keepSet.count, not before.
    if (ignoredKeeps.sum > 0)
      logger.warn(s"ignored ${ignoredKeeps.sum} referenced files outside the prefix for repo=$repo")
    // keepSet is already persisted and materialized by the count above, so dropping the expansion
    // cache no longer forces the expansion to be recomputed.
    releaseExpansionCache()
    keepSet
  }

  /** @return (a DataFrame of the expanded keep-set addresses relative to the storage namespace,
   *          a function releasing the persisted expansion, an accumulator of the references
   *          ignored for lying outside the storage namespace)
   */
  private def expandTableMetadataKeepSet(
      retainedMetadata: DataFrame,
      storageNamespace: String,
      hadoopNamespace: String,
      parallelism: Int
  ): (DataFrame, () => Unit, LongAccumulator) = {
    val hadoopConfig = spark.sparkContext.hadoopConfiguration
    // The driver's Hadoop configuration does not reach executors, so the fs., lakefs. and
    // google.cloud. values are broadcast and each FileIO rebuilds its configuration from them.
    val configMapper = new ConfigMapper(
      spark.sparkContext.broadcast(
        HadoopUtils.getHadoopConfigurationValues(hadoopConfig, "fs.", "lakefs.", "google.cloud.")
      )
    )
    val ignoredKeeps = spark.sparkContext.longAccumulator("iceberg-cleanup dropped keep addresses")
    // ManifestFile has no built-in Spark encoder, so its rows are carried as Java-serialized
    // blobs.
    implicit val manifestEncoder: Encoder[ManifestFile] =
      Encoders.javaSerialization[ManifestFile]

    val expansion = retainedMetadata
      .select(MetadataLocationColumn)
      .as[String]
      .repartition(parallelism)
      .mapPartitions { locations =>
        expandMetadataPartition(
          locations,
          configMapper,
          storageNamespace,
          hadoopNamespace,
          ignoredKeeps
        )
      }
      .toDF(KindColumn, AddressColumn, SnapshotColumn)
      .persist(StorageLevel.MEMORY_AND_DISK)
    // persisted because both the keep rows and the manifest-list rows are read from it

    val metadataKeeps =
      expansion.filter(col(KindColumn) === RowKind.Keep).select(AddressColumn)

    // Snapshots that share a manifest-list address are expanded only once, whichever partition
    // produced them.
    val manifests = expansion
      .filter(col(KindColumn) === RowKind.ManifestList)
      .dropDuplicates(AddressColumn)
      .select(SnapshotColumn)
      .as(Encoders.BINARY)
      .repartition(parallelism)
      .mapPartitions { snapshots =>
        readManifestListsPartition(
          snapshots,
          configMapper,
          storageNamespace,
          hadoopNamespace
        )
      }
      .groupByKey(manifest => (manifest.path(), manifest.content.id))
      .mapGroups((_, manifests) => manifests.next())

    val fileKeeps = manifests
      .repartition(parallelism)
      .mapPartitions { manifestsPartition =>
        parseManifestsPartition(
          manifestsPartition,
          configMapper,
          storageNamespace,
          hadoopNamespace,
          ignoredKeeps
        )
      }(Encoders.STRING)

    // The same file can be reached from several metadata files or manifests, so addresses are made
    // distinct.
    val addresses = metadataKeeps.union(fileKeeps.toDF(AddressColumn)).distinct
    (addresses, () => expansion.unpersist(), ignoredKeeps)
  }

  private def filterLocationsByKind(retainedMetadata: DataFrame, kind: String) = {
    // Any other kind throws IllegalArgumentException before a filter is built.
    require(
      kind == MetadataKind.Table || kind == MetadataKind.View,
      s"unknown kind: $kind"
    )
    retainedMetadata
      .filter(retainedMetadata(KindColumn) === kind)
      .select(MetadataLocationColumn)
  }
}

object IcebergMetadataExpander {

  // metadata up to this format version is read with Iceberg's TableMetadataParser
  private val ParserMaxFormatVersion: Int = 2
  private val SupportedFormatVersion: Int = 3

  private[gc] object RowKind {
    val Keep = "keep"
    // rows carrying a serialized snapshot whose manifest list is expanded in the next stage
    val ManifestList = "manifest-list"
  }

  private val SnapshotColumn = "snapshot"

  // an empty byte array stands for "no snapshot": a serialized snapshot is never empty
  private val NoSnapshot = Array.empty[Byte]

  // encode a snapshot as bytes so that it can be carried in a DataFrame column
  private def serializeSnapshot(snapshot: Snapshot): Array[Byte] = {
    val buffer = new ByteArrayOutputStream
    val out = new ObjectOutputStream(buffer)
    try out.writeObject(snapshot)
    finally out.close()
    buffer.toByteArray
  }

  private def deserializeSnapshot(bytes: Array[Byte]): Snapshot = {
    val in = new ObjectInputStream(new ByteArrayInputStream(bytes))
    try in.readObject().asInstanceOf[Snapshot]
    finally in.close()
  }

  private def newEngineFileIO(
      configMapper: ConfigMapper,
      storageNamespace: String,
      hadoopNamespace: String
  ): EngineFileIO =
    new EngineFileIO(configMapper.configuration, storageNamespace, hadoopNamespace)

  /** Relativize a location against the storage namespace, counting it in `dropped` when it lies
   *  outside.
   */
  private def relativizeOrDrop(
      location: String,
      normalizedStorageNamespace: String,
      dropped: LongAccumulator
  ): Option[String] = {
    val relative = IcebergCleanupCommons.relativize(location, normalizedStorageNamespace)
    // relativize yields None for locations outside the storage namespace. Those are counted and
    // left out of the keep-set.
    if (relative.isEmpty) dropped.add(1)
    relative
  }

  // abfs:// namespaces are read through abfss://
  private[gc] def normalizeReadScheme(namespace: String): String =
    if (namespace.startsWith(AbfsScheme))
      AbfssScheme + namespace.stripPrefix(AbfsScheme)
    else
      namespace

  private def readUTF8FromLocation(io: FileIO, location: String): String = {
    val stream = io.newInputFile(location).newStream()
    val source = Source.fromInputStream(stream, UTF_8.name)
    // Closing the Source also closes the underlying stream.
    try source.mkString
    finally source.close()
  }

  /** @return the `(kind, address, snapshot)` rows of the partition's metadata files, deduplicated
   *          by kind and address, with the snapshot serialized (NoSnapshot for keep rows)
   */
  private def expandMetadataPartition(
      locations: Iterator[String],
      configMapper: ConfigMapper,
      storageNamespace: String,
      hadoopNamespace: String,
      ignoredKeeps: LongAccumulator
  ): Iterator[(String, String, Array[Byte])] = {
    // One FileIO per partition, shared by every location in it.
    val io = newEngineFileIO(configMapper, storageNamespace, hadoopNamespace)
    // Deduplication here is per partition only; the distinct at the end removes repeats across
    // partitions.
    val seen = mutable.HashSet.empty[(String, String)]
    locations
      .flatMap(expandMetadataFile(io, _, storageNamespace, ignoredKeeps))
      .filter { case (k, addr, _) => seen.add((k, addr)) }
      .map { case (k, addr, snapshot) =>
        (k, addr, snapshot.map(serializeSnapshot).getOrElse(NoSnapshot))
      }
  }

  /** @param ignoredKeeps incremented for every address that lies outside the storage namespace
   *                      and cannot be relativized
   */
  private[gc] def expandMetadataFile(
      io: FileIO,
      relativeMetadataLocation: String,
      storageNamespace: String,
      ignoredKeeps: LongAccumulator
  ): Iterator[(String, String, Option[Snapshot])] = {
    val json = readUTF8FromLocation(io, relativeMetadataLocation)
    val parsedJson = parse(json)
    val version = parsedJson \ FormatVersionField match {
      // isValidInt stops a very large number from wrapping silently in toInt.
      case JInt(num) if num.isValidInt => num.toInt
      case _ =>
        throw new FailedRunException(s"$relativeMetadataLocation: no integer $FormatVersionField")
    }
    // Only format versions 1 to SupportedFormatVersion are accepted. Anything else fails the whole
    // run rather than risk an incomplete keep-set.
    if (version < 1 || version > SupportedFormatVersion) {
      throw new FailedRunException(s"$relativeMetadataLocation: unsupported $FormatVersionField $version")
    }
    // versions up to ParserMaxFormatVersion go through Iceberg's parser; newer ones are read
    // field by field from the json
    val (statsLocations, snapshots) =
      if (version <= ParserMaxFormatVersion)
        readStatsAndSnapshotsWithParser(json, relativeMetadataLocation)
      else
        readStatsAndSnapshotsFromJson(parsedJson, relativeMetadataLocation)
    // every snapshot must point at a manifest list
    snapshots
      .find(_.manifestListLocation == null)
      .foreach(snapshot =>
        throw new FailedRunException(
          s"$relativeMetadataLocation: snapshot ${snapshot.snapshotId} embeds its manifests"
        )
      )
    val manifestListLocations = snapshots.map(_.manifestListLocation)
    val statsAndManifestsIterator =
      (statsLocations ++ manifestListLocations).iterator
        .flatMap(relativizeOrDrop(_, storageNamespace, ignoredKeeps))

    // The metadata file is kept under the location it was read from; only the addresses found
    // inside it are relativized.
    val keepsIterator = Iterator(relativeMetadataLocation) ++ statsAndManifestsIterator
    val keeps = keepsIterator.map(a => (RowKind.Keep, a, None))

    // the snapshots themselves are kept for the manifest-list expansion stage
    val manifestLists = snapshots.iterator.map(s =>
      (RowKind.ManifestList, s.manifestListLocation, Some(s))
    )

    keeps ++ manifestLists
  }

  /** @return one record per unique `ManifestFile` (based on path and content)
   */
  private def readManifestListsPartition(
      snapshots: Iterator[Array[Byte]],
      configMapper: ConfigMapper,
      storageNamespace: String,
      hadoopNamespace: String
  ): Iterator[ManifestFile] = {
    val io = newEngineFileIO(configMapper, storageNamespace, hadoopNamespace)
    val seen = mutable.HashSet.empty[(String, Int)]
    snapshots
      .map(deserializeSnapshot)
      // manifests shared between snapshots are returned once
      .flatMap(_.allManifests(io).asScala)
      .filter(manifest => seen.add((manifest.path, manifest.content.id)))
  }

  private def readStatsAndSnapshotsFromJson(
      parsedJson: JValue,
      location: String
  ): (Seq[String], Seq[Snapshot]) = {
    val statsLocations = StatisticsFields.flatMap { field =>
      jsonArray(parsedJson, field, location).map(entry =>
        jsonString(entry, StatisticsPathField, location)
      )
    }
    val snapshotNodes = jsonArray(parsedJson, SnapshotsField, location)
    // SnapshotParser reads json text, so render each snapshot node back to a string
    val snapshotJsons = snapshotNodes.map(node => compact(render(node)))
    val snapshots = snapshotJsons.map(SnapshotParser.fromJson)
    (statsLocations, snapshots)
  }

  private def readStatsAndSnapshotsWithParser(
      json: String,
      location: String
  ): (Seq[String], Seq[Snapshot]) = {
    val metadata = TableMetadataParser.fromJson(location, json)
    val stats = metadata.statisticsFiles.asScala.map(_.path)
    val partitionStats = metadata.partitionStatisticsFiles.asScala.map(_.path)
    val statsLocations = (stats ++ partitionStats).toSeq
    val snapshots = metadata.snapshots.asScala.toSeq
    (statsLocations, snapshots)
  }

  private def jsonString(json: JValue, field: String, location: String): String =
    json \ field match {
      case JString(v) => v
      case _ => throw new FailedRunException(s"$location: no string $field")
    }

  private def jsonArray(json: JValue, field: String, location: String): Seq[JValue] =
    json \ field match {
      // A missing array field means no entries, for example metadata without statistics files.
      case JNothing => Seq.empty
      case JArray(arr) => arr
      case _ => throw new FailedRunException(s"$location: $field is not an array")
    }

  private val FormatVersionField = "format-version"
  private val SnapshotsField = "snapshots"
  private val StatisticsFields = Seq("statistics", "partition-statistics")
  private val StatisticsPathField = "statistics-path"
  private val AbfsScheme = "abfs://"
  private val AbfssScheme = "abfss://"

  /** @return the keep addresses of the manifests and of every file they reference
   */
  private def parseManifestsPartition(
      manifests: Iterator[ManifestFile],
      configMapper: ConfigMapper,
      storageNamespace: String,
      hadoopNamespace: String,
      ignoredKeeps: LongAccumulator
  ): Iterator[String] = {
    val io = newEngineFileIO(configMapper, storageNamespace, hadoopNamespace)

    manifests.flatMap(parseManifestKeepAddresses(io, _, storageNamespace, ignoredKeeps))
  }

  /** Read one manifest's file paths and return the manifest's own address followed by those of
   *  the files it lists, relativized to the storage namespace.  Partition values are irrelevant
   *  to path parsing, so the reader is built against a trivial schema.
   */
  private[gc] def parseManifestKeepAddresses(
      io: FileIO,
      manifest: ManifestFile,
      normalizedStorageNamespace: String,
      ignoredKeeps: LongAccumulator
  ): Iterator[String] = {
    // keyed by the manifest's own spec id
    val specId: Integer = manifest.partitionSpecId
    // The reader needs a spec registered under the manifest's own spec id. An empty schema is
    // enough because only file_path is selected.
    val emptySpec = PartitionSpec
      .builderFor(new Schema(Array.empty[org.apache.iceberg.types.Types.NestedField]: _*))
      .withSpecId(specId)
      .build()
    val specs = Map(specId -> emptySpec).asJava
    val reader = manifest.content match {
      case ManifestContent.DATA =>
        ManifestFiles.read(manifest, io, specs)
      case ManifestContent.DELETES =>
        ManifestFiles.readDeleteManifest(manifest, io, specs)
      case other =>
        throw new FailedRunException(s"${manifest.path}: unsupported manifest content $other")
    }
    val filePaths =
      try {
        // toList reads every path before the finally block closes the reader; returning the lazy
        // iterator would leave it reading from a closed reader.
        reader.select(util.Arrays.asList("file_path")).iterator().asScala.map(_.path.toString).toList
      } finally {
        reader.close()
      }
    (Iterator(manifest.path) ++ filePaths.iterator)
      .flatMap(relativizeOrDrop(_, normalizedStorageNamespace, ignoredKeeps))
  }

}

/** A read-only FileIO that reads locations in the storage namespace through the corresponding
 *  location in the Hadoop namespace.
 */
private[gc] class EngineFileIO(
    conf: Configuration,
    storageNamespace: String,
    hadoopNamespace: String
) extends FileIO {
  private val delegate = new HadoopFileIO(conf)
  override def newInputFile(path: String): InputFile =
    IcebergCleanupCommons.relativize(path, storageNamespace) match {
      // Reads go to hadoopNamespace plus the path relative to the storage namespace. A path
      // outside the storage namespace fails the run instead of being read.
      case Some(relative) => delegate.newInputFile(hadoopNamespace + relative)
      case None =>
        throw new FailedRunException(s"$path: read outside the managed Iceberg prefix")
    }
  /**
   * The length hint is ignored and the file is opened as with the plain path.
   */
  override def newInputFile(path: String, length: Long): InputFile = newInputFile(path)
  override def newOutputFile(path: String): OutputFile =
    throw new UnsupportedOperationException(
      "the storage sweep never writes through its FileIO"
    )
  override def deleteFile(path: String): Unit =
    throw new UnsupportedOperationException(
      "the storage sweep deletes engine-side, not via FileIO"
    )
  override def close(): Unit = delegate.close()
}
