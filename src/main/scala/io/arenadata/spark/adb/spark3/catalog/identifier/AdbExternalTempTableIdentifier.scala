/*
 * Wraps a bare table name as a Spark catalog Identifier; both name and toString return it
 * unchanged.
 */
package io.arenadata.spark.adb.spark3.catalog.identifier

import org.apache.spark.sql.connector.catalog.Identifier

case class AdbExternalTempTableIdentifier(tableName: String) extends Identifier {
  override def namespace(): Array[String] = Array("")
  override def name(): String = tableName

  override def toString(): String = tableName
}
