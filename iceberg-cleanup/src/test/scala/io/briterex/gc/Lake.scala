/*
 * Starts the test environment once per JVM and gives tests helpers that build on it. It runs an S3
 * mock server as a child JVM, an in-process lakeFS server over that storage, a local SparkSession
 * and an Iceberg REST catalog client. Each is a lazy val, so first use starts it and the chain
 * behind it. For example, touching spark reads apiURL, which starts server, whose store needs
 * hadoopConf, whose settings start the S3 mock. Shutdown hooks stop the child process and the
 * server when the JVM exits.
 */
package io.briterex.gc

import io.briterex.clients.{APIConfigurations, CatalogConfig, IcebergCatalogUtils}
import io.briterex.stubs.lakefs.{LakeFSServer, Store}
import org.apache.hadoop.conf.Configuration
import org.apache.iceberg.{DataFile, DataFiles, FileFormat, PartitionSpec, Schema, Table}
import org.apache.iceberg.catalog.{Namespace, TableIdentifier}
import org.apache.iceberg.rest.RESTCatalog
import org.apache.iceberg.types.Types
import org.apache.spark.sql.SparkSession

import java.net.{ServerSocket, Socket}
import java.nio.file.Files
import java.util.UUID
import scala.jdk.CollectionConverters._

/** The hosts of the tests: S3Mock on a free local port, the lakeFS stand-in in process on that
 *  storage, a local SparkSession set up as the jobs' start expects, and an engine-side catalog.
 */
object Lake {
  /**
   * Credentials the lakeFS server checks; the same pair goes into the API settings, the Spark
   * configuration and the catalog's Basic auth header.
   */
  val AccessKey = "test-access-key"
  val SecretKey = "test-secret-key"
  val Bucket = "lake"

  /**
   * Binds port 0 so the OS picks a free port, then closes the socket and returns the port number
   * for the mock to listen on.
   */
  def freePort(): Int = {
    val socket = new ServerSocket(0)
    try socket.getLocalPort
    finally socket.close()
  }

  /**
   * Polls up to 100 times with 200 ms sleeps after each refused connect, about 20 s in all; find
   * stops at the first successful connect, and the IllegalStateException fires only if none
   * succeeds.
   */
  def await(port: Int): Unit =
    (1 to 100).find { _ =>
      scala.util.Try(new Socket("127.0.0.1", port).close()).isSuccess || { Thread.sleep(200); false }
    }.getOrElse(throw new IllegalStateException(s"nothing listens on $port"))

  /**
   * Launches the mock jar from target/s3mock in a new java process, with its S3 port set to the
   * free port and its other server port set to 0 so it does not take a fixed port.
   */
  lazy val s3Endpoint: String = {
    val port = freePort()
    val process = new ProcessBuilder(
      s"${System.getProperty("java.home")}/bin/java", "-jar", "target/s3mock/s3mock.jar",
      s"--com.adobe.testing.s3mock.httpPort=$port", "--server.port=0", "--server.address=127.0.0.1"
    )
    // Creates the bucket at startup and stores objects in a fresh temp directory, so every test
    // JVM begins with an empty lake bucket.
    process.environment().put("COM_ADOBE_TESTING_S3MOCK_STORE_INITIAL_BUCKETS", Bucket)
    process.environment().put("COM_ADOBE_TESTING_S3MOCK_STORE_ROOT", Files.createTempDirectory("s3mock").toString)
    // Stdout is discarded, while stderr reaches the test output.
    val started = process.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    sys.addShutdownHook(started.destroy())
    await(port)
    s"http://127.0.0.1:$port"
  }

  lazy val hadoopSettings: Map[String, String] = Map(
    "fs.s3.impl" -> "org.apache.hadoop.fs.s3a.S3AFileSystem",
    "fs.s3a.endpoint" -> s3Endpoint,
    "fs.s3a.path.style.access" -> "true",
    "fs.s3a.connection.ssl.enabled" -> "false",
    "fs.s3a.attempts.maximum" -> "2",
    "fs.s3a.retry.limit" -> "2",
    "fs.s3a.access.key" -> "test",
    "fs.s3a.secret.key" -> "test",
    "fs.s3a.aws.credentials.provider" -> "org.apache.hadoop.fs.s3a.SimpleAWSCredentialsProvider"
  )

  lazy val hadoopConf: Configuration = {
    val conf = new Configuration()
    hadoopSettings.foreach { case (k, v) => conf.set(k, v) }
    conf
  }

  /** Commits older than this many days are expired by the stand-in's GC, unless they head a branch. */
  val RetentionDays = 7

