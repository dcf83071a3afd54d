// Stand-in for the app's REST server, which can't be had: the JSON API that model/*.kt calls and
// the images behind its urls, on the JDK's HTTP server, with its data in memory from seed.json.
// The SMS gateway's stand-in is `outbox`: it keeps each (phone, code) sent and prints it.
package stubserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import kotlin.random.Random

class StubServer(port: Int) {
    private class Reply(val status: Int, val body: JsonElement? = null, val token: String? = null, val image: ByteArray? = null)

    private val seed = Gson().fromJson(resource("/seed.json")!!.toString(Charsets.UTF_8), JsonObject::class.java)
    private val abouts = table("abouts")
    private val authors = table("authors")
    private val books = table("books")
    private val chapters = table("chapters")
    private val verifications = mutableListOf<JsonObject>()
    private val users = mutableListOf<JsonObject>()
    private val readings = mutableListOf<JsonObject>()
    private val sessions = mutableMapOf<String, Int>()
    private var lastSessionId = 0
    private var lastReadingUpdate = 0

    /**
     * The codes the SMS gateway sent, as (phone, code), oldest first.
     */
    val outbox = mutableListOf<Pair<String, String>>()

    /**
     * The countries offered at sign-in; a test may change them.
     */
    val countries = table("countries").toMutableList()

