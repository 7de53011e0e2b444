/*
 * Reads one data partition through gpfdist: the task serves POSTs on its own gpfdist server, makes
 * a writable external table that points at it, and runs INSERT INTO it SELECT the partition's rows
 * beside the task thread. Each CSV row that the segments post becomes an InternalRow of the read
 * schema; rows are handed to Spark until the statement ends, and its error fails the task.
 */
package io.arenadata.spark.adb.spark3.reader

import com.twitter.finagle.Service
import com.twitter.finagle.http.{Request, Response}
import com.twitter.util.Future
import com.univocity.parsers.common.ParsingContext
import com.univocity.parsers.common.processor.AbstractRowProcessor
import com.univocity.parsers.csv.CsvParser
import io.arenadata.spark.adb.gpfdist.finagle.server.FinagleGpfdistServer
import io.arenadata.spark.adb.gpfdist.processing.setting.CsvSettingsFactory
import io.arenadata.spark.adb.gpfdist.server.header.GpfdistWritableRequestHeader
import io.arenadata.spark.adb.jdbc.context.JdbcContext
import io.arenadata.spark.adb.jdbc.service.JdbcService
import io.arenadata.spark.adb.spark3.catalog.identifier.AdbTableIdentifier
import io.arenadata.spark.adb.spark3.dialect.AdbDialect
import io.arenadata.spark.adb.spark3.partition.AdbInputPartition
import org.apache.spark.TaskContext
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.util.DateTimeUtils
import org.apache.spark.sql.connector.read.PartitionReader
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String

import java.io.StringReader
import java.sql.Timestamp
import java.time.LocalDate
import java.util.concurrent.LinkedBlockingQueue
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.blocking

/**
 * Building the reader starts the server and the statement right away. next blocks on the queue,
 * and close drops the external table.
 */
class AdbPartitionReader(partition: AdbInputPartition) extends PartitionReader[InternalRow] with Logging {

  private val options = partition.genericConnectorOptions
  private val sourceTable = AdbTableIdentifier(options.adbDbSchemaName.value, options.adbDbTableName.value)
  /**
   * The name is built from the application id, the partition id and the task attempt id.
   */
  private val externalTable = sourceTable.generateExternalTableIdent(
    partition.applicationId, TaskContext.getPartitionId(), TaskContext.get.taskAttemptId().toString)
  private val jdbcService = new JdbcService(JdbcContext(options))

  // None marks the end of the statement.
  private val rows = new LinkedBlockingQueue[Option[InternalRow]]()
  /**
   * Set by next and returned by get.
   */
  private var current: InternalRow = _

  /**
   * The CSV parser calls this on the server's request threads, once per row. Cells are paired by
   * position with the read schema; a null cell stays null, and every other cell is converted.
   */
  private val processor = new AbstractRowProcessor {
    override def rowProcessed(row: Array[String], context: ParsingContext): Unit =
      rows.put(Some(InternalRow.fromSeq(partition.schema.fields.toSeq.zip(row).map {
        case (_, null) => null
        case (field, value) => AdbPartitionReader.convert(field.dataType, value)
      })))
  }

  /**
   * The body of each POST is parsed completely before the empty response goes back, so a chunk's
   * rows are queued before its request is answered.
   */
  private val server = new FinagleGpfdistServer(Service.mk[Request, Response] { request =>
    val header = GpfdistWritableRequestHeader(FinagleGpfdistServer.headers(request))
    if (options.debugMode.value) logInfo(header.toString)
    new CsvParser(CsvSettingsFactory.of(processor)).parse(new StringReader(request.contentString))
    Future.value(Response())
  })

  /**
   * Comes from partition.schema in the same field order the processor zips by, so the SELECT order
   * matches the parse order.
   */
  private val columns = partition.schema.fields.map(field => AdbDialect.quoteIdentifier(field.name))

  /**
   * Runs on the global execution context. The blocking call lets that pool add a thread while the
   * JDBC calls wait.
   */
  private val statement = scala.concurrent.Future(blocking {
    val columnTypes = partition.schema.fields.map { field =>
      // The database type comes from the source table's metadata, matched to the field by name
      // case-insensitively.
      val (name, dbType) = partition.sourceTableMetadata.find(_._1.equalsIgnoreCase(field.name)).get
      s"${AdbDialect.quoteIdentifier(name)} $dbType"
    }
    // With no distribution columns the table is DISTRIBUTED RANDOMLY; otherwise it uses the quoted
    // columns, for example DISTRIBUTED BY ("id").
    val distribution = partition.targetTableDistribution match {
      case Nil => "DISTRIBUTED RANDOMLY"
      case x => x.map(AdbDialect.quoteIdentifier).mkString("DISTRIBUTED BY (", ", ", ")")
    }
    jdbcService.execute(s"CREATE WRITABLE EXTERNAL TABLE $externalTable (${columnTypes.mkString(", ")}) " +
      s"LOCATION ('${server.location(externalTable.name())}') FORMAT 'CSV' (DELIMITER '|') $distribution")
    // Each non-empty condition is parenthesised and joined with AND, for example "(a > 1) AND
    // (gp_segment_id = ?)". Only the partition clause has ? parameters, while compiled filters
    // carry their literals inline.
    val conditions = Seq(partition.compiledFilters, partition.partition.clause).filter(_.nonEmpty).map(c => s"($c)")
    jdbcService.execute(s"INSERT INTO $externalTable SELECT ${columns.mkString(", ")} FROM $sourceTable " +
      s"WHERE ${conditions.mkString(" AND ")}", partition.partition.parameters)
  })
  // The end marker is queued once the statement finishes, whether it succeeds or fails, so a
  // blocked next always wakes up.
  statement.onComplete(_ => rows.put(None))

  /**
   * Blocks until a row or the end marker arrives.
   */
  override def next(): Boolean = rows.take() match {
    case Some(row) =>
      current = row
      true
    case None =>
      statement.value.get.get // the database's error, if any, fails the task
      false
  }

  override def get(): InternalRow = current

  /**
   * The external table is dropped even after a failed statement, and IF EXISTS covers a CREATE
   * that never ran. The server and the pool are closed even if the drop fails.
   */
  override def close(): Unit = try {
    jdbcService.execute(s"DROP EXTERNAL TABLE IF EXISTS $externalTable")
  } finally {
    server.close()
    jdbcService.close()
  }
}

object AdbPartitionReader {

  /**
   * Turns the database's CSV text of a value into Spark's internal value of the type.
   */
  def convert(dataType: DataType, value: String): Any = dataType match {
    case StringType => UTF8String.fromString(value)
    // PostgreSQL writes booleans in CSV as t or f, so any text other than "t" gives false.
    case BooleanType => value == "t"
    case ByteType => value.toByte
    case ShortType => value.toShort
    case IntegerType => value.toInt
    case LongType => value.toLong
    case FloatType => value.toFloat
    case DoubleType => value.toDouble
    // Kept at the field's precision and scale.
    case x: DecimalType => Decimal(BigDecimal(value), x.precision, x.scale)
    // An ISO date such as 1970-01-02 becomes day 1, since Spark stores dates as days from the
    // epoch.
    case DateType => LocalDate.parse(value).toEpochDay.toInt
    // Timestamp.valueOf expects yyyy-mm-dd hh:mm:ss[.f], and the result is microseconds from the
    // epoch. A type not listed in this match throws MatchError.
    case TimestampType => DateTimeUtils.fromJavaTimestamp(Timestamp.valueOf(value))
  }
}
