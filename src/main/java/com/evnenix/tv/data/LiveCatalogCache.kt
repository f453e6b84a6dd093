/*
 * Persists one live-TV catalog per portal account as a gzip-compressed binary file in app storage
 * and reads it back. fileFor hashes the portal identity into the file name. save writes to a
 * temporary file, renames it into place and then prunes older files. load parses fields in the
 * same order save wrote them and deletes any file it cannot read. fingerprint hashes a catalog's
 * visible structure so that two catalogs can be compared.
 */
package com.evnenix.tv.data

import android.content.Context
import com.evnenix.tv.AppLogging
import com.evnenix.tv.model.LiveCatalog
import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.PortalConfig
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Local live-TV catalog cache.
 *
 * Files are portal-scoped and stored in app-private storage.
 */
object LiveCatalogCache {
    private const val DIR = "live_catalog"
    /**
     * Written as the first int of every file, and load returns null for files holding any other
     * value.
     */
    private const val FORMAT = 1
    /**
     * How many of the most recently modified catalog files prune keeps; older ones are deleted.
     */
    private const val KEEP_FILES = 4

    fun ageMs(context: Context, config: PortalConfig): Long? {
        val file = fileFor(context, config)
        if (!file.exists()) return null
        // Clamped to zero, so a clock set earlier than the file's timestamp never yields a
        // negative age.
        return (System.currentTimeMillis() - file.lastModified()).coerceAtLeast(0L)
    }

    fun load(context: Context, config: PortalConfig): LiveCatalog? {
        val file = fileFor(context, config)
        if (!file.exists()) return null
        return runCatching {
            DataInputStream(BufferedInputStream(GZIPInputStream(file.inputStream()), 64 * 1024)).use { input ->
                if (input.readInt() != FORMAT) return null
                val categoryCount = input.readInt()
                val categories = ArrayList<LiveCategory>(categoryCount)
                // Categories are read recursively, matching the depth-first order used by
                // writeCategory.
                repeat(categoryCount) { categories.add(input.readCategory()) }
                val channelCount = input.readInt()
                val channels = ArrayList<LiveChannel>(channelCount)
                repeat(channelCount) {
                    channels.add(
                        LiveChannel(
                            id = input.readUTF(),
                            title = input.readUTF(),
                            number = input.readUTF(),
                            cmd = input.readUTF(),
                            categoryIds = buildList {
                                // Each channel stores its number of category ids first, followed
                                // by that many strings.
                                repeat(input.readInt()) { add(input.readUTF()) }
                            },
                            isProtected = input.readBoolean(),
                            protectionPassword = input.readUTF(),
                        ),
                    )
                }
                LiveCatalog(categories, channels)
            }
        }.onFailure { error ->
            AppLogging.w("LiveCatalogCache", "live_catalog_cache_unreadable ${error.javaClass.simpleName}")
            // A truncated or corrupt file is removed, so the next load does not fail on it again.
            file.delete()
        }.getOrNull()
    }

