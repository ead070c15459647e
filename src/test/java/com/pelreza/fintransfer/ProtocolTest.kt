package com.pelreza.fintransfer

import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ProtocolTest {
    @Test
    fun frameLengthOutsideLimitsIsRefused() {
        for (length in listOf(-1, Protocol.MAX_FRAME + 1)) {
            val header = ByteBuffer.allocate(5).put(Protocol.FILE_CHUNK.toByte()).putInt(length).array()
            val error = assertThrows(IllegalArgumentException::class.java) { Protocol.readFrame(ByteArrayInputStream(header)) }
            assertEquals("Invalid frame length", error.message)
        }
    }

    @Test
    fun chunkWithAlteredSequenceNonceOrTagFails() {
        val key = ByteArray(32) { it.toByte() }
        val plain = "FinTransfer".toByteArray()
        val chunk = Protocol.encryptChunk(key, 7, plain, plain.size)
        val (sequence, decrypted) = Protocol.decryptChunk(key, chunk)
        assertEquals(7, sequence)
        assertArrayEquals(plain, decrypted)
        for (index in listOf(3, 4, 16)) {
            val altered = chunk.copyOf().also { it[index] = (it[index] + 1).toByte() }
            assertThrows(AEADBadTagException::class.java) { Protocol.decryptChunk(key, altered) }
        }
    }

    @Test
    fun confirmationCodeFollowsItsExample() {
        assertEquals("VIHREÄ • 40", Protocol.confirmationCode(byteArrayOf(0x0B, 0x01, 0x2C)))
    }
}
