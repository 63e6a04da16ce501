/*
 * Opens a TCP connection, sends a mode byte and, in encrypted mode, agrees an AES key that wraps
 * both streams. It then sends the credentials and reads the login reply, which fills the shared
 * privilege and function sets. After open, readers use readFully and readShort, while senders
 * build frames through sendCommand, send and sendFrame, which all end in the synchronized write. A
 * failed read closes the socket so that isOpen turns false.
 */
package com.obterel.javaclient;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The link to the device: connect, optional key agreement, login, then the framed streams the
 * session uses. It is the session's protocol, the video handler's connection and control channel,
 * and the device info. The wire format is described at the top of
 * stubs/device/src/standin/Device.java.
 */
public class DeviceLink {
    /** 2048-bit MODP group (RFC 3526, group 14), generator 2. */
    static final BigInteger P = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
          + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
          + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
          + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
          + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
          + "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
    /**
     * Generator paired with P for the key exchange.
     */
    static final BigInteger G = BigInteger.valueOf(2);

    /**
     * Null until open; isOpen reports false while it is null.
     */
    Socket socket;
    /**
     * Replaced by cipher-wrapped streams once a key is agreed.
     */
    DataInputStream in;
    OutputStream out;
    int targetIndex;

    /**
     * Connects and logs in. Returns 0 when logged in, -1 when the device refuses the login and -2
     * when there is no connection.
     */
    public int open(String host, int port, boolean encrypted, String user, String password) {
        try {
            socket = new Socket();
            // Gives up after 10000 ms; the exception becomes the -2 result.
            socket.connect(new InetSocketAddress(host, port), 10000);
            // Disables Nagle's algorithm so small input and command frames leave at once.
            socket.setTcpNoDelay(true);
            InputStream rawIn = socket.getInputStream();
            OutputStream rawOut = socket.getOutputStream();
            // The mode byte is always sent in clear, before any key exchange.
            rawOut.write(encrypted ? 'E' : 'N');
            in = new DataInputStream(rawIn);
            out = rawOut;
            // After this, the credentials and everything else pass through the cipher streams.
            if (encrypted)
                agreeKey(rawIn, rawOut);
            // Each credential is a one-byte length, then its UTF-8 bytes; a null user or password
            // throws and is reported as -2.
            byte[] u = user.getBytes(StandardCharsets.UTF_8);
            byte[] p = password.getBytes(StandardCharsets.UTF_8);
            out.write(u.length);
            out.write(u);
            out.write(p.length);
            out.write(p);
            out.flush();
            // Any non-zero status byte is a refusal, and the socket is closed.
            if (in.readUnsignedByte() != 0) {
                close();
                return -1;
            }
            // A count byte, then one byte per privilege; the shared set is cleared first so no
            // privileges remain from an earlier login.
            int count = in.readUnsignedByte();
            Privileges.granted.clear();
            for (int i = 0; i < count; i++)
                Privileges.granted.add(in.readUnsignedByte());
            // A 16-bit count, then one 16-bit id per function, both read low byte first.
            count = readShort();
            FunctionSet functions = getFunctions();
            functions.ids.clear();
            for (int i = 0; i < count; i++)
                functions.ids.add(readShort());
            return 0;
        } catch (IOException | RuntimeException e) {
            close();
            return -2;
        }
    }

    /** Diffie-Hellman with the client's secret drawn by WideInt, then AES in counter mode. */
    void agreeKey(InputStream rawIn, OutputStream rawOut) throws IOException {
        WideInt secret = new WideInt();
        secret.randomize();
        // Each word is written high byte first, so a word 0x01020304 becomes bytes 01 02 03 04.
        byte[] bytes = new byte[secret.words.length * 4];
        for (int i = 0; i < secret.words.length; i++)
            for (int b = 0; b < 4; b++)
                bytes[i * 4 + b] = (byte) (secret.words[i] >>> (24 - 8 * b));
        // Signum 1 keeps the exponent positive whatever the top bit.
        BigInteger a = new BigInteger(1, bytes);
        writeBlob(rawOut, G.modPow(a, P).toByteArray());
        // Still read from the plain stream, since the cipher streams do not exist yet.
        BigInteger deviceValue = new BigInteger(1, readBlob(in));
        try {
            // The 64-byte SHA-512 digest is split: bytes 0-15 form the key, 16-31 the sending IV
            // and 32-47 the receiving IV, so the two directions run separate counters.
            byte[] h = MessageDigest.getInstance("SHA-512").digest(deviceValue.modPow(a, P).toByteArray());
            SecretKeySpec key = new SecretKeySpec(h, 0, 16, "AES");
            Cipher enc = Cipher.getInstance("AES/CTR/NoPadding");
            enc.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(h, 16, 16));
            Cipher dec = Cipher.getInstance("AES/CTR/NoPadding");
            dec.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(h, 32, 16));
            in = new DataInputStream(new CipherInputStream(rawIn, dec));
            out = new CipherOutputStream(rawOut, enc);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    static void writeBlob(OutputStream out, byte[] data) throws IOException {
        // The length goes low byte first, two bytes in all, matching readBlob.
        out.write(data.length & 0xff);
        out.write(data.length >> 8);
        out.write(data);
        out.flush();
    }

