package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One client of the stand-in device: login, then its frames in and its messages out; "TB_OSD" and
 * the edit box's text go to its on-screen GUI.
 */
class DeviceConnection implements Runnable {
    static final BigInteger P = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
          + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
          + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
          + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
          + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
          + "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);

    final Device device;
    final Socket socket;
    DataInputStream in;
    OutputStream out;
    VideoStreamer video;
    final ToneSender tone = new ToneSender(this);
    final OnScreenGui gui = new OnScreenGui(this);
    VirtualMedia media;

    DeviceConnection(Device device, Socket socket) {
        this.device = device;
        this.socket = socket;
    }

    public void run() {
        try {
            InputStream rawIn = socket.getInputStream();
            OutputStream rawOut = socket.getOutputStream();
            in = new DataInputStream(rawIn);
            out = rawOut;
            int mode = in.readUnsignedByte();
            if (mode == 'E')
                agreeKey(rawIn, rawOut);
            String user = readText(in.readUnsignedByte());
            String password = readText(in.readUnsignedByte());
            String[] account = device.accounts.get(user);
            if (account == null || account.length < 2 || !account[1].equals(password)) {
                device.log("login refused " + user);
                out.write(1);
                out.flush();
                socket.close();
                return;
            }
            String[] privileges = account.length > 2 ? account[2].split("\\+") : new String[0];
            byte[] reply = new byte[2 + privileges.length + 2 + device.functions.length * 2];
            int k = 0;
            reply[k++] = 0;
            reply[k++] = (byte) privileges.length;
            for (String p : privileges)
                reply[k++] = (byte) Integer.parseInt(p);
            reply[k++] = (byte) device.functions.length;
            reply[k++] = (byte) (device.functions.length >> 8);
            for (int f : device.functions) {
                reply[k++] = (byte) f;
                reply[k++] = (byte) (f >> 8);
            }
            out.write(reply);
            out.flush();
            device.log("login " + user + (mode == 'E' ? " encrypted" : " plain"));
            synchronized (device.connections) {
                device.connections.add(this);
            }
            video = new VideoStreamer(this);
            readFrames();
        } catch (IOException e) {
            // the client went away
        } finally {
            close();
        }
    }

    void agreeKey(InputStream rawIn, OutputStream rawOut) throws IOException {
        BigInteger clientValue = new BigInteger(1, readBlob());
        BigInteger b = new BigInteger(256, new SecureRandom());
        byte[] mine = BigInteger.valueOf(2).modPow(b, P).toByteArray();
        rawOut.write(mine.length & 0xff);
        rawOut.write(mine.length >> 8);
        rawOut.write(mine);
        rawOut.flush();
        try {
            byte[] h = MessageDigest.getInstance("SHA-512").digest(clientValue.modPow(b, P).toByteArray());
            SecretKeySpec key = new SecretKeySpec(h, 0, 16, "AES");
            Cipher dec = Cipher.getInstance("AES/CTR/NoPadding");
            dec.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(h, 16, 16));
            Cipher enc = Cipher.getInstance("AES/CTR/NoPadding");
            enc.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(h, 32, 16));
            in = new DataInputStream(new CipherInputStream(rawIn, dec));
            out = new CipherOutputStream(rawOut, enc);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    byte[] readBlob() throws IOException {
        int length = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    String readText(int length) throws IOException {
        byte[] data = new byte[length];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    void readFrames() throws IOException {
        while (true) {
            int length = in.readUnsignedByte();
            int type = in.readUnsignedByte();
            if (length == 0)
                length = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
            byte[] data = new byte[length];
            in.readFully(data);
            onFrame(type, data);
        }
    }

    void onFrame(int type, byte[] data) throws IOException {
        if (type == 96 && data.length >= 30 && data[0] == 'V') {
            int quality = (data[12] & 0xff) | ((data[13] & 0xff) << 8);
            int zoom = data[28] & 0xff;
            int detection = data[18] & 0xff;
            int custom = (data[24] & 0xff) | ((data[25] & 0xff) << 8);
            device.log("start video quality=" + quality + " zoom=" + zoom + " detection=" + detection
                    + " custom=" + custom + " option=" + (data[16] & 1) + " mode=" + data[26]);
            video.start(quality);
        } else if (type == 112) {
            device.log("stop video");
            video.stop();
            sendOther(0, new byte[0]);
        } else if (type == 1 && data.length > 0 && data[0] == 'P') {
            int w = (data[1] & 0xff) | ((data[2] & 0x0f) << 8), h = ((data[2] & 0xf0) >> 4) | ((data[3] & 0xff) << 4);
            device.log("resolution " + w + "x" + h);
        } else if (type == 2 && data.length > 0) {
            onCommand(data[0] & 0xff, data);
        }
    }

    void onCommand(int command, byte[] data) throws IOException {
        if (command == 1) {
            String text = new String(data, 1, data.length - 1, StandardCharsets.UTF_8);
            device.log("command " + text);
            video.onNamedCommand(text);
            if (text.equals("TB_OSD"))
                gui.open();
        } else if (command == 2 && data.length >= 2) {
            gui.onEditText(data[1] & 0xff, Arrays.copyOfRange(data, 2, data.length));
        } else if (command == 12 && data.length >= 3) {
            int operation = data[1] & 0xff, outlet = data[2] & 0xff;
            device.log("outlet " + operation + " " + outlet);
            video.onOutletCommand(operation, outlet);
        } else if (command == 3 && data.length >= 2) {
            device.log("sound " + (data[1] != 0 ? "on" : "off"));
            tone.set(data[1] != 0);
        } else if (command == 4 && data.length >= 2) {
            media = VirtualMedia.onCommand(this, media, data);
        } else {
            device.log("command " + command + " (" + (data.length - 1) + " bytes)");
        }
    }

    /** A kind 5 message: subtype, 16-bit length, data. */
    void sendOther(int subtype, byte[] data) throws IOException {
        byte[] message = new byte[5 + data.length];
        message[1] = 0x50;
        message[2] = (byte) subtype;
        message[3] = (byte) data.length;
        message[4] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, message, 5, data.length);
        send(message);
    }

    synchronized void send(byte[] message) throws IOException {
        out.write(message);
        out.flush();
    }

    void close() {
        if (video != null)
            video.stop();
        if (media != null)
            device.vmMounted = 0;
        synchronized (device.connections) {
            device.connections.remove(this);
        }
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
