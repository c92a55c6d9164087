/*
 * Stand-in for the relay server that baby and parent phones talk through; the maker's server
 * can't be had. It speaks native-lib's wire format (a type byte, a 4-byte big-endian length, the
 * payload), hands out new ids, and per baby id keeps the baby's connection and its parents',
 * forwarding between them. Start: java -cp target/classes relay.RelayServer [port]
 */
package relay;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class RelayServer implements Runnable {
    public static final int ID_REQUEST = 1, ID_ANSWER = 2, REGISTER_BABY = 3, REGISTER_PARENT = 4,
            KEEP_ALIVE = 5, PEAK = 6, VOICE = 7, PICTURE = 8, CAMERA = 9, PARENT_COUNT = 10;
    public static final int MAX_PAYLOAD = 4 * 1024 * 1024;

    public final ServerSocket server;
    public final Map<String, Conn> babies = new HashMap<>();
    public final Map<String, Set<Conn>> parents = new HashMap<>();

    public RelayServer(int port) throws IOException {
        server = new ServerSocket(port);
    }

    public static void main(String[] args) throws IOException {
        RelayServer relay = new RelayServer(args.length > 0 ? Integer.parseInt(args[0]) : 7311);
        System.out.println("relay listening on port " + relay.server.getLocalPort());
        relay.run();
    }

    /** Accepts connections until the server socket is closed. */
    @Override
    public void run() {
        try {
            while (true) {
                Conn conn = new Conn(server.accept());
                Thread reader = new Thread(conn, "relay-conn");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException e) {
            System.out.println("relay stopped: " + e.getMessage());
        }
    }

    public void close() throws IOException {
        server.close();
        List<Conn> all = new ArrayList<>();
        synchronized (this) {
            all.addAll(babies.values());
            parents.values().forEach(all::addAll);
        }
        for (Conn conn : all) {
            conn.close();
        }
    }

    public class Conn implements Runnable {
        public final Socket socket;
        public final DataOutputStream out;
        public String babyId = null;
        public boolean parent = false;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        public synchronized void send(int type, byte[] payload) {
            try {
                out.writeByte(type);
                out.writeInt(payload.length);
                out.write(payload);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int type = in.readUnsignedByte();
                    int len = in.readInt();
                    if (len < 0 || len > MAX_PAYLOAD) {
                        break;
                    }
                    byte[] payload = new byte[len];
                    in.readFully(payload);
                    dispatch(this, type, payload);
                }
            } catch (IOException e) {
                // the phone went away
            }
            close();
            leave(this);
        }
    }

    public static byte[] intPayload(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /** Routes one message; sends happen outside the lock. */
    public void dispatch(Conn from, int type, byte[] payload) {
        List<Conn> targets = new ArrayList<>();
        Map<Conn, Integer> counts = new LinkedHashMap<>();
        synchronized (this) {
            switch (type) {
                case ID_REQUEST:
                    type = ID_ANSWER;
                    payload = UUID.randomUUID().toString().replace("-", "").getBytes(StandardCharsets.UTF_8);
                    targets.add(from);
                    break;
                case REGISTER_BABY:
                case REGISTER_PARENT: {
                    String id = new String(payload, StandardCharsets.UTF_8);
                    boolean asParent = type == REGISTER_PARENT;
                    if (!id.equals(from.babyId) || asParent != from.parent) {
                        noteCount(unregister(from), from.babyId, counts);
                        from.babyId = id;
                        from.parent = asParent;
                        if (asParent) {
                            parentsOf(id).add(from);
                        } else {
                            babies.put(id, from);
                        }
                        System.out.println("relay: " + (asParent ? "parent" : "baby") + " registered for " + id);
                    }
                    noteCount(babies.get(id), id, counts);
                    break;
                }
                case KEEP_ALIVE:
                case PEAK:
                case PICTURE:
                case VOICE:
                case CAMERA:
                    if (from.babyId == null) {
                        return;
                    }
                    if (from.parent) {
                        // a parent talks back and asks for the camera; its battery is its own
                        Conn baby = babies.get(from.babyId);
                        if (baby != null && (type == VOICE || type == CAMERA)) {
                            targets.add(baby);
                        }
                    } else if (type != CAMERA) {
                        targets.addAll(parentsOf(from.babyId));
                    }
                    break;
                default:
                    return;
            }
        }
        counts.forEach((baby, count) -> baby.send(PARENT_COUNT, intPayload(count)));
        for (Conn target : targets) {
            target.send(type, payload);
        }
    }

    public synchronized void noteCount(Conn baby, String id, Map<Conn, Integer> counts) {
        if (baby != null) {
            counts.put(baby, parentsOf(id).size());
        }
    }

    public synchronized Set<Conn> parentsOf(String id) {
        return parents.computeIfAbsent(id, k -> new LinkedHashSet<>());
    }

    /** Drops the connection's registration; returns the baby whose parent count changed. */
    public synchronized Conn unregister(Conn conn) {
        if (conn.babyId == null) {
            return null;
        }
        if (conn.parent) {
            parentsOf(conn.babyId).remove(conn);
            return babies.get(conn.babyId);
        }
        babies.remove(conn.babyId, conn);
        return null;
    }

    public void leave(Conn conn) {
        Map<Conn, Integer> counts = new LinkedHashMap<>();
        noteCount(unregister(conn), conn.babyId, counts);
        counts.forEach((baby, count) -> baby.send(PARENT_COUNT, intPayload(count)));
    }
}
