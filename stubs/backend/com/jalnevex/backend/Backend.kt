/*
 * Stand-in for the SixStar app's REST backend, a server that can't be had here. It serves every
 * call of the app's RetroClient.RestInterface on the loopback port that the app's base_url names,
 * from in-memory users, OTPs, reviews and contact messages, and a catalogue of services with their
 * positions, review questions and on-site contacts read from catalogue.json.
 * Start it alone with `mvn -q test-compile exec:java` (port 8765, or the first argument); tests
 * start it in-process with Backend(port).start().
 * Every reply is JSON with status 1 and a message on success, status 0 and a message saying why not.
 */
package com.jalnevex.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.nio.file.Files
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

class Backend(port: Int) : NanoHTTPD("127.0.0.1", port) {

    data class User(
        val id: Int, var name: String, val email: String, var password: String, var phone: String,
        var zip: String, var serviceId: Int, var positionId: Int, var fbId: String = "",
        var picture: String = "", var otp: Int = 0,
        /** 0 = pending until the trade and position are checked; nothing here checks them. */
        var serviceStatus: Int = 0, var positionStatus: Int = 0
    )

    data class Review(
        val id: Int, val userId: Int, val rating: Double, val serviceIds: List<Int>,
        val questionIds: List<Int>, val industryId: Int, val onSitePOintOfContact: String,
        val recommended: Boolean, val preferWorkAgain: Boolean, val lat: Double, val lng: Double,
        val formattedAddress: String, val customAddress: String
    )

    data class ContactMessage(val name: String, val email: String, val phone: String, val title: String, val description: String)

    class Position(val id: Int, val position_name: String, val service_id: Int, val status: Int)
    class Service(val id: Int, val service_name: String, val status: Int, val position: List<Position>)
    class Question(val id: Int, val question: String, val status: Int)
    class Contact(val status: Int, val details: String)
    class Catalogue(val services: List<Service>, val review_questions: List<Question>, val onSitePOintOfContact: List<Contact>)

    private val gson = Gson()
    val catalogue: Catalogue =
        gson.fromJson(Backend::class.java.getResource("/catalogue.json")!!.readText(), Catalogue::class.java)
    val users = mutableListOf<User>()
    val reviews = mutableListOf<Review>()
    val contactMessages = mutableListOf<ContactMessage>()
    private val pictures: File = Files.createTempDirectory("sixstar-pictures").toFile()

    @Synchronized
    fun reset() {
        users.clear()
        reviews.clear()
        contactMessages.clear()
        pictures.listFiles()?.forEach { it.delete() }
    }

    /** The sign-up path: stores the user with a new OTP. Refuses nothing; the endpoint refuses a used email. */
    @Synchronized
    fun addUser(
        name: String, email: String, password: String, phone: String, zip: String,
        serviceId: Int, positionId: Int, fbId: String = ""
    ): User {
        val user = User((users.maxOfOrNull { it.id } ?: 0) + 1, name, email, password, phone, zip, serviceId, positionId, fbId)
        users += user
        newOtp(user, "sign-up")
        return user
    }

    private fun newOtp(user: User, why: String) {
        user.otp = Random.nextInt(1000, 10000)
        println("[backend] OTP for ${user.email} (${user.phone}), $why: ${user.otp}")
    }

