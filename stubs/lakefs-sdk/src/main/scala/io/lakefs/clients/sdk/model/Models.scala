// Stand-in for lakeFS's API client (not its published build): the models the jobs read.
package io.lakefs.clients.sdk.model

import org.json4s._

class ObjectStats(path: String, physicalAddress: String, checksum: String, sizeBytes: Long) {
  def getPath: String = path
  def getPhysicalAddress: String = physicalAddress
  def getChecksum: String = checksum
  def getSizeBytes: Long = sizeBytes
}

class Pagination(hasMore: Boolean, nextOffset: String) {
  def getHasMore: Boolean = hasMore
  def getNextOffset: String = nextOffset
}

class ObjectStatsList(pagination: Pagination, results: java.util.List[ObjectStats]) {
  def getPagination: Pagination = pagination
  def getResults: java.util.List[ObjectStats] = results
}

class Repository(id: String, storageNamespace: String, storageId: String) {
  def getId: String = id
  def getStorageNamespace: String = storageNamespace
  def getStorageId: String = storageId
}

class Ref(id: String, commitId: String) {
  def getId: String = id
  def getCommitId: String = commitId
}

class Commit(id: String, metaRangeId: String) {
  def getId: String = id
  def getMetaRangeId: String = metaRangeId
}

class GarbageCollectionPrepareResponse(gcCommitsLocation: String) {
  def getGcCommitsLocation(): String = gcCommitsLocation
}

class PrepareGCUncommittedResponse(gcUncommittedLocation: String) {
  def getGcUncommittedLocation(): String = gcUncommittedLocation
}

class StorageConfig(blockstoreType: String) {
  def getBlockstoreType: String = blockstoreType
}

/** Builds the models from the JSON the server answers with. */
object Models {
  private implicit val formats: Formats = DefaultFormats

  private def str(json: JValue, field: String): String = (json \ field).extractOrElse[String]("")

  def objectStats(json: JValue): ObjectStats =
    new ObjectStats(str(json, "path"), str(json, "physical_address"), str(json, "checksum"),
      (json \ "size_bytes").extractOrElse[Long](0L))

  def objectStatsList(json: JValue): ObjectStatsList = {
    val pagination = json \ "pagination"
    val results = (json \ "results").children.map(objectStats)
    new ObjectStatsList(
      new Pagination((pagination \ "has_more").extractOrElse[Boolean](false), str(pagination, "next_offset")),
      java.util.Arrays.asList(results: _*)
    )
  }

  def repository(json: JValue): Repository =
    new Repository(str(json, "id"), str(json, "storage_namespace"), str(json, "storage_id"))

  def refs(json: JValue): Seq[Ref] =
    (json \ "results").children.map(r => new Ref(str(r, "id"), str(r, "commit_id")))

  def commit(json: JValue): Commit = new Commit(str(json, "id"), str(json, "meta_range_id"))

  def location(json: JValue): String = str(json, "location")

  def gcCommits(json: JValue): GarbageCollectionPrepareResponse =
    new GarbageCollectionPrepareResponse(str(json, "gc_commits_location"))

  def gcUncommitted(json: JValue): PrepareGCUncommittedResponse =
    new PrepareGCUncommittedResponse(str(json, "gc_uncommitted_location"))

  def storageConfig(json: JValue): StorageConfig = new StorageConfig(str(json, "blockstore_type"))
}
