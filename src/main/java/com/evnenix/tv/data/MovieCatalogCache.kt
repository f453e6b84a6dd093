/*
 * Caches a movie catalog on disk as gzip-compressed JSON, one file per portal URL, MAC address and
 * username. save writes an envelope holding a format number, the categories, the movies and paging
 * counts, then prunes older files. load reads the file back and rebuilds the catalog, returning
 * null when no file exists, the format differs or parsing fails. Each field has a short JSON key
 * in readMovie/writeMovie and readCategories/writeCategories, and both sides of a pair must use
 * the same keys. fingerprint hashes a subset of the catalog into a hex string so two catalogs can
 * be compared cheaply.
 */
package com.evnenix.tv.data

import android.content.Context
import com.evnenix.tv.AppLogging
import com.evnenix.tv.model.MovieCatalog
import com.evnenix.tv.model.MovieCategory
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.PortalConfig
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Disk cache for the VOD catalog (categories + movies).
 *
 * One gzip'd JSON file per portal/MAC/account identity, wrapped in a small
 * envelope; a corrupt or format-mismatched file loads as nothing.
 */
object MovieCatalogCache {
    private const val DIR = "movie_catalog"

    /** Payload format version; files written with a different format are ignored. */
    private const val FORMAT = 1

    // Number of cached catalog files (account identities) kept on disk.
    private const val KEEP_FILES = 4

    /** The cached catalog for this portal/MAC/account, or null if nothing usable is cached. */
    fun load(context: Context, config: PortalConfig): MovieCatalog? {
        val file = fileFor(context, config)
        if (!file.exists()) return null
        return runCatching {
            val payload = file.inputStream().use { input ->
                GZIPInputStream(input).bufferedReader(Charsets.UTF_8).use { it.readText() }
            }
            val root = JSONObject(payload)
            // This return exits load itself without raising a failure, so a file with another
            // format is left on disk rather than deleted.
            if (root.optInt("format") != FORMAT) return null
            MovieCatalog(
                categories = readCategories(root.getJSONArray("categories")),
                movies = root.getJSONArray("movies").let { arr ->
                    (0 until arr.length()).map { readMovie(arr.getJSONObject(it)) }
                },
                totalCount = root.optInt("totalCount"),
                lastPage = root.optInt("lastPage", 1),
                pageSize = root.optInt("pageSize"),
            )
        }.onFailure {
            AppLogging.w("MovieCatalogCache", "movie_catalog_cache_unreadable ${it.javaClass.simpleName}")
            // An unreadable file would otherwise be re-read on every load.
            file.delete()
        }.getOrNull()
    }

    /** Persists the catalog. Failures are non-fatal. Empty catalogs are not cached. */
    fun save(context: Context, config: PortalConfig, catalog: MovieCatalog) {
        // A catalog is skipped only when it has no movies and no categories. It is still written
        // if either list is non-empty.
        if (catalog.movies.isEmpty() && catalog.categories.isEmpty()) return
        val file = fileFor(context, config)
        runCatching {
            file.parentFile?.mkdirs()
            val root = JSONObject()
                .put("format", FORMAT)
                .put("categories", writeCategories(catalog.categories))
                .put("movies", JSONArray().also { movies ->
                    catalog.movies.forEach { movies.put(writeMovie(it)) }
                })
                .put("totalCount", catalog.totalCount)
                .put("lastPage", catalog.lastPage)
                .put("pageSize", catalog.pageSize)

            // Write-then-rename so an interrupt never leaves a truncated blob at the final path.
            val tmp = File(file.path + ".tmp")
            GZIPOutputStream(tmp.outputStream()).bufferedWriter(Charsets.UTF_8).use { it.write(root.toString()) }
            // If the rename fails, the existing target is deleted and the rename is tried once
            // more.
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
            // The file just written has the newest modification time, so pruning keeps it. The
            // ".tmp" name does not end in ".json.gz", so a leftover temp file is never counted.
            prune(file.parentFile)
        }.onFailure {
            AppLogging.w("MovieCatalogCache", "movie_catalog_cache_save_failed ${it.javaClass.simpleName}")
        }
    }