    @Synchronized
    override fun serve(session: IHTTPSession): Response {
        val path = session.uri.trimStart('/')
        if (session.method == Method.GET && path.startsWith("pictures/")) return picture(path.removePrefix("pictures/"))
        val reply = try {
            val files = HashMap<String, String>()
            if (session.method == Method.POST) session.parseBody(files)
            val body = files["postData"]?.let { gson.fromJson(it, JsonObject::class.java) } ?: JsonObject()
            when (path) {
                "api/login" -> login(body)
                "api/checkFbLogin" -> checkFbLogin(body)
                "api/signUp" -> signUp(body)
                "api/verifyOtp" -> verifyOtp(body)
                "api/resendOtp" -> userByEmail(body.str("email"))?.let {
                    newOtp(it, "resend")
                    ok("OTP sent again to your mobile", "otp" to it.otp)
                } ?: refuse("Email is not registered")
                "api/forgotPassword" -> userByEmail(body.str("email"))?.let {
                    newOtp(it, "forgot password")
                    ok("OTP sent to your registered mobile")
                } ?: refuse("Email is not registered")
                "api/changePassword" -> changePassword(body)
                "api/contactUs" -> contactUs(body)
                "api/userDetails" -> users.find { it.id == body.str("user_id").toIntOrNull() }
                    ?.let { ok("User details", "user" to loginShape(it)) } ?: refuse("User not found")
                "api/servicePositions" -> ok("Services", "data" to mapOf("services" to catalogue.services))
                "api/reviewQuestions" -> ok("Review questions", "data" to mapOf("review_questions" to catalogue.review_questions))
                "api/onSitePointOfContact" ->
                    ok("On-site contacts", "data" to mapOf("onSitePOintOfContact" to catalogue.onSitePOintOfContact))
                "api/postReview" -> postReview(body)
                "api/getReviewLatLng" -> reviewsOnMap(body)
                "api/getServiceReviewList" -> reviewsPerService(body)
                "api/updateProfile" -> updateProfile(session.parameters, files)
                else -> return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "No such call: $path")
            }
        } catch (e: Exception) {
            refuse("Bad request: ${e.message}")
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(reply))
    }

    private fun ok(msg: String, vararg extra: Pair<String, Any?>): Map<String, Any?> = mapOf("status" to 1, "msg" to msg, *extra)
    private fun refuse(msg: String): Map<String, Any?> = mapOf("status" to 0, "msg" to msg)
    private fun JsonObject.str(key: String): String = get(key)?.takeUnless { it.isJsonNull }?.asString ?: ""
    private fun JsonObject.num(key: String): Double? = str(key).toDoubleOrNull()
    private fun userByEmail(email: String) = users.find { it.email.equals(email.trim(), ignoreCase = true) }
    private fun service(id: Int) = catalogue.services.find { it.id == id }
    private fun position(id: Int) = catalogue.services.flatMap { it.position }.find { it.id == id }

    private fun login(b: JsonObject): Map<String, Any?> {
        val user = userByEmail(b.str("email")) ?: return refuse("Email is not registered")
        if (user.password != b.str("password")) return refuse("Wrong password")
        return ok("Logged in", "user" to loginShape(user))
    }

    private fun checkFbLogin(b: JsonObject): Map<String, Any?> {
        val fbId = b.str("fbId")
        val user = users.find { fbId.isNotEmpty() && it.fbId == fbId }
            ?: return refuse("No account is linked to this Facebook login, please sign up")
        return ok("Logged in", "data" to mapOf("user" to loginShape(user) + ("fbId" to user.fbId)))
    }

    private fun signUp(b: JsonObject): Map<String, Any?> {
        if (b.str("email").isBlank()) return refuse("Email is required")
        if (userByEmail(b.str("email")) != null) return refuse("Email already registered")
        val user = addUser(b.str("name"), b.str("email").trim(), b.str("password"), b.str("phone"), b.str("zip"),
            b.str("service_id").toIntOrNull() ?: 0, b.str("position_type_id").toIntOrNull() ?: 0, b.str("fbId"))
        return ok("Registered, an OTP was sent to your mobile", "user" to mapOf(
            "id" to user.id, "name" to user.name, "email" to user.email, "phone" to user.phone, "zip" to user.zip,
            "otp" to user.otp, "service_id" to user.serviceId.toString(), "position_type_id" to user.positionId.toString(),
            "fbId" to user.fbId, "profile_pic" to user.picture))
    }

    private fun verifyOtp(b: JsonObject): Map<String, Any?> {
        val withPhone = users.filter { it.phone == b.str("phone").trim() }
        if (withPhone.isEmpty()) return refuse("Mobile number is not registered")
        val user = withPhone.find { it.otp != 0 && it.otp.toString() == b.str("otp").trim() } ?: return refuse("Invalid OTP")
        user.otp = 0 // used up
        return ok("OTP verified")
    }

    private fun changePassword(b: JsonObject): Map<String, Any?> {
        val user = userByEmail(b.str("email")) ?: return refuse("Email is not registered")
        if (user.password != b.str("old_password")) return refuse("Old password is incorrect")
        if (b.str("password").isEmpty()) return refuse("New password can't be blank")
        user.password = b.str("password")
        return ok("Password changed")
    }

    private fun contactUs(b: JsonObject): Map<String, Any?> {
        if (b.str("title").isBlank() || b.str("description").isBlank()) return refuse("Title and description are required")
        contactMessages += ContactMessage(b.str("name"), b.str("email"), b.str("phone"), b.str("title"), b.str("description"))
        return ok("Thank you, we will get back to you soon")
    }

    private fun postReview(b: JsonObject): Map<String, Any?> {
        val user = users.find { it.id == b.num("userId")?.toInt() } ?: return refuse("Unknown user, please log in again")
        val rating = b.num("rating") ?: 0.0
        if (rating < 1 || rating > 5) return refuse("Rating must be between 1 and 5")
        // A review that recommends no other service has none.
        val serviceIds = ids(b.str("serviceId")).filter { service(it) != null }
        val address = b.getAsJsonObject("address")
        val lat = address?.num("lat")
        val lng = address?.num("lng")
        if (lat == null || lng == null) return refuse("Address is required")
        reviews += Review((reviews.maxOfOrNull { it.id } ?: 0) + 1, user.id, rating, serviceIds, ids(b.str("reviewQuestionId")),
            b.num("industryId")?.toInt() ?: 0, b.str("onSitePOintOfContact"), b.str("recommened") == "true",
            b.str("preferWorkAgain") == "true", lat, lng, address.str("formattedAddress"), address.str("customAddress"))
        return ok("Thank you, your review is posted")
    }

    private fun ids(list: String) = list.split(',').mapNotNull { it.trim().toIntOrNull() }

    /** Reviews within 50 km of the request's lat/lng. */
    private fun near(b: JsonObject): List<Review> {
        val lat = b.num("lat") ?: return emptyList()
        val lng = b.num("lng") ?: return emptyList()
        return reviews.filter { distanceKm(lat, lng, it.lat, it.lng) <= 50.0 }
    }

    private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(a))
    }

    /** One review as the app's ReviewChild / GetReview reads it, under the given one of its services. */
    private fun reviewShape(r: Review, serviceId: Int): Map<String, Any?> = mapOf(
        "id" to r.id, "address_id" to r.id, "userId" to r.userId, "serviceId" to serviceId, "industryId" to r.industryId,
        "rating" to r.rating, "reviewQuestion_id" to (r.questionIds.firstOrNull() ?: 0),
        "onSitePOintOfContact" to r.onSitePOintOfContact,
        "recommened" to if (r.recommended) "Yes" else "No", "preferWorkAgain" to if (r.preferWorkAgain) "Yes" else "No")

    private fun reviewsOnMap(b: JsonObject): Map<String, Any?> {
        val found = near(b)
        if (found.isEmpty()) return refuse("No review found near this location")
        return ok("Reviews found", "data" to mapOf("review" to found.map { r ->
            val lat = r.lat.toString()
            val lng = r.lng.toString()
            mapOf("address" to mapOf("lat" to lat, "lng" to lng),
                "get_review" to reviewShape(r, r.serviceIds.firstOrNull() ?: 0) + mapOf("lat" to lat, "lng" to lng),
                "service" to (service(r.serviceIds.firstOrNull() ?: 0)?.service_name ?: ""),
                "industry" to (position(r.industryId)?.position_name ?: ""),
                "reviewQuestion" to r.questionIds.mapNotNull { q -> catalogue.review_questions.find { it.id == q }?.question }
                    .joinToString(", "))
        }))
    }

    /** Reviews near the location grouped per service (a review is in each of its services), filtered unless service_id is 0. */
    private fun reviewsPerService(b: JsonObject): Map<String, Any?> {
        val serviceId = b.num("service_id")?.toInt() ?: 0
        val found = near(b)
        val groups = catalogue.services.filter { serviceId == 0 || it.id == serviceId }.mapNotNull { s ->
            val inService = found.filter { s.id in it.serviceIds }
            if (inService.isEmpty()) null
            else mapOf("service_id" to s.id, "service_name" to s.service_name, "rating" to inService.map { it.rating }.average(),
                "review" to inService.map { reviewShape(it, s.id) })
        }
        if (groups.isEmpty()) return refuse("No review found for this service near this location")
        return ok("Reviews found", "data" to mapOf("services" to groups))
    }

    private fun updateProfile(parts: Map<String, List<String>>, files: Map<String, String>): Map<String, Any?> {
        // NanoHTTPD keeps a part that has its own Content-Type (Retrofit's text parts too) in a temp file.
        fun part(name: String) = (files[name]?.let { File(it).readText() } ?: parts[name]?.firstOrNull())?.trim() ?: ""
        val user = userByEmail(part("email")) ?: return refuse("Email is not registered")
        if (part("name").isEmpty() || part("phone").isEmpty()) return refuse("Name and mobile can't be blank")
        val service = service(part("service").toIntOrNull() ?: 0) ?: return refuse("Select Service/Trade Category")
        val position = service.position.find { it.id == part("position").toIntOrNull() } ?: return refuse("Select Position Type")
        if (service.id != user.serviceId) user.serviceStatus = 0
        if (position.id != user.positionId) user.positionStatus = 0
        user.name = part("name")
        user.phone = part("phone")
        user.serviceId = service.id
        user.positionId = position.id
        files["profile_pic"]?.let { upload ->
            val saved = File(pictures, "user${user.id}_${System.currentTimeMillis()}.jpg")
            File(upload).copyTo(saved, overwrite = true)
            user.picture = "http://127.0.0.1:$listeningPort/pictures/${saved.name}"
        }
        newOtp(user, "profile update")
        return ok("Profile updated, an OTP was sent to your mobile", "data" to mapOf("user" to mapOf(
            "id" to user.id, "name" to user.name, "email" to user.email, "phone" to user.phone, "zip" to user.zip,
            "profile_pic" to user.picture, "otp" to user.otp, "fbId" to user.fbId,
            "service_id" to user.serviceId, "service_status" to user.serviceStatus,
            "position_type_id" to user.positionId, "position_type_status" to user.positionStatus)))
    }

    /** A user as the app's UserLogin reads it: service and position as nested objects with their status. */
    private fun loginShape(user: User): Map<String, Any?> = mapOf(
        "id" to user.id, "name" to user.name, "email" to user.email, "phone" to user.phone, "zip" to user.zip,
        "profile_pic" to user.picture,
        "service" to mapOf("id" to user.serviceId, "name" to (service(user.serviceId)?.service_name ?: ""), "status" to user.serviceStatus),
        "position" to mapOf("id" to user.positionId, "name" to (position(user.positionId)?.position_name ?: ""), "status" to user.positionStatus))

    private fun picture(name: String): Response {
        val file = File(pictures, name)
        if (name.contains('/') || name.contains("..") || !file.isFile)
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "No such picture")
        return newFixedLengthResponse(Response.Status.OK, "image/jpeg", file.inputStream(), file.length())
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8765
    Backend(port).start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
    println("SixStar backend stand-in listening on http://127.0.0.1:$port/ (Ctrl-C stops it)")
}
