/*
 * Stand-in for the stock API server (nazwa.prg, ean.prg, zapis.prg), which can't be had here.
 * It keeps a small stock in memory and listens on loopback only; every answer is computed from
 * the stock and the request. A request whose X-API-Key differs from the key it was started with
 * gets 401. Start: see README.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class StockApiStub(port: Int, private val apiKey: String) {
    class Item(val kod: String, val nazwa: String, var ilosc: Int)

    val stock = listOf(
        Item("5901234123457", "Mleko UHT 1l", 12),
        Item("5901234123464", "Mleko świeże 2% 1l", 5),
        Item("5909876543210", "Chleb żytni", 8)
    )

    /** Actions that nazwa.prg hands out by name, with their addresses. */
    private val actions = mapOf("Stan magazynu" to "/stan.prg")

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port

    init {
        handle("/nazwa.prg") { exchange ->
            val text = query(exchange)["nazwa"].orEmpty()
            val found = JSONArray()
            stock.filter { it.nazwa.contains(text, ignoreCase = true) }
                .forEach { found.put(JSONObject().put("nazwa", it.nazwa).put("kod", it.kod)) }
            actions.filterKeys { it.contains(text, ignoreCase = true) }
                .forEach { (nazwa, api) -> found.put(JSONObject().put("nazwa", nazwa).put("api", api)) }
            found.toString()
        }
        handle("/ean.prg") { exchange -> describe(find(query(exchange)["code"])) }
        handle("/stan.prg") {
            val rows = stock.joinToString("") { "<li>${it.nazwa}: ${it.ilosc}</li>" }
            JSONObject().put("opis", "<h2>Stan magazynu</h2><ul>$rows</ul>").toString()
        }
        handle("/zapis.prg") { exchange ->
            val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val item = find(body.optString("kod"))
            item?.let { it.ilosc += body.getInt("ilosc") }
            describe(item)
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun find(kod: String?) = stock.find { it.kod == kod }

    private fun describe(item: Item?): String = if (item == null) "{}" else JSONObject()
        .put("kod", item.kod)
        .put("opis", "<h2>${item.nazwa}</h2><p>Kod: ${item.kod}</p><p>Stan: ${item.ilosc}</p>")
        .toString()

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            val (name, value) = it.split("=", limit = 2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun handle(path: String, answer: (HttpExchange) -> String) {
        server.createContext(path) { exchange ->
            val (code, body) = if (exchange.requestHeaders.getFirst("X-API-Key") != apiKey) {
                401 to "{}"
            } else {
                200 to answer(exchange)
            }
            val bytes = body.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }
}

/** Arguments: port (8080 when left out) and API key (empty when left out). */
fun main(args: Array<String>) {
    val stub = StockApiStub(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1).orEmpty())
    println("Stock API stand-in on http://localhost:${stub.port}")
}
