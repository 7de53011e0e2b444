/*
 * Appends one task's rows to the table through gpfdist: on commit the task serves the rows as CSV
 * on its own gpfdist server, makes a readable external table that points at it, and runs
 * INSERT INTO the table SELECT * FROM it. The external table is dropped whatever the statement
 * does, and the statement's error fails the task.
 */
package io.arenadata.spark.adb.spark3.writer

import com.twitter.finagle.Service
import com.twitter.finagle.http.{Request, Response}
import com.twitter.util.Future
import com.univocity.parsers.csv.CsvWriter
import io.arenadata.spark.adb.gpfdist.finagle.filter.FinagleGpfdistResponseCsvContentTypeFilter
import io.arenadata.spark.adb.gpfdist.finagle.server.FinagleGpfdistServer
import io.arenadata.spark.adb.gpfdist.processing.setting.CsvSettingsFactory
import io.arenadata.spark.adb.gpfdist.server.header.GpfdistReadableRequestHeader
import io.arenadata.spark.adb.jdbc.context.JdbcContext
import io.arenadata.spark.adb.jdbc.service.JdbcService
import io.arenadata.spark.adb.spark3.catalog.identifier.AdbTableIdentifier
import io.arenadata.spark.adb.spark3.context.AdbTableContext
import io.arenadata.spark.adb.spark3.dialect.AdbDialect
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.util.DateTimeUtils
import org.apache.spark.sql.connector.write.{DataWriter, WriterCommitMessage}
import org.apache.spark.sql.types.{DateType, DecimalType, StructType, TimestampType}

import java.io.StringWriter
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicBoolean
import scala.collection.mutable.ArrayBuffer

/**
 * Rows are buffered in memory, and the database is contacted only in commit.
 */
class AdbDataWriter(context: AdbTableContext, schema: StructType, applicationId: String, partitionId: Int, taskId: Long)
  extends DataWriter[InternalRow] with Logging {

  private val options = context.genericConnectorOptions
  /**
   * Holds every row of the task until commit.
   */
  private val rows = ArrayBuffer.empty[InternalRow]
  // The first segment's GET takes every row; the others get an empty body.
  private val served = new AtomicBoolean(false)

  /**
   * Spark may reuse the InternalRow object between calls, so a copy is stored; without it, the
   * buffer could end up holding the same object many times.
   */
  override def write(record: InternalRow): Unit = rows.addOne(record.copy())

  /**
   * A null cell stays null so the CSV field is empty. Dates are days from the epoch, so 0 becomes
   * 1970-01-01. Timestamps are microseconds, and decimals are written as plain strings, so 1E+3
   * becomes 1000.
   */
  private def text(row: InternalRow, i: Int): String = if (row.isNullAt(i)) null else schema(i).dataType match {
    case DateType => LocalDate.ofEpochDay(row.getInt(i)).toString
    case TimestampType => DateTimeUtils.toJavaTimestamp(row.getLong(i)).toString
    case x: DecimalType => row.getDecimal(i, x.precision, x.scale).toJavaBigDecimal.toPlainString
    case x => row.get(i, x).toString
  }

  /**
   * Each GET's headers give the CSV format used to write the body. This service is passed to the
   * server only in commit.
   */
  private val service = Service.mk[Request, Response] { request =>
    val header = GpfdistReadableRequestHeader(FinagleGpfdistServer.headers(request))
    if (options.debugMode.value) logInfo(header.toString)
    val response = Response()
    // getAndSet makes exactly one request, including one of several concurrent ones, claim the
    // rows, so no row is sent twice.
    if (!served.getAndSet(true)) {
      val body = new StringWriter
      val writer = new CsvWriter(body, CsvSettingsFactory.of(header.gpcsvFormat.get))
      // Fields are written in the DataFrame's column order and matched to the table's columns by
      // position.
      rows.foreach(row => writer.writeRow(schema.indices.map(text(row, _)).toArray: _*))
      writer.close()
      response.contentString = body.toString
    }
    Future.value(response)
  }

  /**
   * The order is: create the external table, insert, then drop. The drop is in a finally block, so
   * it runs when the INSERT fails, and an error still propagates and fails the task.
   */
  override def commit(): WriterCommitMessage = {
    val table = AdbTableIdentifier(options.adbDbSchemaName.value, options.adbDbTableName.value)
    val externalTable = table.generateExternalTableIdent(applicationId, partitionId, taskId.toString)
    val jdbcService = new JdbcService(JdbcContext(options))
    val server = new FinagleGpfdistServer(new FinagleGpfdistResponseCsvContentTypeFilter andThen service)
    try {
      // The column list comes from the database in attnum order, so SELECT * from the external
      // table lines up with the target table.
      val columns = jdbcService.getAdbTableMetadata(table).map { case (name, dbType) => s"${AdbDialect.quoteIdentifier(name)} $dbType" }
      jdbcService.execute(s"CREATE READABLE EXTERNAL TABLE $externalTable (${columns.mkString(", ")}) " +
        s"LOCATION ('${server.location(externalTable.name())}') FORMAT 'CSV' (DELIMITER '|')")
      // During this statement the segments fetch the rows from this task's server.
      try jdbcService.execute(s"INSERT INTO $table SELECT * FROM $externalTable")
      finally jdbcService.execute(s"DROP EXTERNAL TABLE IF EXISTS $externalTable")
    } finally {
      server.close()
      jdbcService.close()
    }
    // An empty message, since the job's commit ignores all messages.
    new WriterCommitMessage {}
  }

  /**
   * Nothing was written before commit, and commit drops its own external table.
   */
  override def abort(): Unit = ()

  /**
   * All connections and servers are opened and closed inside commit.
   */
  override def close(): Unit = ()
}
