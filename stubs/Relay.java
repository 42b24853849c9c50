// Stand-in for the relay server and the agent's console (stubs/): java stubs/Relay.java --key 123456 --agent 지원팀 [--out file.h264]
package kr.co.meltevan.remochi.stubs;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Listens on the loopback address at Native's port, accepts only its key and sends the agent's name.
 * The same key reconnecting takes the device back. Headers and frames go to the output file and are
 * reported. Lines on standard input are the agent's actions.
 */
public class Relay implements Closeable {
    static final int PORT = 7130;   // Native.PORT
    static final int HELLO = 1, ACCEPT = 2, REFUSE = 3, SEQ = 4, VIDEO = 5, KEYFRAME = 6, BITRATE = 7, GESTURE = 8, BYE = 9;
    static final int TAP_MS = 50;

    private final String key, agent;
    private final OutputStream file;
    private final PrintStream log;
    private final ServerSocket server = new ServerSocket();
    private final Thread acceptor;
    private Socket device;
    private DataOutputStream out;
    private int frames;

    public Relay(String key, String agent, OutputStream file, PrintStream log) throws IOException {
        this.key = key;
        this.agent = agent;
        this.file = file;
        this.log = log;
        server.setReuseAddress(true);   // 앞서 닫은 대역의 포트를 바로 다시 쓴다
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                }
            } catch (IOException e) {
                // close()
            }
        });
        acceptor.start();
    }

    private void serve(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream o = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            if (in.readByte() != HELLO || !key.equals(new String(body(in)))) {
                write(o, REFUSE, new byte[0]);
                log.println("다른 접속 번호라 거절했습니다");
                return;
            }
            synchronized (this) {
                if (server.isClosed()) return;   // 닫은 뒤에 들어온 접속은 받지 않는다
                if (device != null) device.close();   // 같은 번호로 다시 들어온 기기를 넘겨받는다
                device = s;
                out = o;
                write(o, ACCEPT, agent.getBytes(StandardCharsets.UTF_8));
            }
            log.println("기기가 연결되었습니다");
            for (int type = in.readByte(); type != BYE; type = in.readByte()) {
                byte[] b = body(in);
                int from = type == VIDEO ? 5 : 0;   // 영상: 키프레임 표시 1바이트, 시각 4바이트, 프레임
                synchronized (this) {
                    if (file != null) file.write(b, from, b.length - from);
                }
                if (type == SEQ) log.println("시퀀스 헤더 " + b.length + "B");
                if (type == VIDEO && b[0] == 1) {
                    boolean sps = b.length > 9 && b[5] == 0 && b[6] == 0 && b[7] == 0 && b[8] == 1 && (b[9] & 0x1f) == 7;
                    log.println("키프레임 " + (b.length - 5) + "B, SPS로 시작: " + (sps ? "예" : "아니오"));
                }
                if (type == VIDEO && ++frames % 100 == 0) log.println("프레임 " + frames + "개 받음");
            }
            log.println("기기가 연결을 끊었습니다");
        } catch (IOException e) {
            log.println("기기와의 연결이 끊겼습니다");
        }
    }

    /** 상담원의 동작 한 줄: keyframe, bitrate N, tap X Y, swipe X1 Y1 X2 Y2 MS, drop, bye. */
    public synchronized void command(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            int[] n = Arrays.stream(w).skip(1).mapToInt(Integer::parseInt).toArray();
            switch (device == null ? "" : w[0]) {
                case "keyframe" -> send(KEYFRAME);
                case "bitrate" -> send(BITRATE, n[0]);
                case "tap" -> send(GESTURE, n[0], n[1], n[0], n[1], TAP_MS);
                case "swipe" -> send(GESTURE, n);
                case "drop" -> device.close();
                case "bye" -> send(BYE);
                default -> log.println(device == null ? "연결된 기기가 없습니다" : "명령: keyframe | bitrate N | tap X Y | swipe X1 Y1 X2 Y2 MS | drop | bye");
            }
        } catch (IOException | RuntimeException e) {
            log.println("할 수 없습니다: " + e);
        }
    }

    private void send(int type, int... values) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length);
        for (int v : values) b.putInt(v);
        write(out, type, b.array());
    }

    private static void write(DataOutputStream o, int type, byte[] body) throws IOException {
        o.writeByte(type);
        o.writeInt(body.length);
        o.write(body);
        o.flush();
    }

    private static byte[] body(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    @Override
    public synchronized void close() throws IOException {
        server.close();
        if (device != null) device.close();
        try {
            acceptor.join();   // 포트는 accept가 끝나야 풀린다
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws IOException {
        var a = Arrays.asList(args);
        if (!a.contains("--key")) {
            System.err.println("사용법: java stubs/Relay.java --key 123456 --agent 지원팀 [--out file.h264]");
            System.exit(2);
        }
        String key = args[a.indexOf("--key") + 1];
        String agent = a.contains("--agent") ? args[a.indexOf("--agent") + 1] : "상담원";
        OutputStream file = a.contains("--out") ? new FileOutputStream(args[a.indexOf("--out") + 1]) : null;
        Relay relay = new Relay(key, agent, file, System.out);
        System.out.println("중계 서버 대역: 포트 " + PORT + ", 접속 번호 " + key + ", 상담원 " + agent);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) relay.command(line);
        }
    }
}
