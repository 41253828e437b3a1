// A stand-in for the workshop's REST backend (the server behind data/api/WorkshopApi.kt), for tests and
// local runs; no part of the app (compiled with the test sources). It serves every endpoint of
// WorkshopApi as shared/API.md describes, on the JDK's HTTP server with Gson, data in memory. Every
// start() and reset() begins from the seed: an admin (admin@taller.test / admin1234), a mechanic
// (mecanico@taller.test / mecanico1234), the workshop settings and the pending TV codes given.
package com.renvivia.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Clock
import java.time.DateTimeException
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.roundToInt
import kotlin.text.Charsets.ISO_8859_1
import kotlin.text.Charsets.UTF_8

typealias Rec = MutableMap<String, Any?>

/** Answered as this HTTP status with {"detail": message}. */
class HttpError(val code: Int, message: String) : RuntimeException(message)

/** A binary answer (uploaded files, the APK). */
class Raw(val type: String, val bytes: ByteArray)

class Part(val filename: String?, val type: String?, val bytes: ByteArray)

private fun bad(message: String): Nothing = throw HttpError(422, message)
private fun notFound(what: String): Nothing = throw HttpError(404, "$what not found")

private val INTS = setOf("client_id", "year", "vehicle_id", "assigned_to_user_id", "estimated_minutes", "entry_mileage")
private val BOOLS = setOf("active", "overdue_email_enabled", "overdue_push_enabled", "data_protection_accepted")
private val ROLES = setOf("admin", "mechanic", "tv")
private val PRIORITIES = setOf("low", "medium", "high", "urgent")
private val FUEL = setOf("reserve", "quarter", "half", "three_quarters", "full")
private val BUDGET = setOf("written_estimate", "repair_authorized")
private val PHOTOS = listOf("front_photo_url", "rear_photo_url", "left_photo_url", "right_photo_url")
private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
private const val MOBILE_PLATFORM = "android-mobile"
private const val CLAUSE_VERSION = "rgpd-2024-1"
private const val CLAUSE = "Los datos personales se tratan para gestionar la reparacion del vehiculo y no se ceden a " +
  "terceros salvo obligacion legal. Puede ejercer sus derechos de acceso, rectificacion y supresion en el taller."

/** A JSON request body; a key that is missing or null counts as absent. */
private class Body(val o: JsonObject) {
  fun has(k: String) = o.has(k) && !o[k].isJsonNull
  fun value(k: String): Any? = if (!has(k)) null else when (k) {
    in INTS -> o[k].asString.toIntOrNull() ?: bad("$k must be an integer")
    in BOOLS -> o[k].asBoolean
    else -> o[k].asString
  }
  fun text(k: String): String = (value(k) as String?)?.takeIf { it.isNotBlank() } ?: bad("$k is required")
}

private class Call(
  val method: String, val path: List<String>, val query: Map<String, String>, val bytes: ByteArray,
  val contentType: String, val token: String?, val user: Rec? = null,
) {
  val body by lazy { Body(if (bytes.isEmpty()) JsonObject() else JsonParser.parseString(String(bytes, UTF_8)).asJsonObject) }
  val form by lazy { parseQuery(String(bytes, UTF_8)) }
  val parts by lazy { multipart(bytes, contentType) }
}

private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
  .associate { URLDecoder.decode(it.substringBefore('='), UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), UTF_8) }

