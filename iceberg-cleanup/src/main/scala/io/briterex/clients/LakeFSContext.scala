package io.briterex.clients

import io.briterex.lakefs.catalog.Entry
import io.briterex.lakefs.graveler.committed.RangeData
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.rocksdb.{Options, ReadOptions, RocksDB, SstFileReader}

import java.net.URI
import java.nio.file.{Files, StandardCopyOption}
import scala.collection.mutable.ArrayBuffer

/** What a job reads of a repository: the entries of the given commits. */
case class LakeFSJobParams(repo: String, commitIDs: Seq[String], sourceName: String)

object LakeFSJobParams {
  def forCommits(repo: String, commitIDs: Seq[String], sourceName: String): LakeFSJobParams =
    LakeFSJobParams(repo, commitIDs, sourceName)
}

/** Reads committed entries straight from a repository's metarange and range files in storage. */
object LakeFSContext {
  val ApiURLKey = "lakefs.api.url"
  val ApiAccessKeyKey = "lakefs.api.access_key"
  val ApiSecretKeyKey = "lakefs.api.secret_key"

  /** One row per entry of the given commits, with its `key` (path) and physical `address`. The
   *  metarange of each commit names its ranges; every distinct range is read once, in Spark tasks.
   */
  def newDF(spark: SparkSession, params: LakeFSJobParams): DataFrame = {
    import spark.implicits._
    val hadoopConf = spark.sparkContext.hadoopConfiguration
    val apiConf = APIConfigurations(hadoopConf.get(ApiURLKey), hadoopConf.get(ApiAccessKeyKey), hadoopConf.get(ApiSecretKeyKey))
    val apiClient = ApiClient.get(apiConf)
    val repo = params.repo
    val storageType = apiClient.getBlockstoreType(apiClient.getRepository(repo).getStorageId)
    val configMapper = new ConfigMapper(
      spark.sparkContext.broadcast(HadoopUtils.getHadoopConfigurationValues(hadoopConf, "fs.", "lakefs."))
    )
    val metaRangeIDs = params.commitIDs.map(apiClient.getMetaRangeID(repo, _)).filter(_.nonEmpty).distinct
    spark
      .createDataset(metaRangeIDs)
      .flatMap { metaRangeID =>
        val location = ApiClient.get(apiConf).getMetaRangeLocation(repo, metaRangeID)
        // The metarange is keyed by range id; its values are the ranges' RangeData.
        readSST(configMapper.configuration, location, storageType)
          .collect { case (rangeID, value) if RangeData.parseFrom(value).count > 0 => new String(rangeID, "UTF-8") }
      }
      .distinct()
      .flatMap { rangeID =>
        val location = ApiClient.get(apiConf).getRangeLocation(repo, rangeID)
        readSST(configMapper.configuration, location, storageType)
          .map { case (key, value) => (new String(key, "UTF-8"), Entry.parseFrom(value).address) }
      }
      .toDF("key", "address")
  }

  /** The records of an SST file at a storage location, read through Hadoop from a local copy. */
  private def readSST(conf: Configuration, location: String, storageType: String): Seq[(Array[Byte], Array[Byte])] = {
    RocksDB.loadLibrary()
    val path = new Path(ApiClient.translateURI(new URI(location), storageType))
    val local = Files.createTempFile("lakefs-", ".sst")
    try {
      val in = path.getFileSystem(conf).open(path)
      try Files.copy(in, local, StandardCopyOption.REPLACE_EXISTING)
      finally in.close()
      val options = new Options()
      val reader = new SstFileReader(options)
      try {
        reader.open(local.toString)
        val iterator = reader.newIterator(new ReadOptions())
        val records = ArrayBuffer.empty[(Array[Byte], Array[Byte])]
        iterator.seekToFirst()
        while (iterator.isValid) {
          records += ((iterator.key, iterator.value))
          iterator.next()
        }
        iterator.close()
        records.toSeq
      } finally {
        reader.close()
        options.close()
      }
    } finally Files.deleteIfExists(local)
  }
}
