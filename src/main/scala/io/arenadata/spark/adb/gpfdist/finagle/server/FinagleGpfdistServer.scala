/*
 * Starts the gpfdist HTTP server of a Spark task: Finagle on the executor's host and a free port,
 * its service wrapped in FinagleGpfdistResponseHeaderFilter. It also gives a request's headers as
 * the case-insensitive map that the header parsers look names up in.
 */
package io.arenadata.spark.adb.gpfdist.finagle.server

import com.twitter.finagle.http.{Request, Response}
import com.twitter.finagle.{Http, ListeningServer, Service}
import io.arenadata.spark.adb.gpfdist.finagle.filter.FinagleGpfdistResponseHeaderFilter
import org.apache.spark.SparkEnv

import java.net.InetSocketAddress
import scala.collection.mutable

class FinagleGpfdistServer(service: Service[Request, Response]) extends AutoCloseable {

  val host: String = SparkEnv.get.blockManager.blockManagerId.host

  private val server: ListeningServer =
    Http.server.serve(new InetSocketAddress(host, 0), new FinagleGpfdistResponseHeaderFilter andThen service)

  /**
   * The LOCATION of an external table served here under the given name.
   */
  def location(name: String): String =
    s"gpfdist://$host:${server.boundAddress.asInstanceOf[InetSocketAddress].getPort}/$name"

  override def close(): Unit = server.close()
}

object FinagleGpfdistServer {
  def headers(request: Request): mutable.Map[String, String] =
    mutable.TreeMap.empty[String, String](Ordering.comparatorToOrdering(String.CASE_INSENSITIVE_ORDER)) ++= request.headerMap
}
