/*
 * Finagle filter that lets the wrapped service answer first, then sets the text/csv content type
 * on its response and returns it otherwise unchanged.
 */
package io.arenadata.spark.adb.gpfdist.finagle.filter

import com.twitter.finagle.http.{Request, Response}
import com.twitter.finagle.{Service, SimpleFilter}
import com.twitter.util.Future

class FinagleGpfdistResponseCsvContentTypeFilter extends SimpleFilter[Request, Response] {
  override def apply(request: Request, service: Service[Request, Response]): Future[Response]
  = service(request).map { response =>
    response.setContentType("text/csv")
    response
  }
}
