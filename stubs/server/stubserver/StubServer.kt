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
    private val countries = table("countries")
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
        val userId = sessions[exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
        fun id(pattern: String) = Regex(pattern).matchEntire(path)?.groupValues?.get(1)?.toInt()

        if (method == "GET" && path.startsWith("/uploads/")) {
            return resource(path)?.let { Reply(200, image = it) } ?: Reply(404)
        }
        return when (method) {
            "GET" -> when {
                path == "/auth/countries.json" -> Reply(200, array(countries))
                id("/auth/users/(\\d+)\\.json") != null ->
                    if (userId == id("/auth/users/(\\d+)\\.json")) Reply(200, user(find(users, userId)!!)) else Reply(401)
                id("/novel/traditional/abouts/(\\d+)\\.json") != null ->
                    find(abouts, id("/novel/traditional/abouts/(\\d+)\\.json"))?.let { Reply(200, it) } ?: Reply(404)
                path == "/novel/traditional/authors.json" ->
                    Reply(200, array(authors.filter { matches(it, query, "category_id") }.map(::author)))
                id("/novel/traditional/authors/(\\d+)\\.json") != null ->
                    find(authors, id("/novel/traditional/authors/(\\d+)\\.json"))?.let { Reply(200, author(it)) } ?: Reply(404)
                path == "/novel/traditional/books.json" ->
                    Reply(200, array(books.filter { matches(it, query, "author_id") }.map(::book)))
                id("/novel/traditional/books/(\\d+)\\.json") != null ->
                    find(books, id("/novel/traditional/books/(\\d+)\\.json"))?.let { found ->
                        Reply(200, book(found).also { it.add("chapters", array(chapters.filter { it["book_id"] == found["id"] }.map(::idAndName))) })
                    } ?: Reply(404)
                id("/novel/traditional/chapters/(\\d+)\\.json") != null ->
                    find(chapters, id("/novel/traditional/chapters/(\\d+)\\.json"))?.let { Reply(200, it) } ?: Reply(404)
                path == "/novel/traditional/readings.json" -> if (userId == null) Reply(401) else Reply(
                    200,
                    array(
                        readings.filter { it["user_id"].asInt == userId && matches(it, query, "user_id") && matches(it, query, "book_id") }
                            .sortedByDescending { it["updated"].asInt }
                            .take(query["limit"]?.toInt() ?: Int.MAX_VALUE)
                            .map(::reading),
                    ),
                )
                else -> Reply(404)
            }
            "POST" -> when (path) {
                "/auth/verifications.json" -> createVerification(body.getAsJsonObject("auth_verification") ?: JsonObject())
                "/auth/sessions.json" -> createSession(body.getAsJsonObject("auth_session") ?: JsonObject())
                "/novel/traditional/readings.json" ->
                    if (userId == null) Reply(401) else saveReading(JsonObject().also { it.addProperty("user_id", userId) }, body)
                else -> Reply(404)
            }
            "PATCH" -> when {
                id("/auth/verifications/(\\d+)\\.json") != null ->
                    find(verifications, id("/auth/verifications/(\\d+)\\.json"))?.let { verification ->
                        val code = body.getAsJsonObject("auth_verification")?.get("code_confirmation")?.asString
                        if (code != verification["code"].asString) return Reply(422)
                        verification.addProperty("confirmed", true)
                        Reply(200, idOf(verification))
                    } ?: Reply(404)
                id("/novel/traditional/readings/(\\d+)\\.json") != null -> if (userId == null) Reply(401) else
                    readings.find { it["id"].asInt == id("/novel/traditional/readings/(\\d+)\\.json") && it["user_id"].asInt == userId }
                        ?.let { saveReading(it, body) } ?: Reply(404)
                else -> Reply(404)
            }
            "DELETE" -> when {
                path == "/auth/sessions/current.json" -> if (userId == null) Reply(401) else {
                    sessions.values.remove(userId)
                    Reply(204)
                }
                id("/novel/traditional/readings/(\\d+)\\.json") != null -> if (userId == null) Reply(401) else
                    if (readings.removeIf { it["id"].asInt == id("/novel/traditional/readings/(\\d+)\\.json") && it["user_id"].asInt == userId }) Reply(204) else Reply(404)
                else -> Reply(404)
            }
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
