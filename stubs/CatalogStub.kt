// Stand-in for the film catalog's Solr search service, which these machines cannot reach. A small
// HTTP server on loopback answers GET /solr/{movie|episode|torrent}/select/ from the JSON data
// file beside it (catalog.json), evaluating the queries that ZonaCatalog sends: clauses joined by
// AND, field:value, field:[a TO b] with *, quoted values, (a OR b) groups and field:(1 OR 2);
// then sort, start, rows and fl. Run alone: CatalogStubKt PORT stubs/catalog.json
package films.hapbox.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

class CatalogStub(private val data: JSONObject, port: Int = 0) : AutoCloseable {
    private val pool = Executors.newFixedThreadPool(4)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The base URL that ZonaCatalog takes from the system property hapbox.catalog. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/solr/"

    init {
        server.executor = pool
        server.createContext("/solr/") { exchange ->
            val core = Regex("/solr/([a-z]+)/select/?").matchEntire(exchange.requestURI.path)?.groupValues?.get(1)
            val (status, body) = if (core == null || !data.has(core)) {
                404 to JSONObject().put("error", JSONObject().put("msg", "no core"))
            } else runCatching { 200 to select(data.getJSONArray(core), params(exchange.requestURI.rawQuery.orEmpty())) }
                .getOrElse { 400 to JSONObject().put("error", JSONObject().put("msg", it.message)) }
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun params(query: String): Map<String, String> = query.split('&').filter { it.contains('=') }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun select(docs: JSONArray, params: Map<String, String>): JSONObject {
        val filter = Query(params["q"] ?: "*:*").parse()
        var found = (0 until docs.length()).map { docs.getJSONObject(it) }.filter(filter)
        params["sort"]?.split(',')?.map { it.trim().split(' ') }?.reversed()?.forEach { (field, direction) ->
            val order = Comparator<JSONObject> { a, b -> compare(a.opt(field), b.opt(field)) }
            found = found.sortedWith(if (direction == "desc") order.reversed() else order)
        }
        val start = params["start"]?.toInt() ?: 0
        val rows = params["rows"]?.toInt() ?: 10
        // A field list of * keeps no field in this stub, unlike Solr, where fl=* returns every
        // stored field.
        val fields = params["fl"]?.split(',')?.map { it.trim() }
        val page = JSONArray()
        found.drop(start).take(rows).forEach { doc ->
            page.put(if (fields == null) doc else JSONObject().also { out -> fields.filter(doc::has).forEach { out.put(it, doc.get(it)) } })
        }
        // The header carries only status, while Solr's also reports QTime.
        return JSONObject().put("responseHeader", JSONObject().put("status", 0))
            .put("response", JSONObject().put("numFound", found.size).put("start", start).put("docs", page))
    }

    private fun compare(a: Any?, b: Any?): Int {
        val x = (a as? Number)?.toDouble() ?: a?.toString()?.toDoubleOrNull()
        val y = (b as? Number)?.toDouble() ?: b?.toString()?.toDoubleOrNull()
        return if (x != null || y != null) compareValues(x ?: Double.NEGATIVE_INFINITY, y ?: Double.NEGATIVE_INFINITY)
        else compareValues(a?.toString(), b?.toString())
    }

    /** Recursive descent over the query: or := and (OR and)*, and := term (AND term)*. */
    private class Query(private val text: String) {
        private var at = 0

        /**
         * Clauses written side by side without AND or OR end in an error in this stub, whereas
         * Solr's standard parser joins them with OR by default.
         */
        fun parse(): (JSONObject) -> Boolean = or().also { skip(); require(at == text.length) { "Unexpected ${text.substring(at)}" } }

        private fun or(): (JSONObject) -> Boolean {
            val parts = mutableListOf(and())
            while (word("OR")) parts += and()
            return { doc -> parts.any { it(doc) } }
        }

        private fun and(): (JSONObject) -> Boolean {
            val parts = mutableListOf(term())
            while (word("AND")) parts += term()
            return { doc -> parts.all { it(doc) } }
        }

        private fun term(): (JSONObject) -> Boolean {
            skip()
            if (take('(')) return or().also { skip(); require(take(')')) { "Missing )" } }
            val field = text.substring(at).substringBefore(':').also { at += it.length + 1 }
            require(field.isNotEmpty() && at <= text.length) { "Expected field:value" }
            if (take('[')) {
                val low = bare().also { require(word("TO")) { "Expected TO" } }
                val high = bare().also { skip(); require(take(']')) { "Missing ]" } }
                return { doc -> values(doc, field).any { v -> inRange(v, low, high) } }
            }
            val wanted = mutableListOf<String>()
            if (take('(')) {
                do wanted += value() while (word("OR"))
                skip(); require(take(')')) { "Missing )" }
            } else wanted += value()
            if (field == "*") return { true }
            // field:* matches no document here, because * holds no words, unlike Solr, where it
            // matches every document with a value in that field.
            return { doc -> values(doc, field).any { v -> wanted.any { matches(v, it) } } }
        }

        private fun value(): String {
            skip()
            if (!take('"')) return bare()
            val out = StringBuilder()
            while (at < text.length && text[at] != '"') {
                if (text[at] == '\\') at++
                out.append(text[at++])
            }
            require(take('"')) { "Missing \"" }
            return out.toString()
        }

        private fun bare(): String {
            skip()
            val start = at
            while (at < text.length && !text[at].isWhitespace() && text[at] !in "()[]\"") at++
            return text.substring(start, at)
        }

        private fun skip() { while (at < text.length && text[at].isWhitespace()) at++ }
        private fun take(c: Char) = (at < text.length && text[at] == c).also { if (it) at++ }
        private fun word(w: String): Boolean {
            skip()
            val hit = text.startsWith("$w ", at) || text.startsWith("$w(", at) || text.startsWith("$w\"", at)
            if (hit) at += w.length
            return hit
        }

        // A list holds several values; any element may match.
        private fun values(doc: JSONObject, field: String): List<Any> = when (val v = doc.opt(field)) {
            null -> emptyList()
            is JSONArray -> (0 until v.length()).map { v.get(it) }
            else -> listOf(v)
        }

        /**
         * Values that are not numbers never fall in a range in this stub, unlike Solr, which
         * compares ranges on string fields as text.
         */
        private fun inRange(v: Any, low: String, high: String): Boolean {
            val number = v.toString().toDoubleOrNull() ?: return false
            return (low == "*" || number >= low.toDouble()) && (high == "*" || number <= high.toDouble())
        }

        // Text matches like a tokenised field: the value's words in a row, ignoring case.
        private fun matches(v: Any, wanted: String): Boolean {
            if (v !is String) return v.toString() == wanted
            val words = { s: String -> s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() } }
            val have = words(v)
            val need = words(wanted)
            return need.isNotEmpty() && (0..have.size - need.size).any { have.subList(it, it + need.size) == need }
        }
    }
}

fun main(args: Array<String>) {
    val stub = CatalogStub(JSONObject(File(args.getOrElse(1) { "stubs/catalog.json" }).readText()), args.getOrElse(0) { "8983" }.toInt())
    println("Catalog stand-in at ${stub.url}")
}
