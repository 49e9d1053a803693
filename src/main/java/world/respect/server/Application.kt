/*
 * Wires the file-backed data source into Koin as the one SchoolDataSource, turns on Jackson JSON
 * bodies and mounts the person route; main runs it on Netty.
 */
package world.respect.server

import io.ktor.serialization.jackson.jackson
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import org.koin.core.context.startKoin
import org.koin.dsl.module
import world.respect.datalayer.SchoolDataSource
import world.respect.datalayer.school.FilePersonDataSource
import world.respect.server.routes.school.respect.PersonRoute

/** Serves [PersonRoute] as JSON from persons.json. */
fun Application.module() {
    // Koin holds a single FilePersonDataSource for the whole process, so every request reads
    // through the same instance.
    startKoin { modules(module { single<SchoolDataSource> { FilePersonDataSource() } }) }
    install(ContentNegotiation) { jackson() }
    routing { PersonRoute() }
}

fun main() {
    embeddedServer(Netty, port = 8098, module = Application::module).start(wait = true)
}
