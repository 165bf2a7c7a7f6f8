/*
 * Runs the Azure bulk remover against a local blob storage emulator on a free port. It uploads
 * three blobs, then deletes two of them together with a key that has no blob. It checks the
 * outcome reported for each key and which blobs remain. The remover is built the way jobs build
 * it, through StorageClients and BulkRemoverFactory, with the account key passed as a broadcast
 * Hadoop setting.
 */
package io.briterex.gc

import com.azure.storage.blob.BlobServiceClientBuilder
import com.azure.storage.common.StorageSharedKeyCredential
import io.briterex.clients.{BulkRemoverFactory, ConfigMapper, StorageClients, StorageUtils}
import io.briterex.gc.Lake.spark
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import java.io.ByteArrayInputStream
import java.nio.file.Files

class AzureRemoverTest {
  // The storage emulator's own account and its published key.
  private val Account = "devstoreaccount1"
  private val Key = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw=="

  private def azurite(): Int = {
    val port = Lake.freePort()
    val process = new ProcessBuilder(
      "node", "../stubs/node_modules/.bin/azurite-blob", "--blobHost", "127.0.0.1", "--blobPort", port.toString,
      "--location", Files.createTempDirectory("azurite").toString, "--silent", "--skipApiVersionCheck", "--disableTelemetry"
    ).inheritIO().start()
    // The hook ends the emulator process when the test JVM exits.
    sys.addShutdownHook(process.destroy())
    Lake.await(port)
    port
  }

  @Test
  def azureRemoverDeletesThroughBlobBatchAndReportsRemovedURLs(): Unit = {
    val endpoint = s"http://127.0.0.1:${azurite()}/$Account"
    val container = new BlobServiceClientBuilder().endpoint(endpoint)
      .credential(new StorageSharedKeyCredential(Account, Key)).buildClient().createBlobContainer("lake")
    val keys = Seq("a", "b", "c").map(n => s"_iceberg/engine/db/tables/t/data/$n.parquet")
    keys.foreach(k => container.getBlobClient(s"repo/$k").upload(new ByteArrayInputStream(Array[Byte](1)), 1))
    // The namespace is path-style on a host that is not a blob host, so azureClient takes the
    // account from the first path segment and keeps it in the endpoint.
    val namespace = s"$endpoint/lake/repo/"
    val configMapper = new ConfigMapper(
      spark.sparkContext.broadcast(Array(s"fs.azure.account.key.$Account.dfs.core.windows.net" -> Key))
    )
    val remover = BulkRemoverFactory(StorageClients(StorageUtils.StorageTypeAzure, configMapper, namespace, "us-east-1"), namespace)

    // The sub-request for the missing key fails, so that key is left out of the removed URLs and
    // comes back as not deleted.
    val chunk = Seq(keys(0), keys(1), "_iceberg/engine/db/tables/t/data/missing.parquet")
    val removed = remover.deleteObjects(chunk, namespace)

    assertEquals(
      Seq(true, true, false),
      IcebergFilesRemover.setDeleteChunkOutcome(chunk, removed, namespace).map(_.deleted)
    )
    assertEquals(Seq(false, false, true), keys.map(k => container.getBlobClient(s"repo/$k").exists().booleanValue))
  }
}
