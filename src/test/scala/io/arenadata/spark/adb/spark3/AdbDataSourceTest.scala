/*
 * The read and write jobs through spark.read and df.write with format "adb", on the stand-in for ADB.
 */
package io.arenadata.spark.adb.spark3

import io.arenadata.spark.adb.example.AdbExample.{options, session, sql}
import io.arenadata.spark.adb.spark3.partition.{AdbCountInputPartition, AdbInputPartition}
import io.arenadata.spark.adb.stub.AdbStandInDriver
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.execution.datasources.v2.BatchScanExec
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.math.BigDecimal
import java.sql.{Date, Timestamp}

class AdbDataSourceTest {

  /**
   * Runs the table setup once, before the session is built, the first time any test touches
   * `spark`. Row 1's name holds the '|' delimiter, a quote and a newline to exercise CSV quoting,
   * and row 3 is all NULL. ANALYZE gives the statistics the row-count test needs, sink is created
   * with a different distribution, and strict exists for the rejected write.
   */
  private lazy val spark = {
    sql("DROP TABLE IF EXISTS items, sink, strict",
      "CREATE TABLE items (id int, name text, price numeric(10, 2), flag boolean, day date, at timestamp, grp int) DISTRIBUTED BY (id)",
      "INSERT INTO items VALUES (1, 'a|b \"q\"\nline', 1.50, true, '2026-01-31', '2026-01-31 10:00:00.123', 1), (2, '', 0, false, '2026-02-01', '2026-02-01 00:00:00', 1), (3, NULL, NULL, NULL, NULL, NULL, NULL)",
      "INSERT INTO items SELECT i, 'n' || i, i, i % 2 = 0, date '2026-01-01' + i, timestamp '2026-01-01' + i * interval '1 hour', i % 3 FROM generate_series(4, 20) i",
      "ANALYZE items", "CREATE TABLE sink (LIKE items) DISTRIBUTED RANDOMLY", "CREATE TABLE strict (id int NOT NULL)")
    session()
  }

  private def read(extra: (String, String)*): DataFrame = spark.read.format("adb").options(options ++ extra + ("table" -> "items")).load()

  /**
   * Takes the input partitions of the first batch scan in the physical plan; `.get` throws if the
   * plan contains no BatchScanExec.
   */
  private def partitions(df: DataFrame) = df.queryExecution.executedPlan.collectFirst { case x: BatchScanExec => x.inputPartitions }.get

  /**
   * Sorting the first column makes the check independent of partition order; a Range equals any
   * Seq with the same elements.
   */
  private def assertIds(expected: Range, df: DataFrame): Unit = assertEquals(expected, df.collect().map(_.getInt(0)).sorted.toSeq)

  private def rows(df: DataFrame) = df.collect().sortBy(_.getInt(0)).toSeq

  @Test def readsEveryValueOnePartitionPerSegment(): Unit = {
    assertEquals(2, partitions(read()).size)
    assertEquals(Seq(Row(1, "a|b \"q\"\nline", new BigDecimal("1.50"), true, Date.valueOf("2026-01-31"), Timestamp.valueOf("2026-01-31 10:00:00.123"), 1),
      Row(2, "", new BigDecimal("0.00"), false, Date.valueOf("2026-02-01"), Timestamp.valueOf("2026-02-01 00:00:00"), 1),
      Row(3, null, null, null, null, null, null)), rows(read()).take(3))
    assertIds(1 to 20, read())
  }

  @Test def readsByEachPartitioning(): Unit = {
    // Each option set is paired with the partition count it must produce, and every layout must
    // still return all 20 ids exactly once.
    for ((extra, count) <- Seq(Seq("partition.count" -> "3") -> 3, Seq("partition.count" -> "4", "partition.hashFunction" -> "id") -> 4,
      Seq("partition.column" -> "grp") -> 4, Seq("partition.column" -> "price", "partition.count" -> "3") -> 3,
      Seq("partition.column" -> "day", "partition.count" -> "2") -> 2)) {
      assertEquals(count, partitions(read(extra: _*)).size, extra.toString)
      assertIds(1 to 20, read(extra: _*))
    }
    assertEquals(20, read("partition.column" -> "id", "partition.count" -> "2").select("name").collect().length)
    // A text partition column is accepted when the read is built and rejected only once the query
    // runs.
    val error = assertThrows(classOf[RuntimeException], () => read("partition.column" -> "name", "partition.count" -> "2").collect())
    assertEquals("Partition column type should be numeric, date or timestamp, but string found.", error.getMessage)
  }

  @Test def pushesFiltersIntoPartitionsAndRows(): Unit = {
    // Ids 1 and 2 both have grp 1, and the test expects the scan to keep a single partition for
    // them.
    val filtered = read("partition.column" -> "grp").where("id < 3 AND name IS NOT NULL")
    assertEquals(1, partitions(filtered).size)
    assertIds(1 to 2, filtered)
  }

  @Test def countsWithoutGpfdist(): Unit = {
    // An empty projection must plan only count partitions, with no row transfer.
    assertTrue(partitions(read().select()).forall(_.isInstanceOf[AdbCountInputPartition]))
    assertEquals(20, read().count())
    // The expected count is 8: ids 1 and 2, plus 4, 7, 10, 13, 16 and 19 from the generated rows,
    // where i % 3 = 1.
    assertEquals(8, read().where("grp = 1").count())
  }

  @Test def reportsStatisticsAndDistribution(): Unit = {
    // This relies on the ANALYZE run during setup.
    assertEquals(Some(BigInt(20)), read().queryExecution.optimizedPlan.stats.rowCount)
    // The key comes from DISTRIBUTED BY (id). When id is not selected, the partition reports no
    // distribution.
    assertEquals(List("id"), partitions(read()).head.asInstanceOf[AdbInputPartition].targetTableDistribution)
    assertEquals(Nil, partitions(read().select("name")).head.asInstanceOf[AdbInputPartition].targetTableDistribution)
  }

  @Test def failsWithoutActivePrimarySegments(): Unit = {
    // Forces the one-time setup before the segments are marked down. The finally block sets the
    // status back to 'u', because later tests share the same catalog.
    spark
    sql("UPDATE gp_segment_configuration SET status = 'd'")
    try assertEquals("Cannot find adb active primary segments",
      assertThrows(classOf[RuntimeException], () => read().collect()).getMessage)
    finally sql("UPDATE gp_segment_configuration SET status = 'u'")
  }

  @Test def appendsRowsOfEveryType(): Unit = {
    read().write.format("adb").options(options + ("table" -> "sink")).mode("append").save()
    assertEquals(rows(read()), rows(read("table" -> "sink")))
  }

  @Test def failsAWriteThatTheDatabaseRejects(): Unit = {
    val error = assertThrows(classOf[Exception], () => spark.sql("SELECT CAST(NULL AS INT) AS id")
      .write.format("adb").options(options + ("table" -> "strict")).mode("append").save())
    assertTrue(error.getMessage.contains("null value in column \"id\""), error.getMessage)
    assertTrue(AdbStandInDriver.externals.isEmpty)
  }
}
