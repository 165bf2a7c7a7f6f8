package io.briterex.clients

import io.lakefs.clients.sdk.LakeFSApi
import io.lakefs.clients.sdk.model._

import java.net.URI
import java.util.concurrent.ConcurrentHashMap

/** Where and how to reach the lakeFS API. Serializable, so Spark tasks can build their own client. */
case class APIConfigurations(apiURL: String, accessKey: String, secretKey: String) {
  override def toString(): String = s"APIConfigurations($apiURL, $accessKey, <redacted>)"
}

/** Which side reads a storage location: the lakeFS SDK takes it as the repository has it, Hadoop
 *  takes it translated to its own filesystem scheme.
 */
object StorageClientType extends Enumeration {
  val HadoopFS, SDKClient = Value
}

/** The lakeFS calls of the cleanup jobs, over the lakeFS API client. */
class ApiClient private (conf: APIConfigurations) {
  private val api = new LakeFSApi(conf.apiURL, conf.accessKey, conf.secretKey)

  def getRepository(repo: String): Repository = api.getRepository(repo)

  def getBlockstoreType(storageID: String): String = api.getStorageConfig(storageID).getBlockstoreType

  def getStorageNamespace(repo: String, clientType: StorageClientType.Value): String = {
    val repository = getRepository(repo)
    clientType match {
      case StorageClientType.SDKClient => repository.getStorageNamespace
      case StorageClientType.HadoopFS =>
        ApiClient
          .translateURI(new URI(repository.getStorageNamespace), getBlockstoreType(repository.getStorageId))
          .toString
    }
  }

  def prepareGarbageCollectionCommits(repo: String, timeoutSeconds: Int): GarbageCollectionPrepareResponse =
    api.prepareGarbageCollectionCommits(repo, timeoutSeconds)

  def prepareGarbageCollectionUncommitted(repo: String): PrepareGCUncommittedResponse =
    api.prepareGarbageCollectionUncommitted(repo)

  def listTags(repo: String): Seq[Ref] = api.listTags(repo)

  def listBranches(repo: String, showHidden: Boolean): Seq[Ref] = api.listBranches(repo, showHidden)

  def listObjects(repo: String, ref: String, prefix: String, after: String): ObjectStatsList =
    api.listObjects(repo, ref, prefix, after)

  def statObject(repo: String, branch: String, path: String): ObjectStats = api.statObject(repo, branch, path)

  /** Points `path` at `physicalAddress`, only while the pointer's etag is still `etag`
   *  (ApiException 412 otherwise).
   */
  def linkPhysicalAddress(
      repo: String,
      branch: String,
      path: String,
      physicalAddress: String,
      checksum: String,
      sizeBytes: Long,
      etag: String
  ): ObjectStats = api.linkPhysicalAddress(repo, branch, path, physicalAddress, checksum, sizeBytes, etag)

  def getMetaRangeID(repo: String, commitID: String): String = api.getCommit(repo, commitID).getMetaRangeId

  def getMetaRangeLocation(repo: String, metaRangeID: String): String = api.getMetaRangeLocation(repo, metaRangeID)

  def getRangeLocation(repo: String, rangeID: String): String = api.getRangeLocation(repo, rangeID)
}

object ApiClient {
  private val clients = new ConcurrentHashMap[APIConfigurations, ApiClient]()

  /** One client per configuration in each JVM, driver and executors alike. */
  def get(conf: APIConfigurations): ApiClient = clients.computeIfAbsent(conf, c => new ApiClient(c))

  private val AzureDfsHost = ".dfs.core.windows.net"

  /** A storage location as Hadoop reads it: s3 becomes s3a, an Azure blob URL
   *  `https://<account>.blob.core.windows.net/<container>/<path>` becomes
   *  `abfs://<container>@<account>.dfs.core.windows.net/<path>`; others stay as they are.
   */
  def translateURI(uri: URI, storageType: String): URI =
    storageType match {
      case StorageUtils.StorageTypeS3 if uri.getScheme == "s3" =>
        new URI("s3a", uri.getAuthority, uri.getPath, uri.getQuery, uri.getFragment)
      case StorageUtils.StorageTypeAzure if uri.getHost != null && uri.getHost.endsWith(StorageUtils.AzureBlobHost) =>
        val account = uri.getHost.stripSuffix(StorageUtils.AzureBlobHost)
        val (container, path) = uri.getPath.stripPrefix("/").span(_ != '/')
        new URI("abfs", s"$container@$account$AzureDfsHost", if (path.isEmpty) "/" else path, uri.getQuery, uri.getFragment)
      case _ => uri
    }
}
