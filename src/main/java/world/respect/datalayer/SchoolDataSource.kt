/*
 * Declares empty load options and a school source exposing its person list.
 */
package world.respect.datalayer

import world.respect.datalayer.school.PersonDataSource

/** Options of a load; none yet. */
class DataLoadParams

/** The data of one school. */
interface SchoolDataSource {
    val personDataSource: PersonDataSource
}
