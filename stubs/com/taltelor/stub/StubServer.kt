/*
 * STAND-IN for the app's own HTTP server, which can't be had here. A small server on loopback that
 * keeps its state in memory, seeded from stubs/data (seed.json and the image files under files/),
 * and computes every reply from that state and the request. The README names it.
 *
 * Billing stays in force: every user starts with no coins and no VIP expiry. Only a test's own call
 * (grantCoins, setExpire) gives either directly; the app reaches VIP only through /recharge.
 */
package com.taltelor.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

class StubServer(dataDir: File = File(System.getProperty("taltelor.stub.data", "stubs/data"))) {

    class Account(val code: String, val password: String, var nickname: String, var header: String?) {
        var score = 0
        var expire: LocalDateTime? = null
        var signCount = 0
        var lastSign: LocalDate? = null
        val favourites = LinkedHashSet<Int>()
        val designs = LinkedHashMap<Int, String>()
        val isVip get() = expire?.isAfter(LocalDateTime.now()) == true
    }

    class Order(val code: String, val product: String, val prepayId: String, var paid: Boolean = false)

    private val gson = Gson()
    private val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val seed: JsonObject = gson.fromJson(File(dataDir, "seed.json").readText(), JsonObject::class.java)
    private val files = HashMap<String, ByteArray>()
    private val accounts = LinkedHashMap<String, Account>()
    private val tokens = HashMap<String, String>()
    private val browsed = HashMap<String, Int>()
    private val feedCursor = HashMap<String, Int>()
    private val nextId = AtomicInteger(1000)
    private val requests = HashMap<String, Int>()
    private val answers = HashMap<String, Pair<Int, String>>()
    private val images: List<Map<String, Any>>
    private val articles: List<Map<String, Any>> = list("articles")
    private val products: List<Map<String, Any>> = list("products")
    private val templates: List<Map<String, Any>> = list("templates")
    private val hotWords: List<Map<String, Any>> = list("hotWords")
    private val rewards: List<Int> = seed.getAsJsonArray("rewards").map { it.asInt }
    val orders = ArrayList<Order>()
    var version: Map<String, String> = gson.fromJson(seed.get("version"), object : TypeToken<Map<String, String>>() {}.type)
    var browseLimit = seed.get("browseLimit").asInt
    val settings = HashMap<String, String>(gson.fromJson<Map<String, String>>(seed.get("settings"), object : TypeToken<Map<String, String>>() {}.type))

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        val root = File(dataDir, "files")
        root.walkTopDown().filter { it.isFile }.forEach { files["/" + it.relativeTo(root).invariantSeparatorsPath] = it.readBytes() }
        for (u in list("users")) accounts[u["code"] as String] =
            Account(u["code"] as String, u["password"] as String, u["nickname"] as String, u["header"] as String?)
        // Each catalogue image carries the pixel size of its file.
        images = list("images").map { image ->
            val picture = ImageIO.read(files["/images/" + image["path"]]!!.inputStream())
            image + mapOf("width" to picture.width, "height" to picture.height)
        }
        server.createContext("/") { exchange: HttpExchange ->
            try {
                synchronized(this) { handle(exchange) }
            } catch (e: Exception) {
                reply(exchange, 500, e.toString())
            }
        }
    }

    fun start(): StubServer = also { server.start() }

    fun stop() = server.stop(0)

    /** A test's own call: gives a user coins. */
    fun grantCoins(code: String, coins: Int) = synchronized(this) { accounts[code]!!.score += coins }

    /** A test's own call: sets a user's VIP expiry. */
    fun setExpire(code: String, expire: LocalDateTime?) = synchronized(this) { accounts[code]!!.expire = expire }

    fun account(code: String): Account = accounts[code]!!

    fun file(path: String): ByteArray? = synchronized(this) { files[path] }

    fun isSignedIn(token: String) = synchronized(this) { token in tokens }

    /** A test's own call: the next request to path gets this status and body instead. */
    fun answerNext(path: String, status: Int, body: String) = synchronized(this) { answers[path] = status to body }

    /** How many requests this path has had. */
    fun requests(path: String) = synchronized(this) { requests[path] ?: 0 }

    private fun list(name: String): List<Map<String, Any>> =
        gson.fromJson(seed.get(name), object : TypeToken<List<Map<String, Any>>>() {}.type)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        requests[path] = (requests[path] ?: 0) + 1
        answers.remove(path)?.let { return reply(ex, it.first, it.second) }
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = ex.requestBody.readBytes()
        val cookie = ex.requestHeaders.getFirst("Cookie") ?: ""
        val token = cookie.split(";").map { it.trim() }.firstOrNull { it.startsWith("_bj=") }?.substring(4)
        val user = tokens[token]?.let { accounts[it] }
        val json: Map<String, Any?> by lazy { gson.fromJson<Map<String, Any?>>(String(body), object : TypeToken<Map<String, Any?>>() {}.type) ?: emptyMap() }
        val method = ex.requestMethod
        val needsUser = Regex("/(logout|refresh/token|user.*|reward/score|recharge|collection.*|graffiti.*)").matches(path)
        if (needsUser && user == null) return reply(ex, 401, "请先登录")
        val u = user ?: Account("", "", "", null)
        when {
            method == "POST" && path == "/login" -> {
                val account = accounts[json["code"]]
                if (account == null || account.password != json["password"]) return reply(ex, 400, "账号或密码错误")
                val newToken = UUID.randomUUID().toString()
                tokens[newToken] = account.code
                reply(ex, 200, userJson(account, newToken))
            }
            path == "/logout" -> { tokens.remove(token); reply(ex, 200, "") }
            path == "/refresh/token" -> reply(ex, 200, userJson(u, token!!))
            method == "POST" && path == "/user" -> {
                val nickname = (json["nickname"] as String?)?.trim()
                if (nickname.isNullOrEmpty()) return reply(ex, 400, "昵称不能为空")
                u.nickname = nickname
                reply(ex, 200, "")
            }
            method == "POST" && path == "/user/header" -> {
                val picture = multipartFile(ex.requestHeaders.getFirst("Content-Type"), body)
                    ?: return reply(ex, 400, "没有图片")
                val stored = "/header/${nextId.incrementAndGet()}.png"
                files[stored] = picture
                u.header = stored
                reply(ex, 200, mapOf("path" to stored))
            }
            path == "/user/expire" -> reply(ex, 200, mapOf("expire" to u.expire?.format(time), "score" to u.score.toString()))
            path == "/reward/score" -> {
                val today = LocalDate.now()
                // A missed day, or a finished week, starts the seven days again.
                if (u.lastSign != today && (u.lastSign != today.minusDays(1) || u.signCount >= rewards.size)) u.signCount = 0
                if (method == "GET") return reply(ex, 200, mapOf("scores" to rewards, "count" to u.signCount, "sign" to (u.lastSign == today)))
                if (u.lastSign == today) return reply(ex, 400, "今天已经签到过了")
                val reward = rewards[u.signCount]
                u.signCount++
                u.lastSign = today
                u.score += reward
                reply(ex, 200, mapOf("score" to reward, "count" to u.signCount, "total" to u.score))
            }
            path == "/products" -> reply(ex, 200, products)
            method == "POST" && path == "/recharge" -> {
                val product = products.firstOrNull { it["code"] == json["code"] } ?: return reply(ex, 400, "没有该商品")
                when (json["payType"]) {
                    "score" -> {
                        val price = (product["price"] as Double).toInt() * 100
                        if (u.score < price) return reply(ex, 400, "逗币不足")
                        u.score -= price
                        val from = u.expire?.takeIf { u.isVip } ?: LocalDateTime.now()
                        u.expire = from.plusDays((product["days"] as Double).toLong())
                        reply(ex, 200, mapOf("payType" to "SCORE", "expire" to u.expire!!.format(time), "score" to u.score))
                    }
                    "wechat" -> {
                        val order = Order(u.code, product["code"] as String, "wx" + UUID.randomUUID().toString().replace("-", ""))
                        orders.add(order)
                        val fields = sortedMapOf("partnerId" to "stub-partner", "prepayId" to order.prepayId,
                            "nonceStr" to UUID.randomUUID().toString().substring(0, 16),
                            "timeStamp" to (System.currentTimeMillis() / 1000).toString())
                        val sign = MessageDigest.getInstance("SHA-256")
                            .digest(fields.entries.joinToString("&").toByteArray()).joinToString("") { "%02X".format(it) }
                        reply(ex, 200, fields + mapOf("payType" to "WECHAT", "sign" to sign))
                    }
                    else -> reply(ex, 400, "不支持的支付方式")
                }
            }
            path == "/app/version" -> reply(ex, 200, version)
            path.startsWith("/app/download/") -> {
                val wanted = path.removePrefix("/app/download/").let { if (it == "latest") version["version"] ?: "" else it }
                val apk = ByteArrayOutputStream()
                ZipOutputStream(apk).use { it.putNextEntry(ZipEntry("version.txt")); it.write(wanted.toByteArray()) }
                reply(ex, 200, apk.toByteArray(), "application/vnd.android.package-archive")
            }
            path == "/search/json" -> {
                val who = user?.code ?: "anonymous"
                val key = "${LocalDate.now()} $who"
                browsed[key] = (browsed[key] ?: 0) + 1
                if (user?.isVip != true && browsed[key]!! > browseLimit) return reply(ex, 402, emptyList<Any>())
                val start = query["start"]?.toIntOrNull() ?: 0
                val found = when {
                    query["w"] != null -> images.filter { image -> words(image).any { query["w"]!!.contains(it) || it.contains(query["w"]!!) } }
                    query["word"] != null -> hotWord(query["word"]!!.toInt())?.let { w -> images.filter { w in words(it) } } ?: emptyList()
                    query["id"] != null -> images.firstOrNull { it["id"] == query["id"]!!.toDouble() }
                        ?.let { similar -> images.filter { it != similar && words(it).any { w -> w in words(similar) } } } ?: emptyList()
                    else -> {
                        // The feed has no end: each page goes on where this reader's last page stopped.
                        val cursor = feedCursor[who] ?: 0
                        feedCursor[who] = cursor + 100
                        return reply(ex, 200, (cursor until cursor + 100).map { imageJson(images[it % images.size], user) })
                    }
                }
                reply(ex, 200, found.drop(start).take(100).map { imageJson(it, user) })
            }
            path == "/image/hot/words" -> reply(ex, 200, hotWords)
            Regex("/image/\\d+").matches(path) -> {
                val id = path.substringAfterLast("/").toInt()
                if (images.none { (it["id"] as Double).toInt() == id }) return reply(ex, 404, "图片不存在")
                reply(ex, 200, mapOf("id" to id, "collection" to (id in (user?.favourites ?: emptySet()))))
            }
            Regex("/collection/image/\\d+").matches(path) -> {
                val id = path.substringAfterLast("/").toInt()
                if (method == "DELETE") u.favourites.remove(id) else u.favourites.add(id)
                reply(ex, 200, mapOf("id" to id))
            }
            path == "/collection" -> reply(ex, 200, mapOf("data" to u.favourites.mapNotNull { id ->
                images.firstOrNull { (it["id"] as Double).toInt() == id }?.let { imageJson(it, u) } }))
            path == "/template" -> reply(ex, 200, templates.map { t ->
                val picture = ImageIO.read(files[t["image"]]!!.inputStream())
                mapOf("id" to t["id"], "image" to t["image"], "width" to picture.width, "height" to picture.height, "dynamic" to t["dynamic"])
            })
            Regex("/template/\\d+").matches(path) -> {
                val t = templates.firstOrNull { (it["id"] as Double).toInt() == path.substringAfterLast("/").toInt() }
                    ?: return reply(ex, 404, "模板不存在")
                reply(ex, 200, mapOf("value" to t["value"], "data" to t["data"]))
            }
            path == "/tool/picture" -> reply(ex, 200, seed.getAsJsonArray("stickers").map { mapOf("url" to it.asString) })
            path.startsWith("/setting/") -> reply(ex, 200, settings[path.removePrefix("/setting/")] ?: "")
            path == "/article" -> {
                val start = query["start"]?.toIntOrNull() ?: 0
                val released = articles.filter { it["status"] == (query["status"] ?: "RELEASE") }
                reply(ex, 200, mapOf("data" to released.drop(start).take(20).map { articleJson(it) }))
            }
            path == "/user/article" -> {
                val status = mapOf("draft" to "DRAFT", "publish" to "RELEASE")[query["type"]]
                val mine = articles.filter { it["author"] == u.code && (status == null || it["status"] == status) }
                reply(ex, 200, mine.drop(query["start"]?.toIntOrNull() ?: 0).take(20).map { articleJson(it) })
            }
            method == "POST" && path == "/graffiti" -> {
                val gif = try {
                    Base64.getDecoder().decode((json["dataUrl"] as String).substringAfter("base64,"))
                } catch (e: IllegalArgumentException) {
                    null
                }
                if (gif == null || !String(gif, 0, minOf(6, gif.size)).startsWith("GIF8") || ImageIO.read(gif.inputStream()) == null) {
                    return reply(ex, 400, "不是有效的GIF")
                }
                val id = nextId.incrementAndGet()
                files["/graffiti/$id.gif"] = gif
                u.designs[id] = "/graffiti/$id.gif"
                reply(ex, 200, mapOf("id" to id, "path" to "/graffiti/$id.gif"))
            }
            path == "/graffiti" -> reply(ex, 200, mapOf("data" to u.designs.map { (id, p) -> mapOf("id" to id, "path" to p) }))
            method == "DELETE" && Regex("/graffiti/\\d+").matches(path) -> {
                val removed = u.designs.remove(path.substringAfterLast("/").toInt()) ?: return reply(ex, 404, "没有该涂鸦")
                files.remove(removed)
                reply(ex, 200, "")
            }
            path.startsWith("/resource/") || path.startsWith("/images/") -> {
                val stored = if (path.startsWith("/images/")) "/images/" + path.removePrefix("/images/") else path.removePrefix("/resource")
                val data = files[URLDecoder.decode(stored, "UTF-8")] ?: return reply(ex, 404, "文件不存在")
                reply(ex, 200, data, if (stored.endsWith(".gif")) "image/gif" else "image/png")
            }
            path.endsWith(".html") -> reply(ex, 200, "<html><body><h1>${path.removeSuffix(".html")}</h1></body></html>", "text/html")
            else -> reply(ex, 404, "没有该页面")
        }
    }

    private fun words(image: Map<String, Any>) = image["words"] as List<String>

    private fun hotWord(id: Int) = hotWords.firstOrNull { (it["id"] as Double).toInt() == id }?.get("word")

    private fun imageJson(image: Map<String, Any>, user: Account?) = mapOf("id" to image["id"], "path" to image["path"],
        "width" to image["width"], "height" to image["height"], "collection" to ((image["id"] as Double).toInt() in (user?.favourites ?: emptySet())))

    private fun articleJson(a: Map<String, Any>): Map<String, Any?> {
        val author = accounts[a["author"]]
        return a + mapOf("cover" to mapOf("path" to a["cover"]), "user" to mapOf("nickname" to author?.nickname, "header" to author?.header),
            "statusCn" to (if (a["status"] == "DRAFT") "草稿" else "已发布"))
    }

    private fun userJson(a: Account, token: String) = mapOf("token" to token, "nickname" to a.nickname, "header" to a.header)

    /** The bytes of the first file part of a multipart/form-data body. */
    private fun multipartFile(contentType: String?, body: ByteArray): ByteArray? {
        val boundary = contentType?.substringAfter("boundary=", "")?.takeIf { it.isNotEmpty() } ?: return null
        val text = String(body, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").firstOrNull { it.contains("filename=") } ?: return null
        val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        return content.toByteArray(Charsets.ISO_8859_1)
    }

    private fun reply(ex: HttpExchange, status: Int, body: Any?, type: String = "application/json; charset=utf-8") {
        val bytes = when (body) {
            is ByteArray -> body
            is String -> body.toByteArray()
            else -> gson.toJson(body).toByteArray()
        }
        ex.responseHeaders.set("Content-Type", if (body is String && type.startsWith("application/json")) "text/plain; charset=utf-8" else type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }
}