    fun save(context: Context, config: PortalConfig, catalog: LiveCatalog) {
        // An empty channel list is never cached, so an earlier non-empty file stays in place.
        if (catalog.channels.isEmpty()) return
        val file = fileFor(context, config)
        // Writing to a sibling .tmp file means a failure partway through leaves the previous
        // catalog intact.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        runCatching {
            DataOutputStream(BufferedOutputStream(GZIPOutputStream(tmp.outputStream()), 64 * 1024)).use { output ->
                output.writeInt(FORMAT)
                output.writeInt(catalog.categories.size)
                catalog.categories.forEach { output.writeCategory(it) }
                output.writeInt(catalog.channels.size)
                catalog.channels.forEach { channel ->
                    output.writeUTF(channel.id)
                    output.writeUTF(channel.title)
                    output.writeUTF(channel.number)
                    output.writeUTF(channel.cmd)
                    output.writeInt(channel.categoryIds.size)
                    channel.categoryIds.forEach(output::writeUTF)
                    output.writeBoolean(channel.isProtected)
                    output.writeUTF(channel.protectionPassword)
                }
            }
            // When renaming over the existing file fails, the old file is deleted and the rename
            // is tried once more.
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
            // Pruning runs only after a write completes, and .tmp files do not end in .bin, so
            // they are not counted.
            prune(file.parentFile)
        }.onFailure { error ->
            tmp.delete()
            AppLogging.w("LiveCatalogCache", "live_catalog_cache_save_failed ${error.javaClass.simpleName}")
        }
    }

    /** Structural identity check of a catalog. */
    fun fingerprint(catalog: LiveCatalog): String {
        // cmd and protectionPassword are left out, so only changes to ids, titles, numbers,
        // category membership or protection change the result.
        val digest = MessageDigest.getInstance("SHA-1")
        catalog.categories.forEach { digest.addCategory(it) }
        catalog.channels.forEach { channel ->
            digest.add(channel.id)
            digest.add(channel.title)
            digest.add(channel.number)
            // Category ids are joined with commas, so a channel in categories 1 and 2 contributes
            // the string "1,2".
            digest.add(channel.categoryIds.joinToString(","))
            digest.add(channel.isProtected.toString())
        }
        // Each of the 20 SHA-1 bytes becomes two lowercase hex digits, giving a 40-character
        // string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Children follow their count recursively, and readCategory must read fields in exactly this
     * order.
     */
    private fun DataOutputStream.writeCategory(category: LiveCategory) {
        writeUTF(category.id)
        writeUTF(category.title)
        writeInt(category.channelCount)
        writeBoolean(category.isProtected)
        writeBoolean(category.isGroup)
        writeInt(category.childCount)
        writeUTF(category.parentGroupId)
        writeUTF(category.parentGroupTitle)
        writeInt(category.children.size)
        category.children.forEach { writeCategory(it) }
    }

    private fun DataInputStream.readCategory(): LiveCategory =
        LiveCategory(
            id = readUTF(),
            title = readUTF(),
            channelCount = readInt(),
            isProtected = readBoolean(),
            isGroup = readBoolean(),
            childCount = readInt(),
            parentGroupId = readUTF(),
            parentGroupTitle = readUTF(),
            children = buildList {
                repeat(readInt()) { add(readCategory()) }
            },
        )

    private fun MessageDigest.add(value: String) {
        update(value.toByteArray(Charsets.UTF_8))
        // A zero byte ends each value, so "ab" followed by "c" hashes differently from "a"
        // followed by "bc".
        update(0)
    }

    private fun MessageDigest.addCategory(category: LiveCategory) {
        add(category.id)
        add(category.title)
        // Only the id, title, channel count, protection flag and children feed the digest; group
        // and parent fields do not.
        add(category.channelCount.toString())
        add(category.isProtected.toString())
        category.children.forEach { addCategory(it) }
    }

    /** Drops every cached catalog of every portal (Settings › Clear cache). */
    fun clear(context: Context) {
        File(context.filesDir, DIR).deleteRecursively()
    }

    private fun fileFor(context: Context, config: PortalConfig): File {
        // mkdirs runs on every lookup, so save can create its temporary file without first
        // checking that the directory exists.
        val root = File(context.filesDir, DIR).apply { mkdirs() }
        // The URL is trimmed, stripped of trailing slashes and lowercased, and the MAC is
        // uppercased, so spelling variants of one account map to the same file; the username is
        // used as given.
        val key = listOf(
            config.kind.name,
            config.baseUrl.trim().trimEnd('/').lowercase(Locale.ROOT),
            config.macAddress.uppercase(Locale.ROOT),
            config.username,
        ).joinToString("|")
        val name = MessageDigest.getInstance("SHA-1")
            .digest(key.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return File(root, "$name.bin")
    }

    private fun prune(dir: File?) {
        // Files are sorted newest first by modification time, and everything after the first
        // KEEP_FILES entries is deleted, which may be nothing.
        dir?.listFiles { file -> file.name.endsWith(".bin") }
            ?.sortedByDescending { it.lastModified() }
            ?.drop(KEEP_FILES)
            ?.forEach { it.delete() }
    }
}