    /**
     * SHA-1 fingerprint of the catalog's categories (id, title, movie count),
     * movie ids and titles, and total count, as a lowercase hex string.
     */
    fun fingerprint(catalog: MovieCatalog): String {
        // Only ids, titles, category counts and the total count are hashed. Changes to posters,
        // descriptions or other movie fields leave the fingerprint unchanged.
        val digest = MessageDigest.getInstance("SHA-1")
        catalog.categories.forEach { digest.addField(it.id); digest.addField(it.title); digest.addField(it.movieCount.toString()) }
        catalog.movies.forEach { digest.addField(it.id); digest.addField(it.title) }
        digest.addField(catalog.totalCount.toString())
        // The 20 digest bytes become 40 hex characters, each as two lowercase digits.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun MessageDigest.addField(value: String) {
        update(value.toByteArray(Charsets.UTF_8))
        // The zero byte after each field separates it from the next. Without it, fields "ab" then
        // "c" would hash the same as "a" then "bc".
        update(0)
    }

    /**
     * Calls itself on each "children" array, so nested groups come back at any depth. Missing
     * string fields read as "" and missing numbers as 0.
     */
    private fun readCategories(arr: JSONArray): List<MovieCategory> =
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            MovieCategory(
                id = o.optString("id"),
                title = o.optString("title"),
                movieCount = o.optInt("count"),
                isGroup = o.optBoolean("group"),
                childCount = o.optInt("childCount"),
                children = o.optJSONArray("children")?.let(::readCategories).orEmpty(),
                parentGroupId = o.optString("parentId"),
                parentGroupTitle = o.optString("parentTitle"),
            )
        }

    private fun writeCategories(list: List<MovieCategory>): JSONArray = JSONArray().also { arr ->
        list.forEach { c ->
            arr.put(
                JSONObject()
                    .put("id", c.id)
                    .put("title", c.title)
                    .put("count", c.movieCount)
                    .put("group", c.isGroup)
                    .put("childCount", c.childCount)
                    .put("children", writeCategories(c.children))
                    .put("parentId", c.parentGroupId)
                    .put("parentTitle", c.parentGroupTitle)
            )
        }
    }

    private fun readMovie(o: JSONObject) = MovieItem(
        id = o.optString("id"),
        title = o.optString("title"),
        cmd = o.optString("cmd"),
        categoryId = o.optString("cat"),
        posterUrl = o.optString("poster"),
        description = o.optString("desc"),
        year = o.optString("year"),
        rating = o.optString("rating"),
        duration = o.optString("duration"),
        genre = o.optString("genre"),
        isProtected = o.optBoolean("protected"),
        protectionPassword = o.optString("pw"),
        forcedStorage = o.optString("storage"),
        isSeries = o.optBoolean("series"),
        rowHint = o.optString("row"),
    )

    private fun writeMovie(m: MovieItem) = JSONObject()
        .put("id", m.id)
        .put("title", m.title)
        .put("cmd", m.cmd)
        .put("cat", m.categoryId)
        .put("poster", m.posterUrl)
        .put("desc", m.description)
        .put("year", m.year)
        .put("rating", m.rating)
        .put("duration", m.duration)
        .put("genre", m.genre)
        .put("protected", m.isProtected)
        .put("pw", m.protectionPassword)
        .put("storage", m.forcedStorage)
        .put("series", m.isSeries)
        .put("row", m.rowHint)

    /** Drops every cached catalog of every portal (Settings › Clear cache). */
    fun clear(context: Context) {
        // Removes the whole cache folder, including all identities and any leftover temp files.
        File(context.filesDir, DIR).deleteRecursively()
    }

    private fun fileFor(context: Context, config: PortalConfig): File {
        val key = buildString {
            // The URL and MAC are trimmed and lowercased, but the username is used exactly as
            // given. "user" and "User" therefore map to different files.
            append(config.baseUrl.trim().lowercase(Locale.ROOT))
            append('|')
            append(config.macAddress.trim().lowercase(Locale.ROOT))
            append('|')
            append(config.username)
        }
        // The SHA-1 of "url|mac|username" gives a fixed-length hex file name that contains no
        // characters from the URL.
        val hash = MessageDigest.getInstance("SHA-1")
            .digest(key.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return File(File(context.filesDir, DIR), "$hash.json.gz")
    }

    // Keeps only the KEEP_FILES most recently modified cache files.
    private fun prune(dir: File?) {
        // Returns without doing anything if the folder is missing or cannot be listed.
        val files = dir?.listFiles { f -> f.name.endsWith(".json.gz") } ?: return
        // With six cache files, the four most recently modified are kept and the other two are
        // deleted.
        files.sortedByDescending { it.lastModified() }.drop(KEEP_FILES).forEach { it.delete() }
    }
}
