/*
 * Identifies an ADB table by schema and name for Spark's catalog, with the schema as the sole
 * namespace level, and derives deterministic temp-table identifiers from it.
 */
package io.arenadata.spark.adb.spark3.catalog.identifier

import org.apache.spark.sql.connector.catalog.Identifier

import java.security.MessageDigest

case class AdbTableIdentifier(schemaName: String, tableName: String) extends Identifier {
  override def namespace(): Array[String] = Array(schemaName)
  override def name(): String = tableName

  override def toString(): String = s"$schemaName.$tableName"

  // Hex-encoded MD5 digest of the input
  private def generateHash(input: String): String =
    MessageDigest.getInstance("MD5")
      .digest(input.getBytes).map(_ & 0xff).map("%02x".format(_)).foldLeft("")(_ + _)

  // Temp table name: spark_<hash of application id and ending>_<segment>_<non-negative hash of table name>
  def generateExternalTableIdent(applicationId: String, segmentId: Int, ending: String): AdbExternalTempTableIdentifier = {
    val hash = generateHash(applicationId + ending)
    // The shift runs before the mask, so a negative Int hash such as -2 becomes 2147483647; the
    // result is always non-negative.
    val murmur = scala.util.hashing.MurmurHash3.stringHash(tableName) >>> 1 & 0x7fffffffffffffffL
    AdbExternalTempTableIdentifier(s"spark_${hash}_${segmentId}_$murmur")
  }
}
