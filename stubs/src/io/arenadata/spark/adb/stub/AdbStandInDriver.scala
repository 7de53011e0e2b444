/*
 * Stand-in for ADB on the JDBC side, for the tests and the example only: a driver that the
 * connector loads through its driver option, that delegates to the PostgreSQL driver and adds what
 * Greenplum has and PostgreSQL lacks: the gp_segment_configuration (master and two primary segments)
 * and gp_distribution_policy catalog, gp_segment_id (a hash of ctid), DISTRIBUTED clauses on
 * CREATE TABLE, and gpfdist external tables, kept in memory, that move rows over HTTP as the
 * segments would.
 */
package io.arenadata.spark.adb.stub

import org.postgresql.PGConnection

import java.io.StringReader
import java.lang.reflect.{InvocationTargetException, Proxy}
import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.sql.{Connection, Driver, DriverPropertyInfo, PreparedStatement, SQLException}
import java.util.Properties
import scala.collection.concurrent.TrieMap

class AdbStandInDriver extends Driver {
  import AdbStandInDriver._

  private val postgres = new org.postgresql.Driver

  override def connect(url: String, info: Properties): Connection = if (!acceptsURL(url)) null else {
    val properties = new Properties()
    if (info != null) properties.putAll(info)
    // Text results only, so that values are the server's own text.
    properties.setProperty("prepareThreshold", "0")
    val connection = postgres.connect(url, properties)
    createCatalog(connection)
    proxy(classOf[Connection], connection) {
      case ("prepareStatement", Seq(sql: String)) => statement(connection, GpSegmentId.replaceAllIn(sql, SegmentOfRow))
    }
  }

  override def acceptsURL(url: String): Boolean = url.startsWith("jdbc:postgresql:")

  override def getPropertyInfo(url: String, info: Properties): Array[DriverPropertyInfo] = postgres.getPropertyInfo(url, info)

  override def getMajorVersion: Int = 1

  override def getMinorVersion: Int = 0

  override def jdbcCompliant(): Boolean = false

  override def getParentLogger: java.util.logging.Logger = postgres.getParentLogger
}

object AdbStandInDriver {

  private val SegmentCount = 2
  private val GpSegmentId = "(?i)\\bgp_segment_id\\b".r
  /**
   * gp_segment_id is rewritten as a hash of the row's ctid, so a row's segment here follows its
   * physical position. In Greenplum it is the segment that actually stores the row.
   */
  private val SegmentOfRow = s"(hashtext(ctid::text) & ${SegmentCount - 1})"
  private val CreateDistributed = "(?is)\\s*(CREATE\\s+TABLE\\s+(\\S+)\\s*\\(.*\\))\\s*DISTRIBUTED\\s+(?:BY\\s*\\((.*)\\)|RANDOMLY)\\s*;?\\s*".r
  private val CreateExternal = "(?is)\\s*CREATE\\s+(READABLE\\s+|WRITABLE\\s+)?EXTERNAL\\s+TABLE\\s+(\\S+)\\s*\\(.*\\)\\s*LOCATION\\s*\\('gpfdist://([^']*)'\\)\\s*FORMAT\\s+'CSV'.*".r
  private val DropExternal = "(?is)\\s*DROP\\s+EXTERNAL\\s+TABLE\\s+(?:IF\\s+EXISTS\\s+)?(\\S+)\\s*".r
  private val Insert = "(?is)\\s*INSERT\\s+INTO\\s+(\\S+)\\s+(SELECT\\s.*)".r
  private val SelectAll = "(?is)SELECT\\s+\\*\\s+FROM\\s+(\\S+)\\s*".r

  private[adb] case class External(writable: Boolean, location: String)

  private[adb] val externals = TrieMap.empty[String, External]
  private val http = HttpClient.newHttpClient()
  private var catalogReady = false

  private def createCatalog(connection: Connection): Unit = synchronized {
    if (!catalogReady) connection.createStatement().execute(
      "CREATE TABLE IF NOT EXISTS gp_distribution_policy (localoid oid, policytype \"char\", numsegments int, distkey int2vector, distclass oidvector);" +
        "CREATE TABLE IF NOT EXISTS gp_segment_configuration (dbid smallint, content smallint, role \"char\", preferred_role \"char\"," +
        " mode \"char\", status \"char\", port int, hostname text, address text, datadir text);" +
        "INSERT INTO gp_segment_configuration SELECT s + 2, s, 'p', 'p', 's', 'u', 6000 + s, 'localhost', 'localhost', '/data/' || s" +
        " FROM generate_series(-1, 1) s WHERE NOT EXISTS (SELECT 1 FROM gp_segment_configuration)")
    catalogReady = true
  }

  private def proxy[T](face: Class[T], target: AnyRef)(intercept: PartialFunction[(String, Seq[AnyRef]), Any]): T =
    Proxy.newProxyInstance(getClass.getClassLoader, Array(face), (_, method, args) => {
      val call = (method.getName, Option(args).fold(Seq.empty[AnyRef])(_.toSeq))
      intercept.applyOrElse(call, (_: (String, Seq[AnyRef])) =>
        try method.invoke(target, call._2: _*) catch { case e: InvocationTargetException => throw e.getCause })
    }).asInstanceOf[T]

