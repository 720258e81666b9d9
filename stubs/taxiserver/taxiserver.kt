/*
 * Stand-in for the taxi web service, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers the app's five endpoints (//taxi//<name>.php, form fields in, JSON out), keeps devices,
 * numbers and SMS codes in memory, prints each SMS it would send and reads its addresses from
 * stubs/addrs.json. The app reaches it through the "taxi.host" system property (see EndPoints).
 */
package taxiserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.random.Random

class taxiserver(addrsFile: File = File("stubs/addrs.json")) {
    private val addrs = JSONArray(addrsFile.readText())
    /** andid -> number confirmed */
    private val confirmed = HashMap<String, Boolean>()
    /** andid -> the code last sent to it */
    private val codes = HashMap<String, String>()
    /** phone number -> the code last sent to it, as the SMS would carry it */
    val sms = HashMap<String, String>()
    private var server: HttpServer? = null
    var port = 0; private set

    /** The value for the app's "taxi.host" setting. */
    val host get() = "http://127.0.0.1:$port//"

    fun start(port: Int = 0): taxiserver {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        this.port = s.address.port
        return this
    }

    fun stop() = server?.stop(0)

    @Synchronized
    private fun answer(name: String, p: Map<String, String>): JSONObject? {
        val andid = p["andid"] ?: ""
        val res = JSONObject().put("error", false)
        when (name) {
            "tc_RegisterDevice" -> {
                val dev = URLDecoder.decode(p["name"] ?: "", "UTF-8")
                if (!confirmed.containsKey(andid)) confirmed[andid] = false
                println("taxiserver: device $andid ($dev) registered")
                res.put("message", if (confirmed[andid] == true) "1" else "123")
            }
            "tc_RegNum" -> {
                val pnum = p["pnum"] ?: ""
                val kod = "%04d".format(Random.nextInt(10000))
                codes[andid] = kod
                sms[pnum] = kod
                println("taxiserver: SMS to $pnum: код $kod")
                res.put("message", "1")
            }
            "tc_ChechKod" -> {
                val ok = codes[andid] != null && codes[andid] == p["smskod"]
                if (ok) confirmed[andid] = true
                res.put("message", if (ok) "1" else "0")
            }
            "tc_getAddr" -> {
                val nam = p["nam"] ?: ""
                val found = JSONArray()
                for (i in 0 until addrs.length())
                    if (addrs.getJSONObject(i).getString("name").contains(nam, ignoreCase = true)) found.put(addrs.getJSONObject(i))
                res.put("addrs", found)
            }
            "tc_quit" -> {
                confirmed[andid] = false
                res.put("message", "1")
            }
            else -> return null
        }
        return res
    }

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val params = body.split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val res = answer(ex.requestURI.path.substringAfterLast("/").removeSuffix(".php"), params)
        val out = (res?.toString() ?: "not found").toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(if (res == null) 404 else 200, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }
}
