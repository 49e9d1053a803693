/*
 * Defines the person model and a paging source that serves people straight from a JSON file. Each
 * load rereads the file, filters by the optional guid, then slices the list by an offset key and
 * the load size. The page reports counts before and after it but gives no previous or next keys.
 */
package world.respect.datalayer.school

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ktor.http.Parameters
import java.io.File
import world.respect.datalayer.DataLoadParams
import world.respect.datalayer.SchoolDataSource
import world.respect.datalayer.shared.ModelWithTimes

/** A person of a school. */
data class Person(val guid: String, val name: String, override val stored: Long) : ModelWithTimes

/** Lists the people of a school. */
interface PersonDataSource {
    fun listAsPagingSource(params: DataLoadParams, listParams: GetListParams): PagingSource<Int, Person>

    /** Filters of a list: [guid] keeps one person. */
    class GetListParams(val guid: String?) {
        companion object {
            fun fromParams(params: Parameters) = GetListParams(params["guid"])
        }
    }
}

/** Reads persons.json in the working folder on each load. */
class FilePersonDataSource : SchoolDataSource, PersonDataSource {
    override val personDataSource = this

    override fun listAsPagingSource(params: DataLoadParams, listParams: PersonDataSource.GetListParams) =
        object : PagingSource<Int, Person>() {
            override fun getRefreshKey(state: PagingState<Int, Person>) = null

            override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Person> {
                val people = jacksonObjectMapper().readValue(File("persons.json"), Array<Person>::class.java)
                    .filter { listParams.guid == null || it.guid == listParams.guid }
                // A key of 5 over 3 people clamps to 3, giving an empty page instead of a negative
                // count.
                val before = (params.key ?: 0).coerceAtMost(people.size)
                val page = people.drop(before).take(params.loadSize)
                // With 3 people, key 1 and load size 1, this gives one item, 1 before and 1 after.
                return LoadResult.Page(page, null, null, before, people.size - before - page.size)
            }
        }
}