    static byte[] readBlob(DataInputStream in) throws IOException {
        int length = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    /** A read that fails (the device dropped the link) closes the link. */
    public void readFully(byte[] data, int offset, int length) throws IOException {
        try {
            // Closing here makes isOpen false, which a session checks to tell a dropped link from
            // a normal stop.
            in.readFully(data, offset, length);
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    int readShort() throws IOException {
        // Unsigned and little-endian, so bytes 34 12 give 0x1234.
        return in.readUnsignedByte() | (in.readUnsignedByte() << 8);
    }

    public void close() {
        // Close errors are ignored; calling it again on a closed socket does nothing.
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
        }
    }

    public boolean isOpen() {
        return socket != null && !socket.isClosed();
    }

    /** Writes bytes that already carry their frame header. */
    public synchronized void write(byte[] data, int offset, int length) {
        // Errors are only logged, so callers are never told that a send failed.
        try {
            out.write(data, offset, length);
            out.flush();
        } catch (IOException | RuntimeException e) {
            AppContext.getInstance().getLogger().error("Send failed: " + e);
        }
    }

    /** Sends a frame of the given type: 0, type, 16-bit length, data. */
    public synchronized void sendFrame(int type, byte[] data, int offset, int length) {
        // Byte 0 stays zero; a 5-byte payload gives a 9-byte frame with the length in bytes 2 and
        // 3.
        byte[] frame = new byte[length + 4];
        frame[1] = (byte) type;
        Dialogs.putShort(frame, 2, length);
        System.arraycopy(data, offset, frame, 4, length);
        write(frame, 0, frame.length);
    }

    /** A control frame; the resolution report ('P') goes this way. */
    public void send(byte[] data, int offset, int length) {
        // Control frames are type 1.
        sendFrame(1, data, offset, length);
    }

    /**
     * A command frame: the command id, then its argument (an outlet command, a number, bytes or
     * text).
     */
    public void sendCommand(int command, Object arg) {
        // An Integer becomes 4 bytes via putInt, a byte array goes as-is, other objects go as
        // UTF-8 text, and null sends no argument.
        byte[] data;
        if (arg instanceof OutletCommand)
            data = new byte[] { (byte) ((OutletCommand) arg).operation, (byte) ((OutletCommand) arg).outlet };
        else if (arg instanceof Integer) {
            data = new byte[4];
            Dialogs.putInt(data, 0, (Integer) arg);
        } else if (arg instanceof byte[])
            data = (byte[]) arg;
        else if (arg != null)
            data = arg.toString().getBytes(StandardCharsets.UTF_8);
        else
            data = new byte[0];
        // The command id takes one byte, so sendCommand(3, new byte[] { 1 }) sends a type 2 frame
        // with payload 03 01.
        byte[] payload = new byte[data.length + 1];
        payload[0] = (byte) command;
        System.arraycopy(data, 0, payload, 1, data.length);
        sendFrame(2, payload, 0, payload.length);
    }

    public boolean hasFunction(int id) {
        // Looks in the shared set filled at login; before login nothing is reported as supported.
        return getFunctions().isSupported(id);
    }

    public FunctionSet getFunctions() {
        // Needs AppContext.initialize() to have run, or this throws NullPointerException.
        return AppContext.getInstance().getFunctions();
    }

    public FunctionSet getCapabilities() {
        return getFunctions();
    }

    public void setTargetIndex(int index) {
        targetIndex = index;
    }
}
