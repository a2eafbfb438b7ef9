/*
 * Wraps the default SocketFactory so every socket it creates has TCP_NODELAY enabled, which turns
 * off Nagle's algorithm so small writes are sent without waiting to be batched. Each of the five
 * createSocket overloads delegates to the default factory, then applies sinDemora.
 */
package com.example.pip

import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory

class SinDemora : SocketFactory() {
  private val base: SocketFactory = getDefault()
  private fun Socket.sinDemora(): Socket = apply { tcpNoDelay = true }
  override fun createSocket() = base.createSocket().sinDemora()
  override fun createSocket(host: String, port: Int) = base.createSocket(host, port).sinDemora()
  override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int) =
    base.createSocket(host, port, local, localPort).sinDemora()

  override fun createSocket(host: InetAddress, port: Int) = base.createSocket(host, port).sinDemora()
  override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int) =
    base.createSocket(host, port, local, localPort).sinDemora()
}
