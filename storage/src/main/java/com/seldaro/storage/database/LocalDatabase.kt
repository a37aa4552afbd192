package com.seldaro.storage.database

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.core.network.AppJson
import kotlinx.serialization.KSerializer
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import com.seldaro.core.constant.SeldaroConfig

/**
 * The local SQLite file: `~/.seldaro/communication.db`, or the path in the `seldaro.db` setting
 * (system property, else SELDARO_DB). Every table keeps one JSON row per id, grouped by an owner key.
 */
internal object LocalDatabase {
    private val connection: Connection by lazy {
        val path = SeldaroConfig.setting("seldaro.db", File(System.getProperty("user.home"), ".seldaro/communication.db").path)
        File(path).absoluteFile.parentFile?.mkdirs()
        DriverManager.getConnection("jdbc:sqlite:$path")
    }

    fun <T> use(block: (Connection) -> T): T = synchronized(this) { block(connection) }
}

/** One table of JSON rows: upsert by id, read by owner, delete by id. */
internal class JsonRowTable(private val name: String) {
    init {
        LocalDatabase.use {
            it.createStatement().use { s ->
                s.execute("CREATE TABLE IF NOT EXISTS $name (id TEXT PRIMARY KEY, owner TEXT NOT NULL, body TEXT NOT NULL)")
            }
        }
    }

    fun upsert(rows: List<Triple<String, String, String>>) = LocalDatabase.use { c ->
        c.prepareStatement("INSERT INTO $name (id, owner, body) VALUES (?, ?, ?) ON CONFLICT(id) DO UPDATE SET owner = excluded.owner, body = excluded.body").use { st ->
            for ((id, owner, body) in rows) {
                st.setString(1, id)
                st.setString(2, owner)
                st.setString(3, body)
                st.addBatch()
            }
            st.executeBatch()
        }
    }

    fun select(owner: String): List<String> = LocalDatabase.use { c ->
        c.prepareStatement("SELECT body FROM $name WHERE owner = ?").use { st ->
            st.setString(1, owner)
            st.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.getString(1)) } }
        }
    }

    fun delete(id: String) = LocalDatabase.use { c ->
        c.prepareStatement("DELETE FROM $name WHERE id = ?").use { st ->
            st.setString(1, id)
            st.executeUpdate()
        }
    }
}

/** A [JsonRowTable] of one model type, owned by [ownerOf] of each row. */
internal class TypedTable<T>(
    name: String,
    private val serializer: KSerializer<T>,
    private val idOf: (T) -> String,
    private val ownerOf: (T) -> String,
) {
    private val rows = JsonRowTable(name)

    fun insert(items: List<T>) = rows.upsert(items.map { Triple(idOf(it), ownerOf(it), AppJson.json.encodeToString(serializer, it)) })

    fun retrieve(owner: String): List<T> = rows.select(owner).mapNotNull {
        runCatching { AppJson.json.decodeFromString(serializer, it) }.getOrNull()
    }

    fun delete(id: String) = rows.delete(id)
}

/** The owner of rows cached for whoever is signed in. */
internal fun signedInUser(): String = AuthHandler.shared().userId
