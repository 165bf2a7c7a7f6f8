// Stand-in for the lakeFS server (not lakeFS itself): its API under /api/v1 and its Iceberg REST
// catalog under /iceberg, on the JDK's HTTP server, with basic authentication by one key pair.
package io.briterex.stubs.lakefs

import com.fasterxml.jackson.annotation.{JsonAutoDetect, PropertyAccessor}
import com.fasterxml.jackson.databind.{DeserializationFeature, ObjectMapper, PropertyNamingStrategies}
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.apache.hadoop.conf.Configuration
import org.apache.iceberg.catalog.TableIdentifier
import org.apache.iceberg.exceptions._
import org.apache.iceberg.rest.{CatalogHandlers, RESTSerializers, RESTUtil}
import org.apache.iceberg.rest.requests.{CreateTableRequest, UpdateTableRequest}
import org.apache.iceberg.rest.responses.{ConfigResponse, ErrorResponse}
import org.json4s._
import org.json4s.JsonDSL._
import org.json4s.native.JsonMethods.{compact, parse, render}

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64
import java.util.concurrent.Executors

class LakeFSServer(store: Store, port: Int, accessKey: String, secretKey: String) {
  private implicit val formats: Formats = DefaultFormats
  private val catalog = new PointerCatalog(store)
  private val mapper = new ObjectMapper()
    .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
    .setPropertyNamingStrategy(PropertyNamingStrategies.KEBAB_CASE)
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
  RESTSerializers.registerAll(mapper)

  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
  server.setExecutor(Executors.newFixedThreadPool(16))
  server.createContext("/", (exchange: HttpExchange) => handle(exchange))

  def start(): LakeFSServer = { server.start(); this }
  def stop(): Unit = server.stop(0)
  def boundPort: Int = server.getAddress.getPort

  private val expectedAuth = "Basic " + Base64.getEncoder.encodeToString(s"$accessKey:$secretKey".getBytes(UTF_8))

  private def handle(exchange: HttpExchange): Unit = {
    val path = exchange.getRequestURI.getRawPath
    val catalogCall = path.startsWith("/iceberg/")
    val (status, body) =
      try {
        if (exchange.getRequestHeaders.getFirst("Authorization") != expectedAuth) throw new ApiError(401, "unauthorized")
        val request = new String(exchange.getRequestBody.readAllBytes(), UTF_8)
        if (catalogCall) catalogRoute(exchange.getRequestMethod, path.stripPrefix("/iceberg"), request)
        else (200, compact(render(apiRoute(exchange, path.stripPrefix("/api/v1"), request))))
      } catch {
        case e: Exception if catalogCall => catalogError(e)
        case e: ApiError                 => (e.code, compact(render("message" -> e.getMessage)))
        case e: Exception                => (500, compact(render("message" -> e.toString)))
      }
    val bytes = body.getBytes(UTF_8)
    exchange.getResponseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, if (bytes.isEmpty) -1 else bytes.length)
    if (bytes.nonEmpty) exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  private def query(exchange: HttpExchange): Map[String, String] =
    Option(exchange.getRequestURI.getRawQuery).toSeq
      .flatMap(_.split('&'))
      .map(_.split("=", 2))
      .map(kv => URLDecoder.decode(kv(0), UTF_8) -> URLDecoder.decode(kv.lift(1).getOrElse(""), UTF_8))
      .toMap

  private def entryJson(path: String, e: ObjectEntry): JValue =
    ("path" -> path) ~ ("physical_address" -> e.address) ~ ("checksum" -> e.checksum) ~
      ("size_bytes" -> e.size) ~ ("mtime" -> e.mtime / 1000)

  private def repoJson(r: Repo): JValue =
    ("id" -> r.id) ~ ("storage_namespace" -> r.storageNamespace) ~ ("storage_id" -> store.StorageID) ~
      ("default_branch" -> r.defaultBranch)

