package standin;

/**
 * STAND-IN for the device's audio output: while the client has the sound on (command 3, data 1)
 * it reports the format (message 5/5) and then sends a 441 Hz sine tone, 16-bit stereo
 * big-endian, in messages 5/4 (two zero bytes, then FRAMES frames), paced in real time, until
 * the client turns the sound off (command 3, data 0) or goes away. Each start begins at frame 0.
 */
public class ToneSender implements Runnable {
    public static final int RATE = 22050, FRAMES = 294;
    final DeviceConnection connection;
    volatile Thread thread;

    ToneSender(DeviceConnection connection) {
        this.connection = connection;
    }

    void set(boolean on) {
        Thread t = on ? new Thread(this, "device tone") : null;
        thread = t;
        if (t != null) {
            t.setDaemon(true);
            t.start();
        }
    }

    public void run() {
        try {
            connection.sendOther(5, new byte[] { (byte) RATE, (byte) (RATE >> 8), 0, 0 });
            long start = System.nanoTime();
            for (int n = 0; thread == Thread.currentThread() && !connection.socket.isClosed(); n++) {
                byte[] packet = new byte[2 + FRAMES * 4];
                System.arraycopy(samples(n * FRAMES, FRAMES), 0, packet, 2, FRAMES * 4);
                connection.sendOther(4, packet);
                long due = start + (n + 1) * FRAMES * 1000000000L / RATE;
                Thread.sleep(Math.max(0, (due - System.nanoTime()) / 1000000));
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    /** Frames from..from+count of the tone: left and right the same, each 16-bit big-endian. */
    public static byte[] samples(int from, int count) {
        byte[] data = new byte[count * 4];
        for (int i = 0; i < count; i++) {
            int value = (int) Math.round(8000 * Math.sin(2 * Math.PI * 441 * (from + i) / RATE));
            data[i * 4] = data[i * 4 + 2] = (byte) (value >> 8);
            data[i * 4 + 1] = data[i * 4 + 3] = (byte) value;
        }
        return data;
    }
}
