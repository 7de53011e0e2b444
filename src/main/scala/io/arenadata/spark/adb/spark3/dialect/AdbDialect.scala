/*
 * The JDBC dialect of ADB: PostgreSQL's types and quoting, and the compiler of pushed filters. It
 * also finds a column of a schema by name, case-insensitively.
 */
package io.arenadata.spark.adb.spark3.dialect

import org.apache.spark.sql.jdbc.{JdbcDialect, JdbcDialects, JdbcType}
import org.apache.spark.sql.types.{DataType, MetadataBuilder, StructField, StructType}

object AdbDialect extends JdbcDialect {

  // Spark's own dialect for PostgreSQL URLs, as this one is not registered.
  private lazy val postgres = JdbcDialects.get("jdbc:postgresql:")

  override def canHandle(url: String): Boolean = url.startsWith("jdbc:postgresql")

  override def getCatalystType(sqlType: Int, typeName: String, size: Int, md: MetadataBuilder): Option[DataType] =
    postgres.getCatalystType(sqlType, typeName, size, md)

  override def getJDBCType(dt: DataType): Option[JdbcType] = postgres.getJDBCType(dt)

  def getColumn(name: String, schema: StructType): StructField = schema.fields.find(_.name.equalsIgnoreCase(name))
    .getOrElse(throw new IllegalArgumentException(s"Column $name not found in ${schema.catalogString}"))
}
