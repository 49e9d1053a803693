/*
 * Serves a GET "person" endpoint that loads one page of people from the caller's school data
 * source and returns it with paging and caching headers. Query parameters supply the list filter,
 * offset and limit, and the page is read once through a paging source refresh load. When the items
 * carry stored times, the newest one sets Last-Modified and can turn the reply into a 304.
 */
package world.respect.server.routes.school.respect

import androidx.paging.PagingSource
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlin.time.Clock
import world.respect.datalayer.DataLoadParams
import world.respect.datalayer.SchoolDataSource
import world.respect.datalayer.school.PersonDataSource
import world.respect.datalayer.shared.ModelWithTimes
import world.respect.datalayer.shared.maxLastStoredOrNull
import world.respect.server.util.ext.lastModified
import world.respect.server.util.ext.requireAccountScope
import world.respect.server.util.ext.validateIfNotModifiedSince

/**
 * Upper bound for the limit parameter, and also the page size used when no limit is given.
 */
private const val MAX_PERSON_PAGE_SIZE = 1000

/**
 * Person route allowing querying People.
 */
fun Route.PersonRoute(
    schoolDataSource: (ApplicationCall) -> SchoolDataSource = { call ->
        call.requireAccountScope().get()
    }
) {
    get("person") {
        val dataSource = schoolDataSource(call)
        call.response.header(HttpHeaders.Vary, HttpHeaders.Authorization)
        val getParams = PersonDataSource.GetListParams.fromParams(call.request.queryParameters)
        // A missing offset means 0, and a negative offset is raised to 0.
        val offsetParam = (call.request.queryParameters["offset"]?.toInt() ?: 0).coerceAtLeast(0)
        // For example, limit=5000 becomes 1000 and limit=-3 becomes 0.
        val limitParam = (call.request.queryParameters["limit"]?.toInt() ?: MAX_PERSON_PAGE_SIZE)
            .coerceIn(0, MAX_PERSON_PAGE_SIZE)
        val refreshParams = PagingSource.LoadParams.Refresh<Int>(offsetParam, limitParam, false)
        val pagingSource = dataSource.personDataSource.listAsPagingSource(params = DataLoadParams(),
            listParams = getParams)
        // Taken before the load, so the reported time is never later than the data read.
        val consistentThrough = Clock.System.now()
        val loadResult = pagingSource.load(refreshParams)
        if(loadResult is PagingSource.LoadResult.Page) {
            val personList = loadResult.data
            // Only lists whose first item carries timestamps can provide a last-modified time
            @Suppress("UNCHECKED_CAST")
            val sanitizedList = if(personList.firstOrNull() is ModelWithTimes) {
                personList as List<ModelWithTimes>
            } else {
                null
            }
            call.response.header("X-Consistent-Through", consistentThrough.toString())
            // Int.MIN_VALUE is the paging library's marker for an unknown count, so a total is
            // sent only when both sides are known; for example, 20 before, 10 items and 5 after
            // give 35.
            if(loadResult.itemsBefore != Int.MIN_VALUE && loadResult.itemsAfter != Int.MIN_VALUE){
                val totalCount = loadResult.itemsBefore + loadResult.itemsAfter + loadResult.data.size
                call.response.header("X-Total-Count", totalCount)
            }
            val lastModified = sanitizedList?.maxLastStoredOrNull()
            if(lastModified!= null){
                call.response.lastModified(lastModified)
            }

            // A 304 is sent only when a last-modified time exists and the request's
            // If-Modified-Since check passes; otherwise the full list is sent.
            if(lastModified != null &&
                call.request.validateIfNotModifiedSince(lastModified)){
                call.respond(HttpStatusCode.NotModified)
            } else {
                call.respond(personList)
            }
        } else {
            // Error and Invalid load results both end here as a 500.
            call.respond(HttpStatusCode.InternalServerError)
        }
    }
}
