// Stand-in for the lakeFS server's Iceberg REST catalog (not lakeFS itself): a catalog whose table
// identifiers are (repo, branch, namespace levels..., table) and whose table operations keep each
// table's current metadata file as the physical address of a pointer object on that branch.
package io.briterex.stubs.lakefs

import org.apache.iceberg.{BaseMetastoreCatalog, BaseMetastoreTableOperations, TableMetadata, TableMetadataParser, TableOperations}
import org.apache.iceberg.catalog.TableIdentifier
import org.apache.iceberg.exceptions.CommitFailedException
import org.apache.iceberg.hadoop.HadoopFileIO
import org.apache.iceberg.io.FileIO

import java.nio.charset.StandardCharsets.UTF_8
import java.security.MessageDigest
import java.util.UUID

/** The layout the jobs read (the same values as io.briterex.clients.IcebergCatalogUtils). */
object Layout {
  val ManagedMetadataPrefix = "_iceberg/metadata/"
  val EngineTreePrefix = "_iceberg/engine/"
  val IcebergTablesPrefix = "_lakefs_catalog/iceberg/"
  val PointerPathSuffix = "/_pointer"

  /** `<ns1>[/namespaces/<ns2>...]/tables/<table>` of an identifier (repo, branch, ns..., table). */
  def tablePath(id: TableIdentifier): String =
    id.namespace.levels.drop(2).mkString("/namespaces/") + "/tables/" + id.name
}

class PointerCatalog(store: Store) extends BaseMetastoreCatalog {
  import Layout._

  private val fileIO = new HadoopFileIO(store.hadoopConf)

  override def name(): String = "lakefs"

  override protected def isValidIdentifier(id: TableIdentifier): Boolean = id.namespace.levels.length >= 3

  private def ns(id: TableIdentifier): String = store.repo(id.namespace.level(0)).ns

  override protected def defaultWarehouseLocation(id: TableIdentifier): String =
    s"${ns(id)}$EngineTreePrefix${tablePath(id)}"

  override protected def newTableOps(id: TableIdentifier): TableOperations = new PointerTableOperations(id)

  override def listTables(namespace: org.apache.iceberg.catalog.Namespace): java.util.List[TableIdentifier] =
    throw new UnsupportedOperationException("listTables")

  override def dropTable(id: TableIdentifier, purge: Boolean): Boolean = throw new UnsupportedOperationException("dropTable")

  override def renameTable(from: TableIdentifier, to: TableIdentifier): Unit =
    throw new UnsupportedOperationException("renameTable")

  private class PointerTableOperations(id: TableIdentifier) extends BaseMetastoreTableOperations {
    private val repo = id.namespace.level(0)
    private val branch = id.namespace.level(1)
    private val pointer = s"$IcebergTablesPrefix${tablePath(id)}$PointerPathSuffix"
    private var etag: Option[String] = None

    override protected def tableName(): String = id.toString

    /** Metadata files go to the managed metadata tree; data and manifests stay at the table's location. */
    override protected def writeNewMetadata(metadata: TableMetadata, newVersion: Int): String = {
      val location = f"${ns(id)}$ManagedMetadataPrefix${tablePath(id)}/metadata/$newVersion%05d-${UUID.randomUUID()}.metadata.json"
      TableMetadataParser.overwrite(metadata, fileIO.newOutputFile(location))
      location
    }

    override def io(): FileIO = fileIO

    override protected def doRefresh(): Unit = {
      val current = store.entries(repo, branch).get(pointer)
      etag = current.map(_.checksum)
      refreshFromMetadataLocation(current.map(_.address).orNull)
    }

    override protected def doCommit(base: TableMetadata, metadata: TableMetadata): Unit = {
      val location = writeNewMetadataIfRequired(base == null, metadata)
      val checksum = MessageDigest.getInstance("MD5").digest(location.getBytes(UTF_8)).map("%02x".format(_)).mkString
      val entry = ObjectEntry(location, checksum, fileIO.newInputFile(location).getLength, System.currentTimeMillis())
      try store.link(repo, branch, pointer, entry, if (base == null) None else etag, mustBeAbsent = base == null)
      catch {
        case e: ApiError if e.code == 412 =>
          throw new CommitFailedException("Table %s pointer moved since it was read", id)
      }
    }
  }
}