  /**
   * The server's storage, with blockstore type "s3", and commits older than RetentionDays expire.
   */
  lazy val store = new Store(hadoopConf, "s3", RetentionDays)
  lazy val server: LakeFSServer = {
    // Port 0 lets the server choose; boundPort below reads the port it actually got.
    val s = new LakeFSServer(store, 0, AccessKey, SecretKey).start()
    sys.addShutdownHook(s.stop())
    s
  }
  /**
   * The API and the Iceberg catalog share the server's port under different path roots.
   */
  lazy val apiURL = s"http://127.0.0.1:${server.boundPort}/api/v1"
  lazy val catalogURI = s"http://127.0.0.1:${server.boundPort}/iceberg"
  def apiConf: APIConfigurations = APIConfigurations(apiURL, AccessKey, SecretKey)
  def catalogConf: CatalogConfig = CatalogConfig(catalogURI, AccessKey, SecretKey)

  /**
   * Two local threads, no UI, and loopback addresses only.
   */
  lazy val spark: SparkSession = {
    val builder = SparkSession.builder().master("local[2]").appName("iceberg-cleanup-test")
      .config("spark.ui.enabled", "false")
      .config("spark.driver.host", "127.0.0.1")
      .config("spark.driver.bindAddress", "127.0.0.1")
      .config("spark.sql.shuffle.partitions", "4")
      .config("spark.hadoop.lakefs.api.url", apiURL)
      .config("spark.hadoop.lakefs.api.access_key", AccessKey)
      .config("spark.hadoop.lakefs.api.secret_key", SecretKey)
      .config("spark.hadoop.lakefs.iceberg.catalog.uri", catalogURI)
    // Every spark.hadoop.* key lands in sparkContext.hadoopConfiguration. That is where
    // LakeFSContext.newDF reads lakefs.api.url and its keys, and where the jobs read the S3
    // settings. getOrCreate returns a session that already exists.
    val session = hadoopSettings.foldLeft(builder) { case (b, (k, v)) => b.config(s"spark.hadoop.$k", v) }.getOrCreate()
    session.sparkContext.setLogLevel("WARN")
    session
  }

  /** Sets the cleanup settings under lakefs.gc.iceberg. for the next run. */
  def configure(settings: (String, Any)*): Unit =
    // Writes into the shared Hadoop configuration, so a value stays set for later runs until it is
    // overwritten. Values are passed through toString, so true becomes "true".
    settings.foreach { case (k, v) => spark.sparkContext.hadoopConfiguration.set(s"lakefs.gc.iceberg.$k", v.toString) }

  def newRepo(name: String): String = {
    val repo = s"$name-${UUID.randomUUID().toString.take(8)}"
    store.createRepository(repo, s"s3://$Bucket/$repo", "main")
    repo
  }

  /** An engine's catalog: Iceberg's RESTCatalog on the stand-in, writing files through Hadoop. */
  lazy val engine: RESTCatalog = {
    val catalog = new RESTCatalog()
    // The configuration is set before initialize, so the HadoopFileIO the catalog builds writes
    // through the S3 mock.
    catalog.setConf(hadoopConf)
    catalog.initialize(
      "engine",
      Map(
        "uri" -> catalogURI,
        "io-impl" -> "org.apache.iceberg.hadoop.HadoopFileIO",
        "rest-metrics-reporting-enabled" -> "false",
        "header.Authorization" -> s"Basic ${java.util.Base64.getEncoder.encodeToString(s"$AccessKey:$SecretKey".getBytes)}"
      ).asJava
    )
    catalog
  }

  val schema = new Schema(Types.NestedField.required(1, "id", Types.LongType.get()))

  def tableID(repo: String, branch: String, name: String, namespace: String*): TableIdentifier =
    // The namespace starts with repository and branch, then the table's own namespace levels;
    // tableID("r", "main", "t1", "db") yields r.main.db.t1.
    TableIdentifier.of(Namespace.of(Seq(repo, branch) ++ namespace: _*), name)

  def createTable(id: TableIdentifier, properties: Map[String, String] = Map.empty, location: String = null): Table =
    // location defaults to null, so no location is given unless the caller passes one.
    engine.buildTable(id, schema).withProperties(properties.asJava).withLocation(location).create()

  /** Appends one data file to the table, written under the table's location; returns it. */
  def append(table: Table): DataFile = {
    // The file holds the four bytes "data", which matches withFileSizeInBytes(4) below.
    val path = s"${table.location}/data/${UUID.randomUUID()}.parquet"
    val out = table.io.newOutputFile(path).create()
    out.write("data".getBytes)
    out.close()
    val file = DataFiles.builder(PartitionSpec.unpartitioned()).withPath(path)
      .withFileSizeInBytes(4).withRecordCount(1).withFormat(FileFormat.PARQUET).build()
    // Committing the append creates a new snapshot of the table.
    table.newAppend().appendFile(file).commit()
    file
  }

  def pointerPath(namespace: String, table: String): String =
    // Handles a single namespace level only; pointerPath("db", "t3") gives
    // "_lakefs_catalog/iceberg/db/tables/t3/_pointer".
    s"${IcebergCatalogUtils.IcebergTablesPrefix}$namespace/tables/$table${IcebergCatalogUtils.PointerPathSuffix}"
}
