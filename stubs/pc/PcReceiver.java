// Stand-in for the PC program that the app streams its microphone to, which can't be had here.
// Run: java stubs/pc/PcReceiver.java <audio port> <folder>
// On TCP port 5200 (the app's handshake port) it reads the rate text that the app sends and answers
// four bytes: its audio port as four digits, or "nada" while another phone streams to it. On the audio
// port it takes one phone at a time, writes its raw PCM (16-bit little-endian stereo, at the rate of
// the last handshake) to a WAV file in the folder and, when the connection ends, prints the file, the
// rate, the byte count and the peak level.
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class PcReceiver {
    static final int HANDSHAKE_PORT = 5200;
    static volatile boolean busy;
    static volatile int rate = 16000;

    public static void main(String[] args) throws IOException {
        int audioPort = Integer.parseInt(args[0]);
        File folder = new File(args[1]);
        folder.mkdirs();
        ServerSocket handshake = new ServerSocket(HANDSHAKE_PORT);
        ServerSocket audio = new ServerSocket(audioPort);
        new Thread(() -> receive(audio, folder)).start();
        System.out.println("listening: handshake on " + HANDSHAKE_PORT + ", audio on " + audioPort);
        while (true) {
            try (Socket phone = handshake.accept()) {
                String text = new String(phone.getInputStream().readNBytes(5), StandardCharsets.US_ASCII);
                String answer = busy ? "nada" : String.format("%04d", audioPort);
                if (!busy) rate = Integer.parseInt(text.trim());
                phone.getOutputStream().write(answer.getBytes(StandardCharsets.US_ASCII));
                System.out.println("handshake: rate " + text + ", answered " + answer);
            } catch (IOException | NumberFormatException e) {
                System.out.println("handshake failed: " + e);
            }
        }
    }

    static void receive(ServerSocket audio, File folder) {
        for (int n = 1; ; n++) {
            try (Socket phone = audio.accept()) {
                busy = true;
                System.out.println("audio: phone connected from " + phone.getInetAddress().getHostAddress());
                File wav = new File(folder, "mic-" + n + ".wav");
                try (RandomAccessFile out = new RandomAccessFile(wav, "rw")) {
                    out.setLength(0);
                    out.write(new byte[44]);
                    InputStream in = phone.getInputStream();
                    byte[] buffer = new byte[8192];
                    try {
                        for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
                    } catch (IOException dropped) {
                        // the phone went away without closing: keep what arrived
                    }
                    long length = out.length() - 44;
                    // "parar", the app's last five bytes when the user leaves, is no audio
                    byte[] tail = new byte[5];
                    if (length >= 5) {
                        out.seek(44 + length - 5);
                        out.readFully(tail);
                    }
                    boolean left = "parar".equals(new String(tail, StandardCharsets.US_ASCII));
                    if (left) length -= 5;
                    out.setLength(44 + length);
                    out.seek(0);
                    out.write(header(length));
                    System.out.println(wav + ": " + rate + " Hz, " + length + " bytes, peak " + peak(wav, length)
                            + (left ? ", the phone left" : ", dropped"));
                }
            } catch (IOException e) {
                System.out.println("audio failed: " + e);
            } finally {
                busy = false;
            }
        }
    }

    static byte[] header(long length) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + length))
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(rate).putInt(rate * 4)
                .putShort((short) 4).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) length);
        return header.array();
    }

    static int peak(File wav, long length) throws IOException {
        int peak = 0;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(wav)))) {
            in.skipNBytes(44);
            for (long i = 0; i + 1 < length; i += 2) peak = Math.max(peak, Math.abs(Short.reverseBytes(in.readShort())));
        }
        return peak;
    }
}
