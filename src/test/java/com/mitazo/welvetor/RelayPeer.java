/*
 * Connects a test to the relay as one phone. Sends use the framing of a type byte, a 4-byte
 * big-endian length and the payload. A daemon reader thread splits incoming frames into one queue
 * per type, so a test can wait for a given type with next. Closing the socket ends the reader
 * through its IOException.
 */
package com.mitazo.welvetor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The other phone in a test: a client of the relay speaking native-lib's wire format. */
public class RelayPeer implements AutoCloseable {
    public final Socket socket;
    public final DataOutputStream out;
    /**
     * Indexed by the type byte, so each of the relay's types, 1 to 10, has its own queue.
     */
    public final BlockingQueue<byte[]>[] received = new BlockingQueue[16];

    @SuppressWarnings("unchecked")
    public RelayPeer(int port) throws IOException {
        socket = new Socket("localhost", port);
        out = new DataOutputStream(socket.getOutputStream());
        for (int i = 0; i < received.length; i++) {
            received[i] = new LinkedBlockingQueue<>();
        }
        Thread reader = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int type = in.readUnsignedByte();
                    byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    received[type].add(payload);
                }
            } catch (IOException e) {
                // closed
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Synchronized so the four writes of one frame are never interleaved with another send.
     */
    public synchronized void send(int type, byte[] payload) throws IOException {
        out.writeByte(type);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    public void send(int type, String text) throws IOException {
        send(type, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The next message of the type, or null after timeoutMs. */
    public byte[] next(int type, long timeoutMs) throws InterruptedException {
        // poll returns null when nothing of that type arrives within the timeout, and leaves other
        // types queued.
        return received[type].poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
