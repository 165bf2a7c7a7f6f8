package io.briterex.clients

/** Layout of the Iceberg trees a lakeFS repository holds.
 *
 *  Each table has a pointer object on its branch,
 *  `<IcebergTablesPrefix><ns>[/namespaces/<ns2>...]/tables/<table><PointerPathSuffix>`, whose
 *  physical address is the table's current metadata file. Under the storage namespace the catalog
 *  writes metadata files under ManagedMetadataPrefix and engines write data and manifests under
 *  EngineTreePrefix, each followed by `<ns>[/namespaces/<ns2>...]/tables|views/<name>/...`.
 */
object IcebergCatalogUtils {
  val ManagedIcebergPrefix = "_iceberg/"
  val ManagedMetadataPrefix = s"${ManagedIcebergPrefix}metadata/"
  val EngineTreePrefix = s"${ManagedIcebergPrefix}engine/"
  val IcebergTablesPrefix = "_lakefs_catalog/iceberg/"
  val PointerPathSuffix = "/_pointer"
  val TablesDir = "tables"
  val ViewsDir = "views"
  val NamespacesDir = "namespaces"
}