  // A statement whose execution is the given action; its parameters go to `real`.
  private def action(real: PreparedStatement)(run: => Int): PreparedStatement = proxy(classOf[PreparedStatement], real) {
    case ("executeUpdate", _) => run
    case ("execute", _) => run; false
  }

  private def statement(connection: Connection, sql: String): PreparedStatement = sql match {
    // DISTRIBUTED BY only records a policy with numsegments fixed at 2. The rows stay in one
    // PostgreSQL table rather than being spread by the key across segments as in Greenplum.
    case CreateDistributed(create, table, columns) =>
      val real = connection.prepareStatement(create)
      action(real) {
        real.executeUpdate()
        val policy = connection.prepareStatement("INSERT INTO gp_distribution_policy SELECT ?::regclass, 'p', 2, " +
          "coalesce((SELECT string_agg(attnum::text, ' ' ORDER BY array_position(?, attname::text)) FROM pg_attribute " +
          "WHERE attrelid = ?::regclass AND attname = ANY(?)), '')::int2vector, ''::oidvector")
        val names = connection.createArrayOf("text", Option(columns).fold(Array.empty[AnyRef])(_.split(",").map(_.trim.toLowerCase)))
        Seq(table, names, table, names).zipWithIndex.foreach { case (value, i) => policy.setObject(i + 1, value) }
        policy.executeUpdate()
        0
      }
    case CreateExternal(kind, table, location) =>
      action(connection.prepareStatement("SELECT 1")) {
        externals(table.toLowerCase) = External(kind != null && kind.trim.equalsIgnoreCase("WRITABLE"), location)
        0
      }
    case DropExternal(table) => action(connection.prepareStatement("SELECT 1")) {
      externals.remove(table.toLowerCase)
      0
    }
    case Insert(table, select) if externals.get(table.toLowerCase).exists(_.writable) =>
      val real = connection.prepareStatement(select)
      action(real)(post(externals(table.toLowerCase), real))
    case Insert(table, SelectAll(source)) if externals.contains(source.toLowerCase) =>
      action(connection.prepareStatement("SELECT 1"))(get(externals(source.toLowerCase), table, connection))
    case _ => connection.prepareStatement(sql)
  }

  private def send(location: String, segment: Int, headers: Seq[(String, String)], body: Option[String]): String = {
    val request = (Seq("X-GP-XID" -> System.nanoTime.toString, "X-GP-CID" -> "0", "X-GP-SN" -> "0",
      "X-GP-SEGMENT-ID" -> segment.toString, "X-GP-SEGMENT-COUNT" -> SegmentCount.toString, "X-GP-PROTO" -> "0") ++ headers)
      .foldLeft(HttpRequest.newBuilder(URI.create(s"http://$location"))) { case (builder, (name, value)) => builder.header(name, value) }
    val response = http.send(body.fold(request.GET())(x => request.POST(HttpRequest.BodyPublishers.ofString(x))).build(),
      HttpResponse.BodyHandlers.ofString())
    if (response.statusCode() != 200) throw new SQLException(s"gpfdist://$location answered ${response.statusCode()}: ${response.body()}")
    response.body()
  }

  // The writable external table: the SELECT's rows as CSV, spread over the segments, then each segment's last POST.
  private def post(external: External, select: PreparedStatement): Int = {
    val rows = select.executeQuery()
    val count = rows.getMetaData.getColumnCount
    val lines = Iterator.continually(rows).takeWhile(_.next()).map(row => (1 to count).map(i =>
      Option(row.getString(i)).fold("")(value => "\"" + value.replace("\"", "\"\"") + "\"")).mkString("|") + "\n").toList
    for (segment <- 0 until SegmentCount) {
      send(external.location, segment, Seq("X-GP-SEQ" -> "1"), Some(lines.zipWithIndex.collect {
        case (line, i) if i % SegmentCount == segment => line
      }.mkString))
      send(external.location, segment, Seq("X-GP-SEQ" -> "2", "X-GP-DONE" -> "1"), Some(""))
    }
    lines.size
  }

  // The readable external table: each segment GETs its part of the rows, in FORMAT 'CSV' with its default
  // quote and escape, and loads it into the table.
  private def get(external: External, table: String, connection: Connection): Int = {
    val copy = connection.unwrap(classOf[PGConnection]).getCopyAPI
    (0 until SegmentCount).map { segment =>
      // The X-GP-CSVOPT header is fixed here, and COPY always uses '|' regardless of the external
      // table's FORMAT clause, whose options the regex never reads; Greenplum derives both from
      // that clause.
      val body = send(external.location, segment, Seq("X-GP-CSVOPT" -> "m1x34q34n1h0"), None)
      copy.copyIn(s"COPY $table FROM STDIN (FORMAT csv, DELIMITER '|')", new StringReader(body)).toInt
    }.sum
  }
}
