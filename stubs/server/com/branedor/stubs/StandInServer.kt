// Stand-in for the app's REST server, which can't be had here: a small working server on a
// localhost port (okhttp's MockWebServer) that serves every path of RestClient from state kept in
// memory. Point the app at it with -Dbranedor.server=<url()>. Run on its own:
// mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.branedor.stubs.StandInServer
package com.branedor.stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StandInServer : Dispatcher() {

    class User(val id: String, var name: String, var image: String? = null) {
        val fcmTokens = mutableMapOf<String, String>()
        var lastAlbumId: String? = null
    }

    class Album(val id: String, var name: String) {
        var description = ""
        var image: String? = null
        val createdAt = Date()
        var relevanceDate = Date()
        /** member id to role: 1 admin, 0 user */
        val members = linkedMapOf<String, Int>()
        val assetIds = mutableListOf<String>()
    }

    class Asset(val id: String, val albumId: String, val ownerId: String, val imageType: Int, val takenAt: Date?) {
        var description: String? = null
        val createdAt = Date()
        /** 2 while its bytes are awaited, 0 once ready */
        var status = 2
        var fileId: String? = null
    }

    class Failure(val status: Int, val code: Int, message: String) : Exception(message)

    private val server = MockWebServer().also { it.dispatcher = this }
    private val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").serializeNulls().create()
    private val users = mutableMapOf<String, User>()
    private val socialIds = mutableMapOf<String, String>()
    private val tokens = mutableMapOf<String, String>()
    private val albums = linkedMapOf<String, Album>()
    private val assets = mutableMapOf<String, Asset>()
    private val favorites = mutableMapOf<String, MutableSet<String>>()
    private val invites = mutableMapOf<String, String>()
    private val uploads = mutableMapOf<String, List<String>>()
    private val files = mutableMapOf<String, Pair<String, ByteArray>>()

    /** The address to give the app as branedor.server. */
    fun url(): String = server.url("/").toString()

    fun start() = apply { server.start() }

    override fun shutdown() = server.shutdown()

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse = try {
        route(request, request.requestUrl!!)
    } catch (f: Failure) {
        json(mapOf("failure" to listOf(mapOf("code" to f.code, "message" to f.message))), f.status)
    }

    private fun route(request: RecordedRequest, url: HttpUrl): MockResponse {
        val path = url.pathSegments
        when (path.first()) {
            "upload" -> return upload(path[1], request.body.readByteArray(), request.getHeader("Content-Type"))
            "files" -> files[path[1]]?.let { (type, bytes) ->
                return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
            } ?: throw Failure(404, 404, "No such file")
        }
        val p = path.drop(1).filter { it.isNotEmpty() }
        val route = "${request.method} " + p.joinToString("/") { if (it in LITERALS) it else "*" }
        if (route == "POST auth/google") return ok(login("google", body(request)["access_code"]?.asString))
        if (route == "POST auth/facebook") return facebookLogin(body(request)["access_token"]?.asString)
        val user = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let(tokens::get)?.let(users::get)
            ?: throw Failure(401, 401, "Unauthorized")
        val album by lazy { memberAlbum(user, p[1]) }
        return when (route) {
            "GET users/me" -> ok(userJson(user))
            "POST users/me" -> multipart(request).let { parts ->
                parts["name"]?.let { user.name = String(it.second) }
                parts["image"]?.let { user.image = fileUrl(store(it.first, it.second)) }
                ok(userJson(user))
            }
            "GET users/*" -> ok(userJson(users[p[1]] ?: throw Failure(404, 404, "No such user")))
            "GET albums" -> ok(mapOf("albums" to albums.values.filter { user.id in it.members }
                .sortedByDescending { it.relevanceDate }.map { albumJson(it, user) }))
            "POST albums" -> {
                val name = body(request)["name"]?.asString?.trim().orEmpty()
                if (name.isEmpty()) throw Failure(400, 400, "An album needs a name")
                val created = Album(UUID.randomUUID().toString(), name).also { it.members[user.id] = 1 }
                albums[created.id] = created
                ok(albumJson(used(created, user), user))
            }
            "GET albums/last" -> ok(user.lastAlbumId?.let(albums::get)?.takeIf { user.id in it.members }?.let { albumJson(it, user) })
            "GET albums/*" -> ok(albumJson(used(album, user), user))
            "POST albums/*" -> multipart(request).let { parts ->
                parts["name"]?.let { album.name = String(it.second) }
                parts["description"]?.let { album.description = String(it.second) }
                parts["image"]?.let { album.image = fileUrl(store(it.first, it.second)) }
                ok(albumJson(album, user))
            }
            "POST albums/*/leave" -> {
                album.members.remove(user.id)
                if (album.members.isEmpty()) albums.remove(album.id)
                ok(mapOf("result" to "ok"))
            }
            "POST albums/*/cover" -> {
                val asset = albumAsset(album, body(request)["asset_id"]?.asString)
                album.image = fileUrl(asset.fileId)
                ok(albumJson(album, user))
            }
            "GET albums/*/users" -> {
                val page = url.queryParameter("page")?.toInt() ?: 1
                ok(mapOf("users" to album.members.entries.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).map { (id, role) ->
                    userJson(users.getValue(id)) + ("role" to role)
                }))
            }
            "POST albums/*/users/*/admin", "POST albums/*/users/*/revoke", "POST albums/*/users/*/kick" -> {
                if (album.members[user.id] != 1) throw Failure(403, 403, "Only an admin may do this")
                if (p[3] !in album.members) throw Failure(404, 404, "Not a participant")
                when (p[4]) {
                    "admin" -> album.members[p[3]] = 1
                    "revoke" -> album.members[p[3]] = 0
                    else -> album.members.remove(p[3])
                }
                ok(mapOf("result" to "ok"))
            }
            "POST albums/*/invite" -> ok(mapOf("token" to UUID.randomUUID().toString().also { invites[it] = album.id }))
            "POST albums/invite/accept" -> {
                val invited = invites[body(request)["token"]?.asString]?.let(albums::get)
                    ?: throw Failure(404, 404, "The invitation is not valid")
                invited.members.putIfAbsent(user.id, 0)
                ok(albumJson(used(invited, user), user))
            }
            "POST v2/albums/assets" -> {
                val post = body(request)
                val posted = post.getAsJsonArray("album_ids").map { id ->
                    newAsset(memberAlbum(user, id.asString), user, post["image_type"]?.asInt ?: 0, post["taken_at"]?.takeUnless { it.isJsonNull }?.asString)
                        .also { it.description = post["description"]?.takeUnless { d -> d.isJsonNull }?.asString }
                }
                val uploadId = UUID.randomUUID().toString().also { uploads[it] = posted.map(Asset::id) }
                ok(mapOf("assets" to posted.map { assetJson(it, user) }, "upload_url" to url() + "upload/" + uploadId))
            }
            "POST albums/*/assets" -> multipart(request).let { parts -> ok(assetJson(postFile(album, user, parts), user)) }
            "POST albums/assets/share" -> multipart(request).let { parts ->
                ok(url.queryParameter("album_ids").orEmpty().split(",").map { assetJson(postFile(memberAlbum(user, it), user, parts), user) })
            }
            "GET albums/*/assets" -> ok(grid(album, user, url))
            "GET albums/*/pendingassets" -> ok(url.queryParameter("pending_ids").orEmpty().split(",").filter { it.isNotEmpty() }.map { id ->
                assets[id]?.let { assetJson(it, user) } ?: mapOf("id" to id, "status" to 1)
            })
            "POST albums/*/assets/*" -> {
                val asset = albumAsset(album, p[3])
                asset.description = body(request)["description"]?.asString
                ok(assetJson(asset, user))
            }
            "DELETE albums/*/assets/*" -> ok(mapOf("deleted_ids" to delete(album, user, listOf(p[3]))))
            "POST albums/*/assets/massdelete" -> ok(mapOf("deleted_ids" to delete(album, user, ids(request, "asset_ids"))))
            "POST albums/*/assets/*/favorite" -> {
                val asset = albumAsset(album, p[3])
                val mine = favorites.getOrPut(user.id) { mutableSetOf() }
                if (body(request)["is_favorite"]?.asInt == 1) mine += asset.id else mine -= asset.id
                ok(mapOf("result" to "ok"))
            }
            "POST albums/*/assets/favorite" -> {
                favorites.getOrPut(user.id) { mutableSetOf() } += ids(request, "asset_ids").map { albumAsset(album, it).id }
                ok(mapOf("result" to "ok"))
            }
            "POST albums/*/assets/*/copy" -> {
                val asset = albumAsset(album, p[3])
                ids(request, "to_album_ids").forEach { target ->
                    newAsset(memberAlbum(user, target), user, asset.imageType, null).also {
                        it.description = asset.description
                        it.fileId = asset.fileId
                        it.status = asset.status
                    }
                }
                ok(mapOf("result" to "ok"))
            }
            "POST albums/*/watermark" -> ok(ids(request, "asset_ids").map { id ->
                albumAsset(album, id).let { mapOf("id" to it.id, "url" to fileUrl(it.fileId), "is_video" to (it.imageType == 1)) }
            })
            "POST notifications/subscribe" -> body(request).let { b ->
                user.fcmTokens[b["device_id"]?.asString.orEmpty()] = b["token"]?.asString.orEmpty()
                ok(mapOf("result" to "ok"))
            }
            "POST notifications/unsubscribe" -> {
                user.fcmTokens.remove(body(request)["device_id"]?.asString.orEmpty())
                ok(mapOf("result" to "ok"))
            }
            else -> throw Failure(404, 404, "No route for $route")
        }
    }

    private fun login(network: String, key: String?): Map<String, Any?> {
        if (key.isNullOrBlank()) throw Failure(400, 400, "No sign-in code")
        val id = socialIds.getOrPut("$network:$key") {
            UUID.randomUUID().toString().also { users[it] = User(it, key.substringBefore('@')) }
        }
        val token = UUID.randomUUID().toString().also { tokens[it] = id }
        return mapOf("token" to token, "user" to userJson(users.getValue(id)))
    }

    /** A Facebook token that grants no email permission (marked "no-email") is refused with 100002. */
    private fun facebookLogin(token: String?): MockResponse =
        if (token?.contains("no-email") == true)
            json(mapOf("failure" to listOf(mapOf("code" to 100002, "message" to "The email permission is required"))))
        else ok(login("facebook", token))

    private fun memberAlbum(user: User, id: String): Album =
        albums[id]?.takeIf { user.id in it.members } ?: throw Failure(404, 404, "No such album")

    private fun albumAsset(album: Album, id: String?): Asset =
        assets[id]?.takeIf { it.albumId == album.id } ?: throw Failure(404, 404, "No such asset")

    private fun used(album: Album, user: User) = album.also { user.lastAlbumId = it.id }

    private fun newAsset(album: Album, user: User, imageType: Int, takenAt: String?): Asset {
        val taken = takenAt?.let { runCatching { SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").parse(it) }.getOrNull() }
        val asset = Asset(UUID.randomUUID().toString(), album.id, user.id, imageType, taken)
        assets[asset.id] = asset
        album.assetIds += asset.id
        album.relevanceDate = Date()
        used(album, user)
        return asset
    }

    private fun postFile(album: Album, user: User, parts: Map<String, Pair<String, ByteArray>>): Asset {
        val (type, bytes) = parts["image"] ?: parts["video"] ?: throw Failure(400, 400, "No file")
        return newAsset(album, user, if (type.startsWith("video")) 1 else 0, null).also {
            it.description = parts["description"]?.let { d -> String(d.second) }
            it.fileId = store(type, bytes)
            it.status = 0
        }
    }

    private fun upload(uploadId: String, bytes: ByteArray, type: String?): MockResponse {
        val ids = uploads.remove(uploadId) ?: throw Failure(404, 404, "No such upload")
        val fileId = store(type ?: "application/octet-stream", bytes)
        ids.mapNotNull(assets::get).forEach {
            it.fileId = fileId
            it.status = 0
        }
        return MockResponse()
    }

    private fun delete(album: Album, user: User, ids: List<String>): List<String> = ids.filter { id ->
        val asset = assets[id]?.takeIf { it.albumId == album.id && (it.ownerId == user.id || album.members[user.id] == 1) }
        asset?.let {
            assets.remove(id)
            album.assetIds.remove(id)
        } != null
    }

    private fun grid(album: Album, user: User, url: HttpUrl): Map<String, Any?> {
        val page = url.queryParameter("page")?.toInt() ?: 1
        val limit = url.queryParameter("limit")?.toInt() ?: 50
        val mine = favorites[user.id].orEmpty()
        val owner = url.queryParameter("user_id")
        val list = album.assetIds.mapNotNull(assets::get).filter { a ->
            a.status == 0 && (owner == null || a.ownerId == owner) &&
                when (url.queryParameter("filter")) {
                    "favorites" -> a.id in mine
                    "video" -> a.imageType == 1
                    "photo" -> a.imageType != 1
                    // Photos "of" a participant need face data, which this stand-in has none of
                    "user_of" -> false
                    else -> true
                }
        }.sortedByDescending { if (url.queryParameter("sort") == "recently_taken") it.takenAt ?: it.createdAt else it.createdAt }
        val pending = url.queryParameter("pending_ids")?.split(",").orEmpty().mapNotNull(assets::get).filter { it.status == 2 }
        return mapOf("assets" to list.drop((page - 1) * limit).take(limit).map { assetJson(it, user) },
            "pending_assets" to pending.map { assetJson(it, user) })
    }

    private fun userJson(user: User) = mapOf("id" to user.id, "name" to user.name, "image" to user.image)

    private fun albumJson(album: Album, user: User) = mapOf(
        "id" to album.id, "name" to album.name, "description" to album.description,
        "assets_count" to album.assetIds.mapNotNull(assets::get).count { it.status == 0 }.toString(),
        "users_count" to album.members.size.toString(), "role" to (album.members[user.id] ?: 0),
        "created_at" to album.createdAt, "image" to album.image, "relevance_date" to album.relevanceDate
    )

    private fun assetJson(asset: Asset, user: User) = mapOf(
        "id" to asset.id, "owner_id" to asset.ownerId, "owner_name" to users[asset.ownerId]?.name,
        "description" to asset.description, "created_at" to asset.createdAt, "taken_at" to asset.takenAt,
        "image" to fileUrl(asset.fileId), "image_type" to asset.imageType, "album_id" to asset.albumId,
        "favorite" to if (asset.id in favorites[user.id].orEmpty()) 1 else 0, "status" to asset.status
    )

    private fun fileUrl(fileId: String?) = fileId?.let { url() + "files/" + it }

    private fun store(type: String, bytes: ByteArray) = UUID.randomUUID().toString().also { files[it] = type to bytes }

    private fun body(request: RecordedRequest): JsonObject =
        gson.fromJson(request.body.readUtf8(), JsonObject::class.java) ?: JsonObject()

    private fun ids(request: RecordedRequest, name: String) = body(request).getAsJsonArray(name)?.map { it.asString }.orEmpty()

    /** The parts of a multipart body: name to content type and bytes. */
    private fun multipart(request: RecordedRequest): Map<String, Pair<String, ByteArray>> {
        val reader = MultipartReader(request.body.readByteArray().toResponseBody(request.getHeader("Content-Type")!!.toMediaType()))
        val parts = mutableMapOf<String, Pair<String, ByteArray>>()
        while (true) {
            val part = reader.nextPart() ?: break
            val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1) ?: continue
            parts[name] = (part.headers["Content-Type"] ?: "text/plain") to part.body.readByteArray()
        }
        return parts
    }

    private fun ok(payload: Any?) = json(mapOf("success" to payload))

    private fun json(body: Any, status: Int = 200) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    companion object {
        const val PAGE_SIZE = 20
        /** The path segments of RestClient's routes that are not ids. */
        private val LITERALS = setOf("auth", "google", "facebook", "users", "me", "albums", "last", "invite", "accept",
            "leave", "cover", "assets", "share", "v2", "favorite", "massdelete", "copy", "pendingassets", "watermark",
            "admin", "revoke", "kick", "notifications", "subscribe", "unsubscribe")

        @JvmStatic
        fun main(args: Array<String>) {
            val server = StandInServer().start()
            println("Stand-in server at ${server.url()}")
            Thread.currentThread().join()
        }
    }
}