private fun multipart(bytes: ByteArray, contentType: String): Map<String, Part> {
  val boundary = "--" + (contentType.substringAfter("boundary=", "").trim('"').ifEmpty { bad("multipart body expected") })
  return String(bytes, ISO_8859_1).split(boundary).drop(1).filter { !it.startsWith("--") }.associate { chunk ->
    val head = chunk.substringBefore("\r\n\r\n")
    val data = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(ISO_8859_1)
    val name = Regex("""[; ]name="([^"]*)"""").find(head)?.groupValues?.get(1) ?: bad("part without a name")
    val filename = Regex("""filename="([^"]*)"""").find(head)?.groupValues?.get(1)
    name to Part(filename, Regex("""(?i)content-type:\s*(\S+)""").find(head)?.groupValues?.get(1), data)
  }
}

private fun date(v: Any?): String = runCatching { LocalDate.parse((v as String).trim()).toString() }.getOrElse { bad("bad date $v") }

/** "H:MM", "HH:MM" or "HH:MM:SS" -> "HH:MM:SS"; blank -> null. */
private fun time(v: Any?): String? {
  val s = (v as String?)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
  val (h, m, sec) = Regex("""(\d{1,2}):(\d{2})(?::(\d{2}))?""").matchEntire(s)?.destructured ?: bad("bad time $s")
  return runCatching { LocalTime.of(h.toInt(), m.toInt(), sec.ifEmpty { "0" }.toInt()) }.getOrElse { bad("bad time $s") }
    .format(DateTimeFormatter.ofPattern("HH:mm:ss"))
}

private fun dateTime(v: Any?): String = runCatching {
  val s = (v as String).trim().replace(' ', 'T')
  runCatching { LocalDateTime.parse(s) }.getOrElse { OffsetDateTime.parse(s).toLocalDateTime() }.withNano(0).format(STAMP)
}.getOrElse { bad("bad date-time $v") }

private fun mins(v: Any?) = LocalTime.parse(v as String).toSecondOfDay() / 60
private fun hms(m: Int) = "%02d:%02d:00".format(m / 60, m % 60)
private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

class WorkshopBackend(
  /** TV pairing codes pending when it starts (and after each reset). */
  private val tvCodes: Collection<String> = emptyList(),
  /** The APK offered on app-updates/android-mobile when it starts; null: no update channel (404). */
  private val apkBytes: ByteArray? = null,
) {
  companion object {
    const val ADMIN_EMAIL = "admin@taller.test"
    const val ADMIN_PASSWORD = "admin1234"
    const val MECHANIC_EMAIL = "mecanico@taller.test"
    const val MECHANIC_PASSWORD = "mecanico1234"
    const val UPDATE_VERSION_CODE = 2
    const val UPDATE_VERSION_NAME = "0.2.0"
  }

  private val gson = GsonBuilder().serializeNulls().create()
  private val random = SecureRandom()
  private var server: HttpServer? = null

  /** The base URL once started, e.g. "http://127.0.0.1:43121/". */
  var url = "http://127.0.0.1/"
    private set
  /** The time the stand-in goes by (timestamps, time logs, today's capacity); reset() restores the system clock. */
  var clock: Clock = Clock.systemDefaultZone()
  /** The APK now offered; its SHA-256 is computed from these bytes on every manifest request. */
  var apk: ByteArray? = apkBytes
  val pendingTvCodes: MutableSet<String> = ConcurrentHashMap.newKeySet()
  /** Authorized TV code -> id of the user who authorized it. */
  val authorizedTvCodes: MutableMap<String, Int> = ConcurrentHashMap()
  /** E-mails "sent" (no SMTP here): to, subject, body, receipt_id. */
  val outbox: MutableList<Map<String, Any?>> = CopyOnWriteArrayList()
  /** Every HTTP request: "METHOD /raw/path" to its Authorization header (or null). */
  val requests: MutableList<Pair<String, String?>> = CopyOnWriteArrayList()

  private val ids = mutableMapOf<String, Int>()
  private val users = mutableMapOf<Int, Rec>()
  private val clients = mutableMapOf<Int, Rec>()
  private val vehicles = mutableMapOf<Int, Rec>()
  private val tasks = mutableMapOf<Int, Rec>()
  private val logs = mutableMapOf<Int, Rec>()
  private val notes = mutableMapOf<Int, Rec>()
  private val images = mutableMapOf<Int, Rec>()
  private val receipts = mutableMapOf<Int, Rec>()
  private val days = mutableMapOf<String, Rec>()
  private val templates = mutableMapOf<String, Rec>()
  private val files = mutableMapOf<String, Raw>()
  private val accessTokens = mutableMapOf<String, Int>()
  private val refreshTokens = mutableMapOf<String, String>()
  private var settings: Rec = linkedMapOf()
  private var notifications: Rec = linkedMapOf()

  init { reset() }

  /** Starts on 127.0.0.1 (port 0: a free one) from the seed; returns the base URL. */
  fun start(port: Int = 0): String {
    reset()
    val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    s.createContext("/") { handle(it) }
    s.start()
    server = s
    url = "http://127.0.0.1:${s.address.port}/"
    return url
  }

  fun stop() {
    server?.stop(0)
    server = null
  }

  /** Back to the seed, as after a restart: data, tokens, files, outbox, TV codes, APK and clock. */
  fun reset() = synchronized(this) {
    listOf(ids, users, clients, vehicles, tasks, logs, notes, images, receipts, days, templates, files, accessTokens, refreshTokens)
      .forEach { it.clear() }
    outbox.clear(); requests.clear(); authorizedTvCodes.clear()
    pendingTvCodes.clear(); pendingTvCodes += tvCodes.map { it.uppercase() }
    apk = apkBytes
    clock = Clock.systemDefaultZone()
    settings = linkedMapOf("id" to 1, "workshop_name" to "Taller de pruebas")
    for (k in listOf("legal_name", "tax_id", "phone", "email", "address_line", "city", "province", "postal_code", "country",
      "industrial_registration_number", "logo_url")) settings[k] = null
    notifications = linkedMapOf("email_enabled" to false, "smtp_configured" to false, "email_from" to "taller@taller.test",
      "overdue_email_enabled" to false, "overdue_push_enabled" to false, "push_enabled" to false, "push_provider" to null)
    addUser("Administrador", ADMIN_EMAIL, ADMIN_PASSWORD, "admin")
    addUser("Mecanico", MECHANIC_EMAIL, MECHANIC_PASSWORD, "mechanic")
    Unit
  }

  /**
   * Calls an endpoint in-process as the given user (default: the seeded admin, id 1) and returns what
   * it would answer as JSON (maps, lists, Ints, Strings...), or throws HttpError. For seeding tests:
   * call("POST", "clients", mapOf("name" to "Ana")).
   */
  fun call(method: String, path: String, body: Any? = null, userId: Int = 1): Any? = synchronized(this) {
    val user = users[userId] ?: notFound("user $userId")
    val bytes = gson.toJson(body ?: emptyMap<String, Any>()).toByteArray()
    route(Call(method, path.substringBefore('?').split('/').filter { it.isNotEmpty() },
      parseQuery(path.substringAfter('?', "")), bytes, "application/json", null, user))
  }

  // ---------------------------------------------------------------- HTTP

  private fun handle(ex: HttpExchange) {
    try {
      val auth = ex.requestHeaders.getFirst("Authorization")
      val path = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
        .map { URLDecoder.decode(it.replace("+", "%2B"), UTF_8) }
      val call = Call(ex.requestMethod, path, parseQuery(ex.requestURI.rawQuery), ex.requestBody.readBytes(),
        ex.requestHeaders.getFirst("Content-Type").orEmpty(),
        auth?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim())
      requests += "${ex.requestMethod} ${ex.requestURI.rawPath}" to auth
      when (val result = synchronized(this) { route(call) }) {
        null -> send(ex, 204, null, ByteArray(0))
        is Raw -> send(ex, 200, result.type, result.bytes)
        else -> send(ex, 200, "application/json; charset=utf-8", gson.toJson(result).toByteArray())
      }
    } catch (e: Exception) {
      val code = when (e) {
        is HttpError -> e.code
        is JsonParseException, is IllegalStateException, is UnsupportedOperationException, is NumberFormatException,
        is ClassCastException, is DateTimeException -> 422
        else -> 500
      }
      send(ex, code, "application/json", gson.toJson(mapOf("detail" to (e.message ?: e.toString()))).toByteArray())
    }
  }

  private fun send(ex: HttpExchange, code: Int, type: String?, bytes: ByteArray) {
    type?.let { ex.responseHeaders.set("Content-Type", it) }
    ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    ex.close()
  }

  // ---------------------------------------------------------------- routes

  private fun route(c: Call): Any? {
    fun on(method: String, pattern: String): List<String>? {
      val ps = pattern.split('/')
      if (method != c.method || ps.size != c.path.size) return null
      val args = mutableListOf<String>()
      for ((p, s) in ps.zip(c.path)) if (p == "*") args += s else if (p != s) return null
      return args
    }
    val b by lazy { c.body }
    // Open routes: login, logout, and the files and APK that image loaders and the APK download fetch.
    on("POST", "auth/login")?.let { return login(c.form["username"].orEmpty(), c.form["password"].orEmpty()) }
    on("POST", "auth/logout")?.let { logout(c.token, b.value("refresh_token") as String?); return null }
    on("GET", "files/*")?.let { (name) -> return files[name] ?: notFound("file $name") }
    on("GET", "app-updates/*/app.apk")?.let { (p) ->
      return Raw("application/vnd.android.package-archive", apk?.takeIf { p == MOBILE_PLATFORM } ?: notFound("apk"))
    }
    val me = c.user ?: authenticate(c.token)
    fun <T> Map<Int, T>.byId(id: String, what: String): T = id.toIntOrNull()?.let { this[it] } ?: notFound("$what $id")

    on("GET", "auth/me")?.let { return userView(me) }
    on("POST", "auth/tv/authorize")?.let {
      val code = b.text("code").trim().uppercase()
      if (!pendingTvCodes.remove(code)) notFound("TV code $code")
      authorizedTvCodes[code] = me["id"] as Int
      return null
    }
    on("GET", "app-updates/*")?.let { (p) -> return manifest(p) }
    on("GET", "notifications/settings")?.let { return notificationsView() }
    on("PATCH", "notifications/settings")?.let {
      fill(notifications, b, true, "overdue_email_enabled", "overdue_push_enabled"); return notificationsView()
    }

    // users
    on("GET", "users")?.let { return users.values.map(::userView) }
    on("POST", "users")?.let {
      val role = b.text("role").also(::checkRole)
      return userView(addUser(b.text("name"), b.text("email"), b.text("password"), role, b.value("active") as Boolean? ?: true))
    }
    on("PATCH", "users/*")?.let { (id) -> return userView(patchUser(users.byId(id, "user"), b, "name", "email", "password", "role", "active")) }
    on("PATCH", "users/*/role")?.let { (id) -> b.text("role"); return userView(patchUser(users.byId(id, "user"), b, "role")) }
    on("PATCH", "users/*/active")?.let { (id) ->
      if (!b.has("active")) bad("active is required")
      return userView(patchUser(users.byId(id, "user"), b, "active"))
    }

    // clients
    on("GET", "clients")?.let {
      return clients.values.sortedWith(compareBy({ (it["name"] as String).lowercase() }, { it["id"] as Int }))
        .take(c.query["limit"]?.toIntOrNull() ?: 100).map(::clientView)
    }
    on("GET", "clients/*")?.let { (id) -> return clientView(clients.byId(id, "client")) }
    on("GET", "clients/*/vehicles")?.let { (id) ->
      val cid = clients.byId(id, "client")["id"]
      return vehicles.values.filter { it["client_id"] == cid }.map(::vehicleView)
    }
    on("POST", "clients")?.let {
      val client = linkedMapOf<String, Any?>("id" to newId("clients"))
      fill(client, b, false, "reference", "name", "phone", "email", "notes")
      if ((client["reference"] as String?).isNullOrBlank()) client["reference"] = "C%04d".format(client["id"])
      checkClient(client)
      clients[client["id"] as Int] = client
      return clientView(client)
    }
    on("PATCH", "clients/*")?.let { (id) ->
      val client = clients.byId(id, "client")
      val copy = LinkedHashMap(client).also { fill(it, b, true, "reference", "name", "phone", "email", "notes"); checkClient(it) }
      client.putAll(copy)
      return clientView(client)
    }

    // vehicles
    on("GET", "vehicles")?.let {
      val q = c.query["q"]?.trim()?.lowercase().orEmpty()
      val fields = listOf("license_plate", "brand", "model", "customer_name", "client_reference", "client_name", "vin")
      return vehicles.values.map(::vehicleView)
        .filter { v -> q.isEmpty() || fields.any { (v[it] as String?)?.lowercase()?.contains(q) == true } }
        .sortedBy { it["license_plate"] as String }.take(c.query["limit"]?.toIntOrNull() ?: 100)
    }
    on("GET", "vehicles/*")?.let { (id) -> return vehicleView(vehicles.byId(id, "vehicle")) }
    on("GET", "vehicles/*/tasks")?.let { (id) ->
      val vid = vehicles.byId(id, "vehicle")["id"]
      return tasks.values.filter { it["vehicle_id"] == vid }.sortedWith(taskOrder).map(::taskView)
    }
    on("POST", "vehicles")?.let {
      val vehicle = linkedMapOf<String, Any?>("id" to newId("vehicles"))
      fill(vehicle, b, false, "client_id", "license_plate", "brand", "model", "year", "vin", "customer_name")
      vehicle["status"] = "received"
      checkVehicle(vehicle)
      vehicles[vehicle["id"] as Int] = vehicle
      return vehicleView(vehicle)
    }
    on("PATCH", "vehicles/*")?.let { (id) ->
      val vehicle = vehicles.byId(id, "vehicle")
      val copy = LinkedHashMap(vehicle)
      fill(copy, b, true, "client_id", "license_plate", "brand", "model", "year", "vin", "customer_name", "status")
      checkVehicle(copy)
      vehicle.putAll(copy)
      return vehicleView(vehicle)
    }

    // tasks
    on("GET", "tasks/day/*")?.let { (day) ->
      val d = date(day)
      return tasks.values.filter { it["scheduled_date"] == d }.sortedWith(taskOrder).map(::taskView)
    }
    on("GET", "tasks/my")?.let {
      return tasks.values.filter { it["assigned_to_user_id"] == me["id"] }.sortedWith(taskOrder).map(::taskView)
    }
    on("GET", "tasks/*")?.let { (id) -> return detailView(tasks.byId(id, "task")) }
    on("POST", "tasks")?.let {
      val task = linkedMapOf<String, Any?>("id" to newId("tasks"))
      fill(task, b, false, "vehicle_id", "title", "description", "assigned_to_user_id", "priority", "estimated_minutes",
        "scheduled_date", "planned_start_time", "planned_end_time")
      task += mapOf("status" to "pending", "started_at" to null, "completed_at" to null)
      checkTask(task)
      tasks[task["id"] as Int] = task
      return taskView(task)
    }
    on("PATCH", "tasks/*")?.let { (id) ->
      return patchTask(tasks.byId(id, "task"), b, "title", "description", "assigned_to_user_id", "priority",
        "estimated_minutes", "scheduled_date", "planned_start_time", "planned_end_time")
    }
    on("PATCH", "tasks/*/planning")?.let { (id) ->
      return patchTask(tasks.byId(id, "task"), b, "scheduled_date", "planned_start_time", "planned_end_time")
    }
    on("PATCH", "tasks/*/assign")?.let { (id) ->
      if (!b.has("assigned_to_user_id")) bad("assigned_to_user_id is required")
      return patchTask(tasks.byId(id, "task"), b, "assigned_to_user_id")
    }
    on("DELETE", "tasks/*")?.let { (id) ->
      val tid = tasks.byId(id, "task")["id"]
      tasks.remove(tid)
      listOf(logs, notes, images).forEach { table -> table.values.removeIf { it["task_id"] == tid } }
      return null
    }
    on("POST", "tasks/*/start")?.let { (id) -> return taskView(startTask(tasks.byId(id, "task"), me)) }
    on("POST", "tasks/*/pause")?.let { (id) ->
      val task = tasks.byId(id, "task")
      if (task["status"] == "in_progress") { closeLog(task); task["status"] = "paused" }
      return taskView(task)
    }
    on("POST", "tasks/*/complete")?.let { (id) ->
      val task = tasks.byId(id, "task")
      if (task["status"] != "completed") { closeLog(task); task["status"] = "completed"; task["completed_at"] = stamp() }
      return taskView(task)
    }
    on("POST", "tasks/*/notes")?.let { (id) ->
      val tid = tasks.byId(id, "task")["id"]
      val note = linkedMapOf("id" to newId("notes"), "task_id" to tid, "user_id" to me["id"], "note" to b.text("note"), "created_at" to stamp())
      notes[note["id"] as Int] = note
      return note
    }
    on("POST", "tasks/*/images")?.let { (id) ->
      val tid = tasks.byId(id, "task")["id"]
      val image = linkedMapOf("id" to newId("images"), "task_id" to tid, "uploaded_by_user_id" to me["id"],
        "image_url" to store(c.parts["file"]), "description" to c.parts["description"]?.let { String(it.bytes, UTF_8) },
        "created_at" to stamp())
      images[image["id"] as Int] = image
      return image
    }

    // task templates
    on("GET", "task-templates")?.let {
      val q = c.query["q"]?.trim()?.lowercase().orEmpty()
      return templates.values.filter { t -> listOf("key", "title", "description").any { (t[it] as String).lowercase().contains(q) } }
        .sortedWith(compareBy({ (it["title"] as String).lowercase() }, { it["key"] as String })).map { LinkedHashMap(it) }
    }
    on("POST", "task-templates")?.let {
      val t = linkedMapOf<String, Any?>("key" to b.text("key").trim(), "title" to null, "estimated_minutes" to null, "description" to "")
      fill(t, b, true, "title", "estimated_minutes", "description")
      checkTemplate(t)
      templates[t["key"] as String] = t
      return LinkedHashMap(t)
    }
    on("PATCH", "task-templates/*")?.let { (key) ->
      val t = templates[key] ?: notFound("template $key")
      val copy = LinkedHashMap(t).also { fill(it, b, true, "title", "estimated_minutes", "description"); checkTemplate(it) }
      t.putAll(copy)
      return LinkedHashMap(t)
    }
    on("DELETE", "task-templates/*")?.let { (key) -> templates.remove(key) ?: notFound("template $key"); return null }

    // calendar and workshop days
    on("GET", "calendar/*")?.let { (day) ->
      val d = dayView(date(day))
      val list = tasks.values.filter { it["scheduled_date"] == d["date"] }
        .sortedWith(compareBy({ it["planned_start_time"] as String? ?: "99:99:99" }, { it["id"] as Int }))
      return linkedMapOf("date" to d["date"], "notes" to d["notes"], "status" to d["status"], "tasks" to list.map(::summaryView))
    }
    on("GET", "calendar/*/capacity")?.let { (day) -> return capacity(date(day)) }
    on("GET", "workshop-days/*")?.let { (day) -> return dayView(date(day)) }
    on("PATCH", "workshop-days/*")?.let { (day) ->
      val d = date(day)
      val copy = LinkedHashMap(days[d] ?: dayView(d))
      fill(copy, b, true, "notes", "work_start_time", "work_end_time", "status")
      copy["work_start_time"] = time(copy["work_start_time"]) ?: bad("work_start_time is required")
      copy["work_end_time"] = time(copy["work_end_time"]) ?: bad("work_end_time is required")
      if ((copy["work_end_time"] as String) <= copy["work_start_time"] as String) bad("work_end_time must be after work_start_time")
      if ((copy["status"] as String?).isNullOrBlank()) bad("status is required")
      if (copy["id"] == 0) copy["id"] = newId("days")
      days[d] = copy
      return dayView(d)
    }

    // deposit receipts
    on("POST", "deposit-receipts/photos")?.let { return linkedMapOf("image_url" to store(c.parts["file"])) }
    on("POST", "deposit-receipts")?.let { return createReceipt(b, me) }
    on("GET", "deposit-receipts")?.let {
      val vid = c.query["vehicle_id"]?.toIntOrNull()
      return receipts.values.filter { vid == null || it["vehicle_id"] == vid }.sortedByDescending { it["id"] as Int }.map { LinkedHashMap(it) }
    }
    on("POST", "deposit-receipts/*/send-email")?.let { (id) ->
      val r = receipts.byId(id, "receipt")
      val email = (r["customer_email"] as String).ifBlank { bad("the receipt has no customer e-mail") }
      outbox += mapOf("to" to email, "subject" to "Resguardo de deposito ${r["vehicle_license_plate"]}",
        "body" to "Resguardo ${r["id"]} de ${r["workshop_name"]} para ${r["customer_name"]}", "receipt_id" to r["id"])
      val status = if (notifications["email_enabled"] == true && notifications["smtp_configured"] == true) "sent" else "logged"
      return linkedMapOf("channel" to "email", "receipt_id" to r["id"], "email" to email, "status" to status)
    }

    // workshop settings
    on("GET", "workshop-settings")?.let { return LinkedHashMap(settings) }
    on("PATCH", "workshop-settings")?.let {
      val copy = LinkedHashMap(settings)
      fill(copy, b, true, "workshop_name", "legal_name", "tax_id", "phone", "email", "address_line", "city", "province",
        "postal_code", "country", "industrial_registration_number")
      if ((copy["workshop_name"] as String).isBlank()) bad("workshop_name is required")
      settings = copy
      return LinkedHashMap(settings)
    }
    on("POST", "workshop-settings/logo")?.let { settings["logo_url"] = store(c.parts["file"]); return LinkedHashMap(settings) }

    throw HttpError(404, "No route ${c.method} /${c.path.joinToString("/")}")
  }

  // ---------------------------------------------------------------- auth and users

  private fun newId(table: String): Int = ids.merge(table, 1) { a, b -> a + b }!!
  private fun newToken() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

  private fun login(email: String, password: String): Any {
    val user = users.values.firstOrNull { (it["email"] as String).equals(email.trim(), ignoreCase = true) }
    if (user == null || user["password"] != password || user["active"] != true) throw HttpError(401, "Bad e-mail or password")
    val access = newToken()
    val refresh = newToken()
    accessTokens[access] = user["id"] as Int
    refreshTokens[refresh] = access
    return linkedMapOf("access_token" to access, "refresh_token" to refresh, "token_type" to "bearer")
  }

  /** Revokes the refresh token and its access token, and the access token the request carried. */
  private fun logout(token: String?, refresh: String?) {
    refresh?.let { refreshTokens.remove(it)?.let(accessTokens::remove) }
    token?.let(accessTokens::remove)
  }

  /** Unknown or revoked token, or a deactivated user: 401. */
  private fun authenticate(token: String?): Rec {
    val user = token?.let(accessTokens::get)?.let(users::get)
    if (user == null || user["active"] != true) throw HttpError(401, "Not authenticated")
    return user
  }

  private fun checkRole(role: Any?) { if (role !in ROLES) bad("role must be one of $ROLES") }

  private fun addUser(name: String, email: String, password: String, role: String, active: Boolean = true): Rec {
    val user = linkedMapOf<String, Any?>("id" to newId("users"), "name" to name, "email" to email, "role" to role, "active" to active, "password" to password)
    users[user["id"] as Int] = user
    return user
  }

  private fun patchUser(user: Rec, b: Body, vararg keys: String): Rec {
    val copy = LinkedHashMap(user).also { fill(it, b, true, *keys) }
    checkRole(copy["role"])
    listOf("name", "email", "password").forEach { if ((copy[it] as String).isBlank()) bad("$it is required") }
    user.putAll(copy)
    return user
  }

  private fun userView(u: Rec): Rec = LinkedHashMap(u.filterKeys { it != "password" })

  // ---------------------------------------------------------------- records and views

  /** Copies the given keys from the body: all of them (absent -> null) or, when patching, only those present. */
  private fun fill(rec: Rec, b: Body, patch: Boolean, vararg keys: String) {
    for (k in keys) if (!patch || b.has(k)) rec[k] = b.value(k)
  }

  private fun checkClient(c: Rec) {
    if ((c["name"] as String?).isNullOrBlank()) bad("name is required")
  }

  private fun clientView(c: Rec): Rec =
    LinkedHashMap(c).apply { put("vehicle_count", vehicles.values.count { it["client_id"] == c["id"] }) }

  private fun checkVehicle(v: Rec) {
    listOf("license_plate", "brand", "model").forEach { if ((v[it] as String?).isNullOrBlank()) bad("$it is required") }
    v["client_id"]?.let { if (it !in clients) bad("client_id: unknown client $it") }
    if ((v["status"] as String?).isNullOrBlank()) bad("status is required")
  }

  private fun vehicleView(v: Rec): Rec {
    val client = clients[v["client_id"]]
    return linkedMapOf("id" to v["id"], "client_id" to v["client_id"], "license_plate" to v["license_plate"], "brand" to v["brand"],
      "model" to v["model"], "year" to v["year"], "vin" to v["vin"],
      "customer_name" to ((v["customer_name"] as String?)?.takeIf { it.isNotBlank() } ?: client?.get("name") ?: ""),
      "status" to v["status"], "client_reference" to client?.get("reference"), "client_name" to client?.get("name"))
  }

  private val taskOrder = compareBy<Rec>({ it["scheduled_date"] as String }, { it["planned_start_time"] as String? ?: "99:99:99" }, { it["id"] as Int })

  private fun checkTask(t: Rec) {
    if (t["vehicle_id"] !in vehicles) bad("vehicle_id: unknown vehicle ${t["vehicle_id"]}")
    if ((t["title"] as String?).isNullOrBlank()) bad("title is required")
    if (t["priority"] !in PRIORITIES) bad("priority must be one of $PRIORITIES")
    t["scheduled_date"] = date(t["scheduled_date"] ?: bad("scheduled_date is required"))
    (t["estimated_minutes"] as Int?)?.let { if (it <= 0) bad("estimated_minutes must be positive") }
    val start = time(t["planned_start_time"]).also { t["planned_start_time"] = it }
    val end = time(t["planned_end_time"]).also { t["planned_end_time"] = it }
    if ((start == null) != (end == null)) bad("planned_start_time and planned_end_time go together")
    if (start != null && end!! <= start) bad("planned_end_time must be after planned_start_time")
    t["assigned_to_user_id"]?.let { if (users[it]?.get("active") != true) bad("assigned_to_user_id: unknown or inactive user $it") }
  }

  private fun patchTask(task: Rec, b: Body, vararg keys: String): Rec {
    val copy = LinkedHashMap(task).also { fill(it, b, true, *keys); checkTask(it) }
    task.putAll(copy)
    return taskView(task)
  }

  private fun taskView(t: Rec): Rec {
    val v = vehicleView(vehicles[t["vehicle_id"]]!!)
    val actual = logs.values.filter { it["task_id"] == t["id"] }.sumOf { it["duration_minutes"] as Int? ?: 0 }
    return linkedMapOf("id" to t["id"], "vehicle_id" to t["vehicle_id"], "title" to t["title"], "description" to t["description"],
      "assigned_to_user_id" to t["assigned_to_user_id"], "status" to t["status"], "priority" to t["priority"],
      "estimated_minutes" to t["estimated_minutes"], "actual_minutes" to actual, "scheduled_date" to t["scheduled_date"],
      "planned_start_time" to t["planned_start_time"], "planned_end_time" to t["planned_end_time"],
      "vehicle_license_plate" to v["license_plate"], "vehicle_label" to "${v["brand"]} ${v["model"]}".trim(),
      "customer_name" to v["customer_name"], "client_id" to v["client_id"], "client_reference" to v["client_reference"],
      "started_at" to t["started_at"], "completed_at" to t["completed_at"])
  }

  private fun summaryView(t: Rec): Rec = taskView(t).apply {
    listOf("description", "assigned_to_user_id", "started_at", "completed_at").forEach { remove(it) }
    put("mechanic_name", users[t["assigned_to_user_id"]]?.get("name"))
  }

  private fun detailView(t: Rec): Rec = taskView(t).apply {
    fun of(table: Map<Int, Rec>) = table.values.filter { it["task_id"] == t["id"] }.map { LinkedHashMap(it) }
    put("vehicle", vehicleView(vehicles[t["vehicle_id"]]!!))
    put("assigned_to", users[t["assigned_to_user_id"]]?.let(::userView))
    put("time_logs", of(logs)); put("notes", of(notes)); put("images", of(images))
  }

  // ---------------------------------------------------------------- task work

  private fun now() = LocalDateTime.now(clock).withNano(0)
  private fun stamp() = now().format(STAMP)

  /** pending|paused -> in_progress: first start sets started_at; each start opens a time log. */
  private fun startTask(task: Rec, me: Rec): Rec {
    if (task["status"] == "pending" || task["status"] == "paused") {
      task["status"] = "in_progress"
      if (task["started_at"] == null) task["started_at"] = stamp()
      val log = linkedMapOf("id" to newId("logs"), "task_id" to task["id"], "user_id" to me["id"], "started_at" to stamp(),
        "ended_at" to null, "duration_minutes" to null, "notes" to null)
      logs[log["id"] as Int] = log
    }
    return task
  }

  /** Closes the task's open time log; actual_minutes is the sum of the closed logs. */
  private fun closeLog(task: Rec) {
    logs.values.filter { it["task_id"] == task["id"] && it["ended_at"] == null }.forEach {
      val end = now()
      it["ended_at"] = end.format(STAMP)
      it["duration_minutes"] = Duration.between(LocalDateTime.parse(it["started_at"] as String), end).toMinutes().toInt()
    }
  }

  // ---------------------------------------------------------------- calendar

  private fun dayView(day: String): Rec = LinkedHashMap(days[day] ?: linkedMapOf("id" to 0, "date" to day, "notes" to null,
    "work_start_time" to "08:00:00", "work_end_time" to "18:00:00", "status" to "open")).apply { put("is_workday", get("status") != "closed") }

  /**
   * Load, gaps and counts of a day from its hours and its open tasks. Completed tasks are left out:
   * they neither load the day nor take up its gaps.
   */
  private fun capacity(day: String): Rec {
    val d = dayView(day)
    val date = LocalDate.parse(day)
    val today = LocalDate.now(clock)
    val nowMin = now().toLocalTime().toSecondOfDay() / 60
    val (ws, we) = mins(d["work_start_time"]) to mins(d["work_end_time"])
    val work = if (d["is_workday"] == true) maxOf(0, we - ws) else 0
    val open = tasks.values.filter { it["scheduled_date"] == day && it["status"] != "completed" }
    val (timed, untimed) = open.partition { it["planned_start_time"] != null && it["planned_end_time"] != null }
    val windows = timed.map { mins(it["planned_start_time"]) to mins(it["planned_end_time"]) }.sortedBy { it.first }
    val planned = windows.sumOf { (s, e) -> e - s }
    val unplanned = untimed.sumOf { it["estimated_minutes"] as Int? ?: 0 }
    val load = planned + unplanned
    val gaps = mutableListOf<Pair<Int, Int>>()
    if (work > 0) {
      var cursor = ws
      for ((s, e) in windows) { if (s > cursor) gaps += cursor to minOf(s, we); cursor = maxOf(cursor, e) }
      gaps += cursor to we
      gaps.removeIf { it.second <= it.first }
    }
    val next = when {
      date < today -> null
      date > today -> gaps.firstOrNull()
      else -> gaps.firstOrNull { it.second > nowMin }?.let { maxOf(it.first, nowMin) to it.second }
    }
    val overdue = when {
      date < today -> open.size
      date == today -> timed.count { mins(it["planned_end_time"]) < nowMin }
      else -> 0
    }
    fun gap(g: Pair<Int, Int>) = linkedMapOf("start_time" to hms(g.first), "end_time" to hms(g.second), "minutes" to g.second - g.first)
    return linkedMapOf("date" to day, "work_start_time" to d["work_start_time"], "work_end_time" to d["work_end_time"],
      "work_minutes" to work, "planned_minutes" to planned, "unplanned_estimated_minutes" to unplanned, "load_minutes" to load,
      "available_minutes" to work - load,
      "utilization_percent" to if (work > 0) (load * 100.0 / work).roundToInt() else if (load > 0) 100 else 0,
      "has_capacity" to (work - load > 0), "task_count" to open.size, "vehicle_count" to open.map { it["vehicle_id"] }.distinct().size,
      "pending_task_count" to open.count { it["status"] == "pending" }, "overdue_task_count" to overdue,
      "unplanned_task_count" to untimed.size, "next_available_gap" to next?.let(::gap),
      "largest_gap_minutes" to (gaps.maxOfOrNull { it.second - it.first } ?: 0), "gaps" to gaps.map(::gap))
  }

  private fun checkTemplate(t: Rec) {
    if ((t["key"] as String).isBlank()) bad("key is required")
    if ((t["title"] as String?).isNullOrBlank()) bad("title is required")
    if (((t["estimated_minutes"] as Int?) ?: 0) <= 0) bad("estimated_minutes must be positive")
    if (t["description"] == null) t["description"] = ""
  }

  // ---------------------------------------------------------------- receipts, files, settings, updates

  /** The receipt copies the workshop, vehicle and customer data as they are now; later edits leave it alone. */
  private fun createReceipt(b: Body, me: Rec): Rec {
    val v = vehicles[b.value("vehicle_id")] ?: bad("vehicle_id: unknown vehicle")
    if (b.value("data_protection_accepted") != true) bad("data_protection_accepted must be true")
    val mileage = b.value("entry_mileage") as Int? ?: bad("entry_mileage is required")
    if (mileage < 0) bad("entry_mileage must not be negative")
    val fuel = b.text("fuel_level").also { if (it !in FUEL) bad("fuel_level must be one of $FUEL") }
    val budget = b.text("budget_choice").also { if (it !in BUDGET) bad("budget_choice must be one of $BUDGET") }
    val s = settings
    val address = listOf(s["address_line"], listOfNotNull(s["postal_code"], s["city"]).joinToString(" "), s["province"], s["country"])
      .map { (it as String?)?.trim().orEmpty() }.filter { it.isNotEmpty() }.joinToString(", ").ifEmpty { null }
    val now = stamp()
    val r = linkedMapOf<String, Any?>("id" to newId("receipts"), "vehicle_id" to v["id"], "created_by_user_id" to me["id"],
      "workshop_name" to s["workshop_name"], "workshop_legal_name" to s["legal_name"], "workshop_tax_id" to s["tax_id"],
      "workshop_phone" to s["phone"], "workshop_email" to s["email"], "workshop_address" to address,
      "workshop_industrial_registration_number" to s["industrial_registration_number"], "workshop_logo_url" to s["logo_url"])
    for (k in listOf("customer_name", "customer_document_id", "customer_phone", "customer_email")) r[k] = b.value(k) ?: ""
    r += mapOf("vehicle_brand" to v["brand"], "vehicle_model" to v["model"], "vehicle_license_plate" to v["license_plate"],
      "vehicle_vin" to v["vin"], "entry_mileage" to mileage, "fuel_level" to fuel, "damage_notes" to b.value("damage_notes"),
      "damage_marks" to b.value("damage_marks"))
    for (k in PHOTOS) r[k] = b.text(k)
    r += mapOf("service_request" to (b.value("service_request") ?: ""), "budget_choice" to budget,
      "received_at" to (b.value("received_at")?.let(::dateTime) ?: now),
      "expected_delivery_at" to b.value("expected_delivery_at")?.let(::dateTime), "customer_signature" to b.text("customer_signature"),
      "data_protection_clause_version" to CLAUSE_VERSION, "data_protection_clause" to CLAUSE,
      "data_protection_accepted_at" to now, "created_at" to now)
    receipts[r["id"] as Int] = r
    return LinkedHashMap(r)
  }

  /** Keeps an uploaded file and returns the absolute URL it is served at (GET, no auth). */
  private fun store(part: Part?): String {
    part ?: bad("file is required")
    val name = "${newId("files")}-" + (part.filename ?: "upload").replace(Regex("[^A-Za-z0-9._-]"), "_")
    files[name] = Raw(part.type ?: "application/octet-stream", part.bytes)
    return "${url}files/$name"
  }

  private fun notificationsView(): Rec = LinkedHashMap(notifications).apply {
    put("send_email_ready", get("email_enabled") == true && get("smtp_configured") == true && get("overdue_email_enabled") == true)
  }

  private fun manifest(platform: String): Rec {
    val bytes = apk?.takeIf { platform == MOBILE_PLATFORM } ?: notFound("update channel $platform")
    return linkedMapOf("channel" to "stable", "platform" to platform, "version_code" to UPDATE_VERSION_CODE,
      "version_name" to UPDATE_VERSION_NAME, "apk_url" to "${url}app-updates/$platform/app.apk", "sha256" to sha256(bytes),
      "mandatory" to false, "release_notes_url" to null)
  }
}

/**
 * Runs the stand-in until killed: [--port N] (default 8080) [--tv-code CODE]... (pending TV codes)
 * [--apk FILE] (the APK offered on app-updates/android-mobile).
 */
fun main(args: Array<String>) {
  val options = args.toList().chunked(2).filter { it.size == 2 }
  fun all(name: String) = options.filter { it[0] == name }.map { it[1] }
  val backend = WorkshopBackend(all("--tv-code"), all("--apk").lastOrNull()?.let { File(it).readBytes() })
  val url = backend.start(all("--port").lastOrNull()?.toInt() ?: 8080)
  println("Workshop backend stand-in at $url")
  println("  admin: ${WorkshopBackend.ADMIN_EMAIL} / ${WorkshopBackend.ADMIN_PASSWORD}")
  println("  mechanic: ${WorkshopBackend.MECHANIC_EMAIL} / ${WorkshopBackend.MECHANIC_PASSWORD}")
  println("  pending TV codes: ${backend.pendingTvCodes}; APK offered: ${backend.apk != null}")
  Thread.currentThread().join()
}
