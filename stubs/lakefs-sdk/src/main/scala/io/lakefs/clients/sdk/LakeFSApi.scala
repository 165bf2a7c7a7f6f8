// Stand-in for lakeFS's API client (not its published build): the HTTP calls ApiClient makes,
// as JSON over the stand-in server's /api/v1 routes. A non-2xx answer raises ApiException.
package io.lakefs.clients.sdk

import io.lakefs.clients.sdk.model._
import org.json4s._
import org.json4s.JsonDSL._
import org.json4s.native.JsonMethods.{compact, parse, render}

import java.net.URI
import java.net.URLEncoder
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.charset.StandardCharsets.UTF_8
import java.time.Duration
import java.util.Base64

class LakeFSApi(baseURL: String, accessKey: String, secretKey: String) {
  private val http = HttpClient.newHttpClient()
  private val auth =
    "Basic " + Base64.getEncoder.encodeToString(s"$accessKey:$secretKey".getBytes(UTF_8))
  private val DefaultTimeout = Duration.ofSeconds(60)

  private def enc(s: String): String = URLEncoder.encode(s, UTF_8)

  private def call(
      method: String,
      path: String,
      body: Option[JValue] = None,
      headers: Map[String, String] = Map.empty,
      timeout: Duration = DefaultTimeout
  ): JValue = {
    val builder = HttpRequest
      .newBuilder(URI.create(baseURL.stripSuffix("/") + path))
      .timeout(timeout)
      .header("Authorization", auth)
      .header("Content-Type", "application/json")
      .method(
        method,
        body.fold(HttpRequest.BodyPublishers.noBody())(b => HttpRequest.BodyPublishers.ofString(compact(render(b))))
      )
    headers.foreach { case (k, v) => builder.header(k, v) }
    val response = http.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    if (response.statusCode / 100 != 2) throw new ApiException(response.statusCode, response.body)
    if (response.body.isEmpty) JNothing else parse(response.body)
  }

  private def repoPath(repo: String) = s"/repositories/${enc(repo)}"

  def getRepository(repo: String): Repository = Models.repository(call("GET", repoPath(repo)))

  def getStorageConfig(storageId: String): StorageConfig =
    Models.storageConfig(call("GET", s"/config/storage?storage_id=${enc(storageId)}"))

  def listBranches(repo: String, showHidden: Boolean): Seq[Ref] =
    Models.refs(call("GET", s"${repoPath(repo)}/branches?show_hidden=$showHidden"))

  def listTags(repo: String): Seq[Ref] = Models.refs(call("GET", s"${repoPath(repo)}/tags"))

  def listObjects(repo: String, ref: String, prefix: String, after: String): ObjectStatsList =
    Models.objectStatsList(
      call("GET", s"${repoPath(repo)}/refs/${enc(ref)}/objects/ls?prefix=${enc(prefix)}&after=${enc(after)}")
    )

  def statObject(repo: String, ref: String, path: String): ObjectStats =
    Models.objectStats(call("GET", s"${repoPath(repo)}/refs/${enc(ref)}/objects/stat?path=${enc(path)}"))

  def linkPhysicalAddress(
      repo: String,
      branch: String,
      path: String,
      physicalAddress: String,
      checksum: String,
      sizeBytes: Long,
      ifMatch: String
  ): ObjectStats =
    Models.objectStats(
      call(
        "PUT",
        s"${repoPath(repo)}/branches/${enc(branch)}/staging/backing?path=${enc(path)}",
        Some(("physical_address" -> physicalAddress) ~ ("checksum" -> checksum) ~ ("size_bytes" -> sizeBytes)),
        Option(ifMatch).map("If-Match" -> _).toMap
      )
    )

  def getCommit(repo: String, commitID: String): Commit =
    Models.commit(call("GET", s"${repoPath(repo)}/commits/${enc(commitID)}"))

  def getMetaRangeLocation(repo: String, metaRangeID: String): String =
    Models.location(call("GET", s"${repoPath(repo)}/metadata/meta_range/${enc(metaRangeID)}"))

  def getRangeLocation(repo: String, rangeID: String): String =
    Models.location(call("GET", s"${repoPath(repo)}/metadata/range/${enc(rangeID)}"))

  def prepareGarbageCollectionCommits(repo: String, timeoutSeconds: Int): GarbageCollectionPrepareResponse =
    Models.gcCommits(
      call("POST", s"${repoPath(repo)}/gc/prepare_commits", timeout = Duration.ofSeconds(timeoutSeconds))
    )

  def prepareGarbageCollectionUncommitted(repo: String): PrepareGCUncommittedResponse =
    Models.gcUncommitted(call("POST", s"${repoPath(repo)}/gc/prepare_uncommitted"))
}
