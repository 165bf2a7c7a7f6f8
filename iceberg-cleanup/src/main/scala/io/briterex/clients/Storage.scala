package io.briterex.clients

import com.amazonaws.auth.{AWSStaticCredentialsProvider, BasicAWSCredentials, DefaultAWSCredentialsProviderChain}
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.s3.{AmazonS3, AmazonS3ClientBuilder}
import com.amazonaws.services.s3.model.DeleteObjectsRequest
import com.azure.storage.blob.BlobServiceClientBuilder
import com.azure.storage.blob.batch.{BlobBatchClient, BlobBatchClientBuilder}
import com.azure.storage.blob.models.DeleteSnapshotsOptionType
import com.azure.storage.common.StorageSharedKeyCredential
import com.azure.core.util.Context
import org.apache.hadoop.conf.Configuration

import java.net.URI
import scala.jdk.CollectionConverters._
import scala.util.Try

object StorageUtils {
  val StorageTypeS3 = "s3"
  val StorageTypeAzure = "azure"

  /** Host suffix of Azure blob URLs: `https://<account>.blob.core.windows.net/...`. */
  val AzureBlobHost = ".blob.core.windows.net"

  /** Each key under the storage namespace: `<ns path>/<key>`, or with keepNsSchemeAndHost the full
   *  `<scheme>://<host>/<ns path>/<key>`.
   */
  def concatKeysToStorageNamespace(
      keys: Seq[String],
      storageNamespace: String,
      keepNsSchemeAndHost: Boolean
  ): Seq[String] = {
    val ns = if (storageNamespace.endsWith("/")) storageNamespace else s"$storageNamespace/"
    val prefix = if (keepNsSchemeAndHost) ns else new URI(ns).getPath.stripPrefix("/")
    keys.map(prefix + _)
  }
}

/** Deletes objects many at a time. */
trait BulkRemover {
  def getMaxBulkSize(): Int

  /** Deletes the keys, given relative to the storage namespace; returns the keys it removed. */
  def deleteObjects(keys: Seq[String], storageNamespace: String): Seq[String]
}

/** A storage's own client, as a bulk remover takes it. */
sealed trait StorageClient

object StorageClients {
  case class S3(client: AmazonS3) extends StorageClient
  case class Azure(client: BlobBatchClient) extends StorageClient

  def apply(storageType: String, configMapper: ConfigMapper, storageNamespace: String, region: String): StorageClient =
    storageType match {
      case StorageUtils.StorageTypeS3    => S3(s3Client(configMapper.configuration, region))
      case StorageUtils.StorageTypeAzure => Azure(azureClient(configMapper.configuration, storageNamespace))
      case other => throw new IllegalArgumentException(s"no bulk remover for storage type '$other'")
    }

  /** An S3 client with the endpoint, keys and path style Hadoop's s3a is set up with. */
  private def s3Client(conf: Configuration, region: String): AmazonS3 = {
    val builder = AmazonS3ClientBuilder
      .standard()
      .withPathStyleAccessEnabled(conf.getBoolean("fs.s3a.path.style.access", false))
    Option(conf.get("fs.s3a.endpoint")).filter(_.nonEmpty) match {
      case Some(endpoint) => builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, region))
      case None           => builder.withRegion(region)
    }
    (Option(conf.get("fs.s3a.access.key")), Option(conf.get("fs.s3a.secret.key"))) match {
      case (Some(key), Some(secret)) =>
        builder.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(key, secret)))
      case _ => builder.withCredentials(DefaultAWSCredentialsProviderChain.getInstance())
    }
    builder.build()
  }

  /** A blob batch client for the account of the namespace `https://<account>.blob.core.windows.net/...`,
   *  or of an emulator's path-style `<scheme>://<host>/<account>/...`, with the account key Hadoop's
   *  abfs reads.
   */
  private def azureClient(conf: Configuration, storageNamespace: String): BlobBatchClient = {
    val uri = new URI(storageNamespace)
    val base = s"${uri.getScheme}://${uri.getAuthority}"
    val (account, endpoint) =
      if (uri.getHost.endsWith(StorageUtils.AzureBlobHost)) (uri.getHost.stripSuffix(StorageUtils.AzureBlobHost), base)
      else {
        val account = uri.getPath.stripPrefix("/").takeWhile(_ != '/')
        (account, s"$base/$account")
      }
    val key = conf.get(s"fs.azure.account.key.$account.dfs.core.windows.net")
    val service = new BlobServiceClientBuilder()
      .endpoint(endpoint)
      .credential(new StorageSharedKeyCredential(account, key))
      .buildClient()
    new BlobBatchClientBuilder(service).buildClient()
  }
}

object BulkRemoverFactory {
  def apply(storageClient: StorageClient, storageNamespace: String): BulkRemover =
    storageClient match {
      case StorageClients.S3(client)    => new S3BulkRemover(client, storageNamespace)
      case StorageClients.Azure(client) => new AzureBulkRemover(client)
    }
}

/** S3's multi-object delete; reports the removed keys as namespace paths. */
class S3BulkRemover(client: AmazonS3, storageNamespace: String) extends BulkRemover {
  private val bucket = new URI(storageNamespace).getHost

  override def getMaxBulkSize(): Int = 1000

  override def deleteObjects(keys: Seq[String], storageNamespace: String): Seq[String] = {
    val request = new DeleteObjectsRequest(bucket)
      .withKeys(StorageUtils.concatKeysToStorageNamespace(keys, storageNamespace, false): _*)
      .withQuiet(false)
    client.deleteObjects(request).getDeletedObjects.asScala.map(_.getKey).toSeq
  }
}

/** Azure's blob batch delete; reports the removed keys as blob URLs. */
class AzureBulkRemover(client: BlobBatchClient) extends BulkRemover {
  override def getMaxBulkSize(): Int = 256

  override def deleteObjects(keys: Seq[String], storageNamespace: String): Seq[String] = {
    val urls = StorageUtils.concatKeysToStorageNamespace(keys, storageNamespace, true)
    val batch = client.getBlobBatch
    val responses = urls.map(url => url -> batch.deleteBlob(url, DeleteSnapshotsOptionType.INCLUDE, null))
    client.submitBatchWithResponse(batch, false, null, Context.NONE)
    // A sub-request that failed answers with an error status, or throws when its status is read.
    responses.collect { case (url, response) if Try(response.getStatusCode / 100 == 2).getOrElse(false) => url }
  }
}
