package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the target computer that sees the image the client mounts as a disk. After a
 * mount it reads the image through sector requests, as the target's system would: the boot
 * sector (it logs the FAT type and volume label), then, as a mounting system does, it marks the
 * volume in use (bit 0 of boot sector byte 37) and writes that sector back, then the FAT12/16
 * root directory and the first cluster of the first file (it logs its name and content).
 */
class VirtualMedia implements Runnable {
    final DeviceConnection connection;
    final int sectorSize;
    final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();

    VirtualMedia(DeviceConnection connection, int sectorSize) {
        this.connection = connection;
        this.sectorSize = sectorSize;
    }

    /** Command 4 (data[0]): 1 mount, 0 unmount, 2 sectors read; returns the connection's media. */
    static VirtualMedia onCommand(DeviceConnection connection, VirtualMedia media, byte[] data) throws IOException {
        if (data[1] == 2 && media != null) {
            media.replies.add(Arrays.copyOfRange(data, 6, data.length));
            return media;
        }
        Device device = connection.device;
        boolean mount = data[1] == 1 && data.length >= 8;
        device.log(mount ? "vm mount " + u16(data, 2) + " bytes x " + u32(data, 4) + " sectors" : "vm unmount");
        device.vmMounted = mount ? 1 : 0;
        connection.video.sendDeviceStatus();
        if (!mount)
            return null;
        media = new VirtualMedia(connection, u16(data, 2));
        Thread t = new Thread(media, "device virtual media");
        t.setDaemon(true);
        t.start();
        return media;
    }

    static int u16(byte[] b, int at) {
        return (b[at] & 0xff) | ((b[at + 1] & 0xff) << 8);
    }

    static long u32(byte[] b, int at) {
        return u16(b, at) | ((long) u16(b, at + 2) << 16);
    }

    /** Kind 5 subtype 7: op (1 read, 2 write), sector (4), count (2), the bytes to write. */
    void request(int op, long sector, int count, byte[] bytes) throws IOException {
        byte[] message = new byte[7 + bytes.length];
        message[0] = (byte) op;
        for (int i = 0; i < 4; i++)
            message[1 + i] = (byte) (sector >> (8 * i));
        message[5] = (byte) count;
        message[6] = (byte) (count >> 8);
        System.arraycopy(bytes, 0, message, 7, bytes.length);
        connection.sendOther(7, message);
    }

    byte[] read(long sector, int count) throws IOException, InterruptedException {
        request(1, sector, count, new byte[0]);
        byte[] reply = replies.poll(10, TimeUnit.SECONDS);
        if (reply == null || reply.length < count * sectorSize)
            throw new IOException("no data for sector " + sector);
        return reply;
    }

    public void run() {
        Device device = connection.device;
        try {
            byte[] boot = read(0, 1);
            int bytes = u16(boot, 11), cluster = boot[13] & 0xff, reserved = u16(boot, 14), fats = boot[16] & 0xff;
            int rootSectors = (u16(boot, 17) * 32 + bytes - 1) / Math.max(bytes, 1), fatSize = u16(boot, 22);
            if (u16(boot, 510) != 0xAA55 || bytes != sectorSize || cluster == 0 || fatSize == 0) {
                device.log("vm no FAT12/16 boot sector");
                return;
            }
            device.log("vm boot sector " + new String(boot, 54, 8, StandardCharsets.US_ASCII).trim() + " label "
                    + new String(boot, 43, 11, StandardCharsets.US_ASCII).trim());
            boot[37] |= 1;
            request(2, 0, 1, Arrays.copyOf(boot, sectorSize));
            long root = reserved + (long) fats * fatSize;
            byte[] entries = read(root, rootSectors);
            for (int at = 0; at + 32 <= entries.length && entries[at] != 0; at += 32) {
                if ((entries[at] & 0xff) == 0xE5 || (entries[at + 11] & 0x18) != 0)
                    continue;   // deleted, volume label, long name part or directory
                String name = new String(entries, at, 8, StandardCharsets.US_ASCII).trim() + "."
                        + new String(entries, at + 8, 3, StandardCharsets.US_ASCII).trim();
                long size = u32(entries, at + 28);
                byte[] content = size == 0 ? new byte[0]
                        : read(root + rootSectors + (long) (u16(entries, at + 26) - 2) * cluster, cluster);
                device.log("vm file " + name + ": "
                        + new String(content, 0, (int) Math.min(size, content.length), StandardCharsets.UTF_8));
                return;
            }
            device.log("vm no file");
        } catch (IOException | InterruptedException e) {
            device.log("vm read failed: " + e.getMessage());
        }
    }
}
