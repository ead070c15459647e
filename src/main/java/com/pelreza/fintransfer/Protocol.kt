/*
 * Defines the wire format and the cryptography that both ends use. Frames start with a type byte
 * and a length. A P-256 ECDH exchange is hashed with SHA-256 into a 32-byte AES key. That same key
 * feeds confirmationCode, which gives a short code people can compare, and encryptChunk and
 * decryptChunk, which seal numbered chunks with AES-GCM. fileMeta and fileEnd build the UTF-8 JSON
 * bodies for file descriptions and end markers.
 */
package com.pelreza.fintransfer

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

object Protocol {
    const val SERVICE_NAME = "FinTransfer"
    val SERVICE_UUID: UUID = UUID.fromString("7c8d2f64-3a1e-4b5c-9a7d-534d454e5546")

    /**
     * Frame type codes go in the first byte of each frame. readFrame returns whatever type byte
     * arrives, as a value from 0 to 255.
     */
    const val KEY = 1
    const val CONFIRM_OK = 2
    const val FILE_META = 16
    const val FILE_CHUNK = 17
    const val FILE_END = 18
    const val ERROR = 32

    /**
     * A full 262144-byte chunk plus the 32-byte header from encryptChunk makes 262176 bytes, which
     * is well under the 2097152-byte MAX_FRAME.
     */
    const val CHUNK_SIZE = 256 * 1024
    const val MAX_FRAME = 2 * 1024 * 1024

    data class Frame(val type: Int, val payload: ByteArray)

    /**
     * The wire layout is one type byte, then a 4-byte big-endian length, then the payload. A
     * 10-byte payload therefore takes 15 bytes on the wire.
     */
    @Throws(IOException::class)
    fun writeFrame(output: OutputStream, type: Int, payload: ByteArray) {
        require(payload.size <= MAX_FRAME) { "Frame too large" }
        val out = DataOutputStream(output)
        /**
         * The lock is on the shared underlying stream, not on the per-call DataOutputStream, so
         * frames written from different threads never interleave.
         */
        synchronized(output) {
            out.writeByte(type)
            out.writeInt(payload.size)
            out.write(payload)
            out.flush()
        }
    }

    @Throws(IOException::class)
    fun readFrame(input: InputStream): Frame {
        val ins = DataInputStream(input)
        val type = ins.readUnsignedByte()
        val length = ins.readInt()
        // A negative length or one above MAX_FRAME is rejected before any buffer is allocated.
        require(length in 0..MAX_FRAME) { "Invalid frame length" }
        val data = ByteArray(length)
        // A stream that ends partway through a payload gives an EOFException with its own message.
        try { ins.readFully(data) } catch (e: EOFException) { throw EOFException("Connection ended in frame") }
        return Frame(type, data)
    }

    fun newEcdhKeyPair(): KeyPair {
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"))
        return generator.generateKeyPair()
    }

    /**
     * The peer key must be an X.509-encoded EC public key. The ECDH secret is hashed with SHA-256
     * into a 32-byte key, and the raw secret is then zeroed.
     */
    fun deriveSessionKey(own: KeyPair, peerEncoded: ByteArray): ByteArray {
        val peerKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(peerEncoded))
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(own.private)
        agreement.doPhase(peerKey, true)
        val shared = agreement.generateSecret()
        val sessionKey = MessageDigest.getInstance("SHA-256").digest(shared)
        shared.fill(0)
        return sessionKey
    }

    fun confirmationCode(key: ByteArray): String {
        val words = arrayOf("PUNAINEN", "ORANSSI", "KELTAINEN", "VIHREÄ", "SININEN", "PURPPURA", "TURKOOSI", "VALKOINEN")
        // For example, key bytes 0x0B, 0x01, 0x2C give a word index of 11 % 8 = 3. The number is
        // 300 % 90 + 10 = 40. The result is words[3] followed by " • 40". The number always falls
        // between 10 and 99.
        val w = words[key[0].toInt().and(0xff) % words.size]
        val number = ((key[1].toInt().and(0xff) shl 8) or key[2].toInt().and(0xff)) % 90 + 10
        return "$w • %02d".format(number)
    }

    /**
     * Encrypts the first length bytes of plain. The output is laid out as bytes 0–3 for the
     * big-endian sequence, 4–15 for the nonce, 16–31 for the GCM tag and 32 onward for the
     * ciphertext. For example, 1000 input bytes give 1032 output bytes.
     */
    fun encryptChunk(key: ByteArray, sequence: Int, plain: ByteArray, length: Int): ByteArray {
        val aad = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(sequence).array()
        // Each chunk gets a fresh random 12-byte nonce. The sequence number is authenticated as
        // AAD but not encrypted.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad)
        val full = cipher.doFinal(plain, 0, length)
        // The JCE places the 16-byte tag at the end of doFinal's output. The code moves it ahead
        // of the ciphertext.
        val tagStart = full.size - 16
        val result = ByteArray(32 + tagStart)
        System.arraycopy(aad, 0, result, 0, aad.size)
        System.arraycopy(nonce, 0, result, 4, nonce.size)
        System.arraycopy(full, tagStart, result, 16, 16)
        System.arraycopy(full, 0, result, 32, tagStart)
        full.fill(0)
        return result
    }

    /**
     * Reverses encryptChunk. The ciphertext and tag are rejoined in the ciphertext-then-tag order
     * the JCE expects. doFinal throws if the tag, nonce, sequence or key does not match. The
     * sequence number is returned together with the plaintext.
     */
    fun decryptChunk(key: ByteArray, payload: ByteArray): Pair<Int, ByteArray> {
        require(payload.size >= 32) { "Chunk too short" }
        val sequence = ByteBuffer.wrap(payload, 0, 4).order(ByteOrder.BIG_ENDIAN).int
        val aad = payload.copyOfRange(0, 4)
        val nonce = payload.copyOfRange(4, 16)
        val tag = payload.copyOfRange(16, 32)
        val ciphertext = payload.copyOfRange(32, payload.size)
        val combined = ByteArray(ciphertext.size + 16)
        System.arraycopy(ciphertext, 0, combined, 0, ciphertext.size)
        System.arraycopy(tag, 0, combined, ciphertext.size, 16)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad)
        return sequence to cipher.doFinal(combined)
    }

    fun fileMeta(id: String, name: String, size: Long, mime: String): ByteArray =
        JSONObject()
            .put("id", id)
            .put("name", name)
            .put("size", size)
            .put("mime", mime)
            .toString()
            .toByteArray(Charsets.UTF_8)

    /**
     * The sha256 field holds whatever Base64 string the caller passes in, tied to the file id.
     */
    fun fileEnd(id: String, sha256Base64: String): ByteArray =
        JSONObject()
            .put("id", id)
            .put("sha256", sha256Base64)
            .toString()
            .toByteArray(Charsets.UTF_8)
}