  private def commitJson(c: CommitRecord): JValue =
    ("id" -> c.id) ~ ("meta_range_id" -> c.metaRangeID) ~ ("parents" -> c.parents) ~ ("creation_date" -> c.creationDate / 1000)

  private def refsJson(refs: Iterable[(String, String)]): JValue =
    "results" -> refs.map { case (id, commit) => ("id" -> id) ~ ("commit_id" -> commit) }.toList

  private def apiRoute(exchange: HttpExchange, path: String, request: String): JValue = {
    val q = query(exchange)
    lazy val body = if (request.isEmpty) JObject() else parse(request)
    def field(name: String): String = (body \ name).extractOrElse[String]("")
    val segments = path.split('/').filter(_.nonEmpty).map(URLDecoder.decode(_, UTF_8)).toList
    (exchange.getRequestMethod, segments) match {
      case ("GET", List("config", "storage")) =>
        ("blockstore_type" -> store.blockstoreType) ~ ("storage_id" -> store.StorageID)
      case ("POST", List("repositories")) =>
        val branch = Some(field("default_branch")).filter(_.nonEmpty).getOrElse("main")
        repoJson(store.createRepository(field("name"), field("storage_namespace"), branch))
      case ("GET", List("repositories", repo)) => repoJson(store.repo(repo))
      case ("GET", List("repositories", repo, "branches")) =>
        val showHidden = q.get("show_hidden").contains("true")
        refsJson(store.repo(repo).branches.filter(showHidden || !_._2.hidden).map { case (n, b) => n -> b.head })
      case ("POST", List("repositories", repo, "branches")) =>
        val b = store.createBranch(repo, field("name"), field("source"), (body \ "hidden").extractOrElse[Boolean](false))
        ("id" -> field("name")) ~ ("commit_id" -> b.head)
      case ("GET", List("repositories", repo, "tags")) => refsJson(store.repo(repo).tags)
      case ("POST", List("repositories", repo, "tags")) =>
        ("id" -> field("id")) ~ ("commit_id" -> store.createTag(repo, field("id"), field("ref")))
      case ("GET", List("repositories", repo, "refs", ref, "objects", "ls")) =>
        val prefix = q.getOrElse("prefix", "")
        val amount = q.get("amount").map(_.toInt).getOrElse(1000)
        val after = q.getOrElse("after", "")
        // from the later of prefix and after, so no entry before the prefix is walked
        val matching = store.entries(repo, ref).iteratorFrom(if (after > prefix) after else prefix)
          .filter(_._1 > after).takeWhile(_._1.startsWith(prefix)).take(amount + 1).toList
        val page = matching.take(amount)
        ("pagination" -> ("has_more" -> (matching.size > amount)) ~ ("next_offset" -> page.lastOption.fold("")(_._1))) ~
          ("results" -> page.map { case (p, e) => entryJson(p, e) })
      case ("GET", List("repositories", repo, "refs", ref, "objects", "stat")) =>
        val p = q.getOrElse("path", "")
        entryJson(p, store.entries(repo, ref).getOrElse(p, throw new ApiError(404, s"$p not found")))
      case ("PUT", List("repositories", repo, "branches", branch, "staging", "backing")) =>
        val p = q.getOrElse("path", "")
        val entry = ObjectEntry(field("physical_address"), field("checksum"), (body \ "size_bytes").extractOrElse[Long](0L), System.currentTimeMillis())
        entryJson(p, store.link(repo, branch, p, entry, Option(exchange.getRequestHeaders.getFirst("If-Match")), mustBeAbsent = false))
      case ("POST", List("repositories", repo, "branches", branch, "commits")) =>
        commitJson(store.commit(repo, branch, field("message"), (body \ "date").extractOpt[Long].map(_ * 1000)))
      case ("GET", List("repositories", repo, "commits", id)) => commitJson(store.commitOf(store.repo(repo), id))
      case ("GET", List("repositories", repo, "metadata", "meta_range", id)) =>
        "location" -> store.repo(repo).metaRanges.getOrElse(id, throw new ApiError(404, s"metarange $id not found"))
      case ("GET", List("repositories", repo, "metadata", "range", id)) =>
        "location" -> store.repo(repo).ranges.getOrElse(id, throw new ApiError(404, s"range $id not found"))
      case ("POST", List("repositories", repo, "gc", "prepare_commits")) =>
        "gc_commits_location" -> store.prepareGCCommits(repo)
      case ("POST", List("repositories", repo, "gc", "prepare_uncommitted")) =>
        "gc_uncommitted_location" -> store.prepareGCUncommitted(repo)
      case (method, _) => throw new ApiError(404, s"no route $method $path")
    }
  }