    private val server =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange -> exchange.use { reply(it, handle(it)) } }
        }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val query =
            exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
                val (key, value) = (it.split("=", limit = 2) + "").take(2)
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = Gson().fromJson(text, JsonObject::class.java) ?: JsonObject()
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val userId = sessions[token]
        // "/novel/traditional/books/3.json" is routed as "/novel/traditional/books/{id}.json" with id 3.
        val id = Regex("/(\\d+)\\.json$").find(path)?.groupValues?.get(1)?.toInt()
        val route = "$method ${path.replace(Regex("/\\d+\\.json$"), "/{id}.json")}"
        val ownReading = readings.find { it["id"].asInt == id && it["user_id"].asInt == userId }

        if (method == "GET" && path.startsWith("/uploads/")) {
            return resource(path)?.let { Reply(200, image = it) } ?: Reply(404)
        }
        if (route.contains("/readings") && userId == null) return Reply(401)
        return when (route) {
            "GET /auth/countries.json" -> Reply(200, array(countries))
            "POST /auth/verifications.json" -> createVerification(body.getAsJsonObject("auth_verification") ?: JsonObject())
            "PATCH /auth/verifications/{id}.json" ->
                find(verifications, id)?.let { verification ->
                    val code = body.getAsJsonObject("auth_verification")?.get("code_confirmation")?.asString
                    if (code != verification["code"].asString) return Reply(422)
                    verification.addProperty("confirmed", true)
                    Reply(200, idOf(verification))
                } ?: Reply(404)
            "POST /auth/sessions.json" -> createSession(body.getAsJsonObject("auth_session") ?: JsonObject())
            "DELETE /auth/sessions/current.json" -> if (sessions.remove(token) == null) Reply(401) else Reply(204)
            "GET /auth/users/{id}.json" -> if (userId != null && userId == id) Reply(200, user(find(users, id)!!)) else Reply(401)
            "GET /novel/traditional/abouts/{id}.json" -> find(abouts, id)?.let { Reply(200, it) } ?: Reply(404)
            "GET /novel/traditional/authors.json" -> Reply(200, array(authors.filter { matches(it, query, "category_id") }.map(::author)))
            "GET /novel/traditional/authors/{id}.json" -> find(authors, id)?.let { Reply(200, author(it)) } ?: Reply(404)
            "GET /novel/traditional/books.json" -> Reply(200, array(books.filter { matches(it, query, "author_id") }.map(::book)))
            "GET /novel/traditional/books/{id}.json" ->
                find(books, id)?.let { found ->
                    Reply(200, book(found).also { it.add("chapters", array(chapters.filter { it["book_id"] == found["id"] }.map(::idAndName))) })
                } ?: Reply(404)
            "GET /novel/traditional/chapters/{id}.json" -> find(chapters, id)?.let { Reply(200, it) } ?: Reply(404)
            "GET /novel/traditional/readings.json" ->
                Reply(
                    200,
                    array(
                        readings.filter { it["user_id"].asInt == userId && matches(it, query, "user_id") && matches(it, query, "book_id") }
                            .sortedByDescending { it["updated"].asInt }
                            .take(query["limit"]?.toInt() ?: Int.MAX_VALUE)
                            .map(::reading),
                    ),
                )
            "POST /novel/traditional/readings.json" -> saveReading(JsonObject().also { it.addProperty("user_id", userId) }, body)
            "PATCH /novel/traditional/readings/{id}.json" -> ownReading?.let { saveReading(it, body) } ?: Reply(404)
            "DELETE /novel/traditional/readings/{id}.json" -> if (readings.remove(ownReading)) Reply(204) else Reply(404)
            else -> Reply(404)
        }
    }

    private fun createVerification(params: JsonObject): Reply {
        val phone = params["phone"]?.asString.orEmpty()
        val country = find(countries, params["country_id"]?.asString?.toIntOrNull())
        if (phone.isEmpty() || country == null) return Reply(422)
        val code = "%06d".format(Random.nextInt(1_000_000))
        val verification =
            JsonObject().apply {
                addProperty("id", verifications.size + 1)
                addProperty("phone", phone)
                addProperty("country_id", country["id"].asInt)
                addProperty("code", code)
                addProperty("confirmed", false)
            }
        verifications += verification
        outbox += phone to code
        println("SMS to $phone: $code")
        return Reply(201, idOf(verification))
    }

    private fun createSession(params: JsonObject): Reply {
        val verification = find(verifications, params["verification_id"]?.asString?.toIntOrNull())
        if (verification?.get("confirmed")?.asBoolean != true) return Reply(422)
        val user =
            users.find { it["phone"] == verification["phone"] && it["country_id"] == verification["country_id"] }
                ?: JsonObject().apply {
                    addProperty("id", users.size + 1)
                    add("phone", verification["phone"])
                    add("country_id", verification["country_id"])
                    users += this
                }
        val token = UUID.randomUUID().toString()
        sessions[token] = user["id"].asInt
        val session =
            JsonObject().apply {
                addProperty("id", ++lastSessionId)
                add("user", user(user))
            }
        return Reply(201, session, token)
    }

    private fun saveReading(reading: JsonObject, body: JsonObject): Reply {
        val params = body.getAsJsonObject("novel_traditional_reading") ?: JsonObject()
        for (key in listOf("book_id", "chapter_id", "progress")) params[key]?.let { reading.add(key, it) }
        val chapter = find(chapters, reading["chapter_id"]?.asInt)
        if (find(books, reading["book_id"]?.asInt) == null || chapter?.get("book_id") != reading["book_id"]) return Reply(422)
        reading.addProperty("updated", ++lastReadingUpdate)
        if (reading["id"] == null) {
            reading.addProperty("id", (readings.maxOfOrNull { it["id"].asInt } ?: 0) + 1)
            readings += reading
            return Reply(201, reading(reading))
        }
        return Reply(200, reading(reading))
    }

    private fun user(user: JsonObject) =
        JsonObject().apply {
            for (key in listOf("id", "phone", "name", "gender", "avatar")) user[key]?.let { add(key, it) }
            add("country", JsonObject().also { it.add("code", find(countries, user["country_id"].asInt)!!["code"]) })
        }

    private fun author(author: JsonObject) =
        author.deepCopy().apply {
            add("photo", attachment(author["photo"].asString))
            add("top_books", array(books.filter { it["author_id"] == author["id"] }.map(::idAndName)))
        }

    private fun book(book: JsonObject) = book.deepCopy().apply { add("cover", attachment(book["cover"].asString)) }

    private fun reading(reading: JsonObject) =
        JsonObject().apply {
            add("id", reading["id"])
            add("book", book(find(books, reading["book_id"].asInt)!!))
            add("chapter", idAndName(find(chapters, reading["chapter_id"].asInt)!!))
            add("progress", reading["progress"])
        }

    private fun attachment(url: String) =
        JsonObject().apply {
            addProperty("url", url)
            for (size in listOf("small", "medium", "large")) add(size, JsonObject().also { it.addProperty("url", url) })
        }

    private fun idAndName(record: JsonObject) = JsonObject().apply {
        add("id", record["id"])
        add("name", record["name"])
    }

    private fun idOf(record: JsonObject) = JsonObject().apply { add("id", record["id"]) }

    private fun matches(record: JsonObject, query: Map<String, String>, key: String) =
        query["q[${key}_eq]"]?.let { it == record[key]?.asString } ?: true

    private fun find(records: List<JsonObject>, id: Int?) = records.find { it["id"].asInt == id }

    private fun table(name: String) = seed.getAsJsonArray(name).map { it.asJsonObject }

    private fun array(records: List<JsonObject>) = JsonArray().apply { records.forEach(::add) }

    private fun resource(path: String) = javaClass.getResourceAsStream(path)?.use { it.readBytes() }

    private fun reply(exchange: HttpExchange, reply: Reply) {
        val bytes = reply.image ?: reply.body?.let { Gson().toJson(it).toByteArray() }
        exchange.responseHeaders.add("Content-Type", if (reply.image != null) "image/png" else "application/json; charset=utf-8")
        reply.token?.let { exchange.responseHeaders.add("X-Token", it) }
        exchange.sendResponseHeaders(reply.status, if (bytes == null || reply.status == 204) -1 else bytes.size.toLong())
        if (bytes != null && reply.status != 204) exchange.responseBody.write(bytes)
    }
}
