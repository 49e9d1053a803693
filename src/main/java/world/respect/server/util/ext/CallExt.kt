package world.respect.server.util.ext

import io.ktor.http.HttpHeaders
import io.ktor.http.fromHttpToGmtDate
import io.ktor.http.toHttpDate
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.ApplicationRequest
import io.ktor.server.response.ApplicationResponse
import io.ktor.server.response.header
import io.ktor.util.date.GMTDate
import org.koin.core.context.GlobalContext
import org.koin.core.qualifier.named

/** Sets Last-Modified to [time], in epoch milliseconds. */
fun ApplicationResponse.lastModified(time: Long) = header(HttpHeaders.LastModified, GMTDate(time).toHttpDate())

/** True when If-Modified-Since is given and [time], in seconds, is not after it. */
fun ApplicationRequest.validateIfNotModifiedSince(time: Long) =
    headers[HttpHeaders.IfModifiedSince]?.let { time / 1000 <= it.fromHttpToGmtDate().timestamp / 1000 } == true

/** The Koin scope of the account in the Authorization header: a sign-in stand-in, any value will do. */
fun ApplicationCall.requireAccountScope() = GlobalContext.get().getOrCreateScope(
    request.headers[HttpHeaders.Authorization] ?: throw BadRequestException("No Authorization"), named("account"))
