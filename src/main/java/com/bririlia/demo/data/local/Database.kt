/*
 * Stores conversations, their messages and journal entries in a local SQLite database and reads
 * them back as model objects. Both repositories share one AppDatabase helper and run their queries
 * on the IO dispatcher. Conversations are keyed by a caller-given string id. Messages are keyed by
 * an autoincrement id, which also sets their order. Each new message moves its conversation's
 * updated_at forward, so the conversation that changed most recently sorts first.
 */
package com.bririlia.demo.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.bririlia.demo.core.model.ChatMessage
import com.bririlia.demo.core.model.ChatRole
import com.bririlia.demo.core.model.MessageStatus
import com.bririlia.demo.core.model.NeuroIaMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

class AppDatabase(context: Context) : SQLiteOpenHelper(context, "psicocare.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // The messages table has no foreign key to conversations, so the two tables are linked
        // only by the conversation_id text.
        db.execSQL("CREATE TABLE conversations (id TEXT PRIMARY KEY, mode TEXT NOT NULL, title TEXT NOT NULL, updated_at INTEGER NOT NULL)")
        db.execSQL(
            "CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id TEXT NOT NULL, role TEXT NOT NULL, " +
                "text TEXT NOT NULL, created_at INTEGER NOT NULL, status TEXT NOT NULL, options TEXT NOT NULL, feedback INTEGER)",
        )
        db.execSQL("CREATE TABLE journal_entries (id INTEGER PRIMARY KEY, text TEXT NOT NULL, created_at INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}

data class ConversationSummary(val id: String, val mode: NeuroIaMode, val title: String, val updatedAt: Long)

/** Conversaciones con NeuroIA guardadas en este teléfono. */
class ConversationRepository(private val database: AppDatabase) {
    /**
     * Every ConversationRepository call goes through this helper. It moves the block to the IO
     * dispatcher and gives it the writable database, so callers may suspend from the main thread.
     */
    private suspend fun <T> io(block: (SQLiteDatabase) -> T): T = withContext(Dispatchers.IO) { block(database.writableDatabase) }

    /** Guarda un mensaje (y crea la conversación si es nueva); devuelve el id del mensaje. */
    suspend fun addMessage(conversationId: String, mode: NeuroIaMode, message: ChatMessage): Long = io { db ->
        db.execSQL(
            "INSERT OR IGNORE INTO conversations (id, mode, title, updated_at) VALUES (?, ?, ?, ?)",
            arrayOf<Any>(conversationId, mode.wire, message.text.take(60), message.createdAt),
        )
        // INSERT OR IGNORE leaves an existing conversation's mode and title untouched, so the
        // title stays the first 60 characters of its first message. This UPDATE is what moves the
        // conversation to the top of list() and latest().
        db.execSQL("UPDATE conversations SET updated_at = ? WHERE id = ?", arrayOf<Any>(message.createdAt, conversationId))
        // insertOrThrow returns the new autoincrement row id, which becomes addMessage's result.
        // feedback is not set, so it stays NULL, meaning not rated.
        db.insertOrThrow(
            "messages",
            null,
            ContentValues().apply {
                put("conversation_id", conversationId)
                put("role", message.role.name)
                put("text", message.text)
                put("created_at", message.createdAt)
                put("status", message.status.name)
                // Options are stored as JSON array text such as ["a","b"]; an empty list becomes
                // "[]", which still satisfies NOT NULL.
                put("options", JSONArray(message.options).toString())
            },
        )
    }

    suspend fun setStatus(messageId: Long, status: MessageStatus) = io { db ->
        db.execSQL("UPDATE messages SET status = ? WHERE id = ?", arrayOf<Any>(status.name, messageId))
    }

    /**
     * Stores true as 1 and false as 0. messages() maps 1 back to true and any other stored number
     * to false.
     */
    suspend fun setFeedback(messageId: Long, helpful: Boolean) = io { db ->
        db.execSQL("UPDATE messages SET feedback = ? WHERE id = ?", arrayOf<Any>(if (helpful) 1 else 0, messageId))
    }

    suspend fun messages(conversationId: String): List<ChatMessage> = io { db ->
        db.rawQuery(
            "SELECT id, role, text, created_at, status, options, feedback FROM messages WHERE conversation_id = ? ORDER BY id",
            arrayOf(conversationId),
        ).use { c ->
            buildList {
                // Rows come back in id order, which is insertion order. valueOf throws if a stored
                // role or status name matches no enum entry.
                while (c.moveToNext()) {
                    val options = JSONArray(c.getString(5))
                    add(
                        ChatMessage(
                            messageId = c.getLong(0),
                            role = ChatRole.valueOf(c.getString(1)),
                            text = c.getString(2),
                            createdAt = c.getLong(3),
                            status = MessageStatus.valueOf(c.getString(4)),
                            options = List(options.length()) { options.getString(it) },
                            feedback = if (c.isNull(6)) null else c.getInt(6) == 1,
                        ),
                    )
                }
            }
        }
    }

    /** La conversación más reciente del modo, o null. */
    suspend fun latest(mode: NeuroIaMode): String? = io { db ->
        db.rawQuery("SELECT id FROM conversations WHERE mode = ? ORDER BY updated_at DESC LIMIT 1", arrayOf(mode.wire))
            .use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }

    suspend fun list(): List<ConversationSummary> = io { db ->
        db.rawQuery("SELECT id, mode, title, updated_at FROM conversations ORDER BY updated_at DESC", null).use { c ->
            buildList {
                while (c.moveToNext()) {
                    // A stored mode string that matches no entry falls back to GENERAL_SUPPORT
                    // instead of failing.
                    val mode = NeuroIaMode.entries.find { it.wire == c.getString(1) } ?: NeuroIaMode.GENERAL_SUPPORT
                    add(ConversationSummary(c.getString(0), mode, c.getString(2), c.getLong(3)))
                }
            }
        }
    }

    /**
     * Messages are removed first, then the conversation row. Nothing cascades between the tables,
     * so both deletes are needed.
     */
    suspend fun delete(conversationId: String) = io { db ->
        db.execSQL("DELETE FROM messages WHERE conversation_id = ?", arrayOf(conversationId))
        db.execSQL("DELETE FROM conversations WHERE id = ?", arrayOf(conversationId))
    }
}

/** Entradas del diario, leídas para la reflexión con NeuroIA. */
class JournalRepository(private val database: AppDatabase) {
    /**
     * Looks up one journal entry by id on the IO dispatcher through the readable database. It
     * returns null when no row matches.
     */
    suspend fun entryText(id: Long): String? = withContext(Dispatchers.IO) {
        database.readableDatabase.rawQuery("SELECT text FROM journal_entries WHERE id = ?", arrayOf(id.toString()))
            .use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }
}