  /** The catalog's routes: config, create, load and commit table. */
  private def catalogRoute(method: String, path: String, request: String): (Int, String) = {
    val segments = path.split('/').filter(_.nonEmpty).toList
    def ident(ns: String, table: String) =
      TableIdentifier.of(RESTUtil.decodeNamespace(ns), URLDecoder.decode(table, UTF_8))
    val response = (method, segments) match {
      case ("GET", List("v1", "config")) => ConfigResponse.builder().build()
      case ("POST", List("v1", "namespaces", ns, "tables")) =>
        CatalogHandlers.createTable(
          catalog,
          RESTUtil.decodeNamespace(ns),
          mapper.readValue(request, classOf[CreateTableRequest])
        )
      case ("GET", List("v1", "namespaces", ns, "tables", table)) => CatalogHandlers.loadTable(catalog, ident(ns, table))
      case ("POST", List("v1", "namespaces", ns, "tables", table)) =>
        CatalogHandlers.updateTable(catalog, ident(ns, table), mapper.readValue(request, classOf[UpdateTableRequest]))
      case _ => throw new ApiError(404, s"no route $method $path")
    }
    (200, mapper.writeValueAsString(response))
  }

  private def catalogError(e: Exception): (Int, String) = {
    val code = e match {
      case a: ApiError => a.code
      case _: NoSuchTableException | _: NoSuchNamespaceException => 404
      case _: AlreadyExistsException | _: CommitFailedException  => 409
      case _: ValidationException | _: IllegalArgumentException  => 400
      case _: UnsupportedOperationException                      => 406
      case _                                                     => 500
    }
    if (code == 500) e.printStackTrace()
    val errorType = if (code == 404) classOf[NoSuchTableException].getSimpleName else e.getClass.getSimpleName
    (code, mapper.writeValueAsString(ErrorResponse.builder().responseCode(code).withType(errorType).withMessage(e.getMessage).build()))
  }
}

/** Starts the stand-in: `key=value` arguments set port, access_key, secret_key, blockstore_type and
 *  retention_days; every other key (fs.s3a.endpoint, ...) goes to the Hadoop configuration the
 *  stand-in reads and writes storage with.
 */
object LakeFSServer {
  def main(args: Array[String]): Unit = {
    val settings = args.map(_.split("=", 2)).collect { case Array(k, v) => k -> v }.toMap
    val hadoopConf = new Configuration()
    hadoopConf.set("fs.s3.impl", "org.apache.hadoop.fs.s3a.S3AFileSystem")
    settings.filter(_._1.startsWith("fs.")).foreach { case (k, v) => hadoopConf.set(k, v) }
    val store = new Store(hadoopConf, settings.getOrElse("blockstore_type", "s3"), settings.getOrElse("retention_days", "7").toInt)
    val server = new LakeFSServer(
      store,
      settings.getOrElse("port", "8000").toInt,
      settings.getOrElse("access_key", "AKIAIOSFODNN7EXAMPLE"),
      settings.getOrElse("secret_key", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY")
    ).start()
    println(s"lakeFS stand-in listening on http://127.0.0.1:${server.boundPort}")
  }
}
