/*
 * Turns the command line and the Hadoop settings into the config of one of two jobs and runs it:
 * expire builds an ExpirerConfig for TableSnapshotsExpirer, and sweep builds a SweeperConfig for
 * StorageSweeper. run throws IllegalArgumentException for a bad command or a missing required
 * setting. main turns that into a message on stderr and exit status 2, and lets any other
 * exception pass through.
 */
package io.briterex.gc

import io.briterex.clients.{APIConfigurations, CatalogConfig, LakeFSContext}
import io.briterex.gc.IcebergCleanupCommons.{ExpirerConfig, SweeperConfig}
import org.apache.spark.sql.SparkSession

/** Starts a cleanup job: `expire <repo>` or `sweep <repo>`. Settings come from the Hadoop
 *  configuration, so `spark.hadoop.`-prefixed Spark settings reach it.
 */
object IcebergCleanup {
  private val Usage = "usage: IcebergCleanup expire <repo> | sweep <repo>"

  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder().appName("iceberg-cleanup").getOrCreate()
    try run(spark, args)
    catch {
      // Only argument and setting errors are caught here, and Spark is stopped first because
      // sys.exit never returns to the stop below.
      case e: IllegalArgumentException =>
        System.err.println(e.getMessage)
        spark.stop()
        sys.exit(2)
    }
    spark.stop()
  }

  def run(spark: SparkSession, args: Array[String]): Unit = {
    val conf = spark.sparkContext.hadoopConfiguration
    def required(key: String): String =
      // A setting that is present but empty counts as missing too.
      Option(conf.get(key)).filter(_.nonEmpty).getOrElse(throw new IllegalArgumentException(s"missing setting $key"))
    val gc = "lakefs.gc.iceberg."
    args match {
      // Exactly two arguments are accepted, so an extra argument or an unknown command falls
      // through to the usage error.
      case Array(command @ ("expire" | "sweep"), repo) =>
        val apiConf = APIConfigurations(
          required(LakeFSContext.ApiURLKey),
          required(LakeFSContext.ApiAccessKeyKey),
          required(LakeFSContext.ApiSecretKeyKey)
        )
        val logger = new IcebergCleanupLogger()
        if (command == "expire") {
          // The catalog reuses the lakeFS API keys. By default, snapshots older than 7 days may
          // go, at least 1 is kept, and nothing is staged.
          val expirerConf = ExpirerConfig(
            CatalogConfig(required("lakefs.iceberg.catalog.uri"), apiConf.accessKey, apiConf.secretKey),
            RetentionPolicy(conf.getInt(s"${gc}max_snapshot_age_days", 7), conf.getInt(s"${gc}min_snapshots_to_keep", 1)),
            conf.getBoolean(s"${gc}do_stage", false)
          )
          new TableSnapshotsExpirer(spark).expire(expirerConf, apiConf, repo)
        } else {
          // By default the sweeper marks without sweeping, and safety_age is 604800, which is
          // seven days counted in seconds.
          val sweeperConf = SweeperConfig(
            conf.get(s"${gc}region", "us-east-1"),
            conf.getInt(s"${gc}prepare_commits_timeout", 300),
            conf.getInt(s"${gc}safety_age", 7 * 24 * 60 * 60),
            conf.getBoolean(s"${gc}do_mark", true),
            conf.getBoolean(s"${gc}do_sweep", false),
            conf.getBoolean(s"${gc}dry_run", false),
            conf.get(s"${gc}mark_id", ""),
            conf.getInt(s"${gc}list_parallelism", 4),
            conf.getInt(s"${gc}sweep_parallelism", 4)
          )
          new StorageSweeper(spark, logger).sweep(sweeperConf, apiConf, repo)
        }
      case _ => throw new IllegalArgumentException(Usage)
    }
  }
}
