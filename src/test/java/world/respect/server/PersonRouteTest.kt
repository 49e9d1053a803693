/*
 * Drives the server module through the Ktor test client. It checks that a call without an
 * Authorization header is rejected, that offset and limit page the list, and that a conditional
 * request by guid answers 304 Not Modified.
 */
package world.respect.server

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.testApplication
import org.junit.Assert.assertEquals
import org.junit.Test

class PersonRouteTest {
    @Test
    fun listsPagesAndAnswersNotModified() = testApplication {
        application { module() }
        assertEquals(400, client.get("/person").status.value)
        // Offset 1 with limit 1 skips the first person and returns only the second.
        val page = client.get("/person?offset=1&limit=1") { header("Authorization", "x") }
        assertEquals("""[{"guid":"p2","name":"Ben","stored":1765100000000}]""", page.bodyAsText())
        assertEquals("2", page.headers["X-Total-Count"])
        val first = client.get("/person?guid=p1") {
            header("Authorization", "x")
            header("If-Modified-Since", "Sat, 06 Dec 2025 05:46:40 GMT")
        }
        assertEquals(304, first.status.value)
    }
}
