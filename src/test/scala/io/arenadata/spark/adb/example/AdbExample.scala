/*
 * Example: reads an ADB table through the data source in several ways, appends rows to it and reads
 * it back, on a local Spark session and the stand-in for ADB (start it first: stubs/start-adb.sh).
 * The tests share its session, options and SQL helper.
 */
package io.arenadata.spark.adb.example

import io.arenadata.spark.adb.stub.AdbStandInDriver
import org.apache.spark.sql.SparkSession

import java.util.Properties

object AdbExample {

  val options: Map[String, String] = Map("url" -> "jdbc:postgresql://127.0.0.1:5433/postgres",
    "driver" -> classOf[AdbStandInDriver].getName, "user" -> "postgres")

  def session(): SparkSession = SparkSession.builder.master("local[2]").appName("adb-example")
    .config("spark.driver.host", "127.0.0.1").config("spark.driver.bindAddress", "127.0.0.1")
    .config("spark.ui.enabled", "false").getOrCreate()

  // Runs statements on the database through the stand-in driver.
  def sql(statements: String*): Unit = {
    val properties = new Properties()
    properties.setProperty("user", options("user"))
    val connection = new AdbStandInDriver().connect(options("url"), properties)
    try statements.foreach(connection.prepareStatement(_).executeUpdate()) finally connection.close()
  }

  def main(args: Array[String]): Unit = {
    val spark = session()
    sql("DROP TABLE IF EXISTS example",
      "CREATE TABLE example (id int, name text, price numeric(10, 2), day date) DISTRIBUTED BY (id)",
      "INSERT INTO example SELECT i, 'item ' || i, i * 1.5, date '2026-01-01' + i FROM generate_series(1, 10) i")
    def read() = spark.read.format("adb").options(options + ("table" -> "example"))

    println("By segment:")
    read().load().show()
    println("By 3 ranges of id:")
    read().option("partition.column", "id").option("partition.count", 3).load().show()
    println("Price over 9:")
    read().load().where("price > 9").show()
    println(s"Count: ${read().load().count()}")

    spark.sql("SELECT 11 AS id, 'new' AS name, CAST(16.5 AS DECIMAL(10, 2)) AS price, DATE'2026-01-12' AS day")
      .write.format("adb").options(options + ("table" -> "example")).mode("append").save()
    println("After the append:")
    read().load().orderBy("id").show()
    spark.stop()
  }
}
