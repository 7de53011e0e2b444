/*
 * Finagle filter that waits for the wrapped service's response, then adds every header from
 * GpfdistResponseHeader.RESPONSE_HEADER to it and leaves the status and body untouched.
 */
package io.arenadata.spark.adb.gpfdist.finagle.filter

import com.twitter.finagle.http.{Request, Response}
import com.twitter.finagle.{Service, SimpleFilter}
import com.twitter.util.Future
import io.arenadata.spark.adb.gpfdist.server.header.GpfdistResponseHeader

class FinagleGpfdistResponseHeaderFilter extends SimpleFilter[Request, Response] {
  override def apply(request: Request, service: Service[Request, Response]): Future[Response]
  = service(request).map { response =>
    response.headerMap.addAll(GpfdistResponseHeader.RESPONSE_HEADER.toHeaderMap)
    response
  }
}
