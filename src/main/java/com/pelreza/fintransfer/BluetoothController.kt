/*
 * Opens one RFCOMM link, either as a server that accepts a single incoming connection or as a
 * client to a chosen device, and wraps the socket's streams in a FinTransferSession that shares
 * this controller's resolver and callbacks. The controller holds at most one server socket and one
 * connected socket. Each listen or connect first closes the previous connection, and close
 * releases both. The blocking socket calls run on the IO dispatcher.
 */
package com.pelreza.fintransfer

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.ContentResolver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BluetoothController(
    private val adapter: BluetoothAdapter,
    private val resolver: ContentResolver,
    private val callbacks: FinTransferSession.Callbacks
) {
    /**
     * The sockets are stored in fields before the blocking accept or connect, so that close on
     * another thread can close them and end the wait.
     */
    private var serverSocket: BluetoothServerSocket? = null
    private var socket: BluetoothSocket? = null

    @SuppressLint("MissingPermission")
    suspend fun listen(): FinTransferSession = withContext(Dispatchers.IO) {
        closeSocketOnly()
        serverSocket?.close()
        serverSocket = adapter.listenUsingRfcommWithServiceRecord(Protocol.SERVICE_NAME, Protocol.SERVICE_UUID)
        // Blocks until a peer connects. The server socket is then closed, so each listen accepts
        // only one connection.
        val accepted = serverSocket!!.accept()
        serverSocket?.close()
        serverSocket = null
        socket = accepted
        FinTransferSession(accepted.inputStream, accepted.outputStream, resolver, callbacks)
    }

    @SuppressLint("MissingPermission")
    suspend fun connect(device: BluetoothDevice): FinTransferSession = withContext(Dispatchers.IO) {
        // Any running device discovery is stopped before connecting.
        adapter.cancelDiscovery()
        closeSocketOnly()
        val connected = device.createRfcommSocketToServiceRecord(Protocol.SERVICE_UUID)
        socket = connected
        connected.connect()
        FinTransferSession(connected.inputStream, connected.outputStream, resolver, callbacks)
    }

    fun close() {
        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null
        closeSocketOnly()
    }

    private fun closeSocketOnly() {
        try { socket?.close() } catch (_: Exception) {}
        socket = null
    }
}
