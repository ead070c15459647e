package com.pelreza.fintransfer

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * One encrypted connection to a peer over a pair of streams. handshake() exchanges ECDH keys and
 * waits until both users have accepted the confirmation code; after that a background reader
 * handles the peer's frames and sendFiles() sends files.
 */
class FinTransferSession(
    private val input: InputStream,
    private val output: OutputStream,
    private val resolver: ContentResolver,
    private val callbacks: Callbacks
) {
    interface Callbacks {
        fun onStatus(text: String)
        fun onConfirmationRequired(code: String)
        fun onProgress(percent: Int, text: String)
        fun onFileReceived(uri: Uri, name: String)
    }

    /** A file being received: its MediaStore entry and what has been checked of it so far. */
    private class Incoming(val id: String, val name: String, val size: Long, val uri: Uri, val out: OutputStream) {
        val digest: MessageDigest = MessageDigest.getInstance("SHA-256")
        var nextSequence = 0
        var received = 0L
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val ownAnswer = CompletableDeferred<Unit>()
    private val peerAnswer = CompletableDeferred<Unit>()
    @Volatile private var closed = false
    private lateinit var key: ByteArray
    private var incoming: Incoming? = null

    suspend fun handshake() {
        try {
            withContext(Dispatchers.IO) {
                val own = Protocol.newEcdhKeyPair()
                Protocol.writeFrame(output, Protocol.KEY, own.public.encoded)
                val peer = Protocol.readFrame(input)
                if (peer.type != Protocol.KEY) throw IOException("Toinen laite ei aloittanut avaintenvaihtoa.")
                key = Protocol.deriveSessionKey(own, peer.payload)
            }
            scope.launch { readFrames() }
            callbacks.onConfirmationRequired(Protocol.confirmationCode(key))
            awaitAll(ownAnswer, peerAnswer)
        } catch (e: Exception) {
            close()
            throw e
        }
        callbacks.onStatus("Salattu istunto valmis. Valitse lähetettävät tiedostot.")
    }

    fun confirm(accepted: Boolean) {
        scope.launch {
            try {
                if (accepted) {
                    Protocol.writeFrame(output, Protocol.CONFIRM_OK, ByteArray(0))
                    ownAnswer.complete(Unit)
                } else {
                    sendError("Vahvistuskoodi hylättiin toisella laitteella.")
                    ownAnswer.completeExceptionally(IOException("Vahvistuskoodi hylättiin."))
                }
            } catch (e: Exception) {
                ownAnswer.completeExceptionally(e)
            }
        }
    }

    suspend fun sendFiles(uris: List<Uri>) = withContext(Dispatchers.IO) {
        val buffer = ByteArray(Protocol.CHUNK_SIZE)
        for (uri in uris) {
            val info = UriInfo.read(resolver, uri)
            val id = UUID.randomUUID().toString()
            Protocol.writeFrame(output, Protocol.FILE_META, Protocol.fileMeta(id, info.name, info.size, info.mime))
            val digest = MessageDigest.getInstance("SHA-256")
            var sequence = 0
            var sent = 0L
            val file = resolver.openInputStream(uri) ?: throw IOException("Tiedostoa ${info.name} ei voitu avata.")
            file.use {
                while (true) {
                    val count = it.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                    Protocol.writeFrame(output, Protocol.FILE_CHUNK, Protocol.encryptChunk(key, sequence++, buffer, count))
                    sent += count
                    callbacks.onProgress(percent(sent, info.size), "Lähetetään ${info.name}…")
                }
            }
            val hash = Base64.getEncoder().encodeToString(digest.digest())
            Protocol.writeFrame(output, Protocol.FILE_END, Protocol.fileEnd(id, hash))
        }
    }

    fun close() {
        closed = true
        ownAnswer.completeExceptionally(IOException("Istunto suljettiin."))
        scope.cancel()
        try { input.close() } catch (_: Exception) {}
        try { output.close() } catch (_: Exception) {}
        incoming?.let { discard(it) }
    }

    private fun readFrames() {
        try {
            while (true) {
                val frame = Protocol.readFrame(input)
                when (frame.type) {
                    Protocol.CONFIRM_OK -> peerAnswer.complete(Unit)
                    Protocol.ERROR -> {
                        val reason = String(frame.payload, Charsets.UTF_8)
                        if (!peerAnswer.completeExceptionally(IOException(reason))) {
                            callbacks.onStatus("Toinen laite: $reason")
                        }
                    }
                    Protocol.FILE_META -> startFile(JSONObject(String(frame.payload, Charsets.UTF_8)))
                    Protocol.FILE_CHUNK -> incoming?.let { writeChunk(it, frame.payload) }
                    Protocol.FILE_END -> incoming?.let { endFile(it, JSONObject(String(frame.payload, Charsets.UTF_8))) }
                }
            }
        } catch (e: Exception) {
            // A handshake that still waits reports this itself through its exception.
            if (!peerAnswer.completeExceptionally(IOException("Yhteys katkesi ennen vahvistusta.")) && !closed) {
                callbacks.onStatus("Yhteys toiseen laitteeseen katkesi.")
            }
        }
    }

    private fun startFile(meta: JSONObject) {
        incoming?.let { discard(it) }
        val name = meta.getString("name")
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, meta.getString("mime"))
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/FinTransfer")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("Tiedostoa $name ei voitu luoda.")
        val out = resolver.openOutputStream(uri) ?: throw IOException("Tiedostoa $name ei voitu avata.")
        incoming = Incoming(meta.getString("id"), name, meta.getLong("size"), uri, out)
        callbacks.onProgress(0, "Vastaanotetaan $name…")
    }

    private fun writeChunk(file: Incoming, payload: ByteArray) {
        val (sequence, plain) = try {
            Protocol.decryptChunk(key, payload)
        } catch (e: Exception) {
            return reject(file, "osan salaus ei täsmää")
        }
        if (sequence != file.nextSequence) return reject(file, "osat saapuivat väärässä järjestyksessä")
        file.nextSequence++
        file.out.write(plain)
        file.digest.update(plain)
        file.received += plain.size
        callbacks.onProgress(percent(file.received, file.size), "Vastaanotetaan ${file.name}…")
    }

    private fun endFile(file: Incoming, end: JSONObject) {
        val hash = Base64.getEncoder().encodeToString(file.digest.digest())
        if (end.getString("id") != file.id || end.getString("sha256") != hash) {
            return reject(file, "SHA-256-tarkiste ei täsmää")
        }
        file.out.close()
        resolver.update(file.uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        incoming = null
        callbacks.onProgress(100, "Vastaanotettu ${file.name}.")
        callbacks.onFileReceived(file.uri, file.name)
    }

    /** Deletes a file that failed a check, says why and tells the peer. */
    private fun reject(file: Incoming, reason: String) {
        discard(file)
        val text = "Tiedostoa ${file.name} ei tallennettu: $reason."
        callbacks.onStatus(text)
        sendError(text)
    }

    private fun discard(file: Incoming) {
        incoming = null
        try { file.out.close() } catch (_: Exception) {}
        try { resolver.delete(file.uri, null, null) } catch (_: Exception) {}
    }

    private fun sendError(reason: String) {
        Protocol.writeFrame(output, Protocol.ERROR, reason.toByteArray(Charsets.UTF_8))
    }

    private fun percent(done: Long, size: Long): Int = if (size > 0) (done * 100 / size).toInt() else 0
}
