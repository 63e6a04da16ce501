/*
 * Tests virtual media from end to end and, separately, the FAT boot sector code. The end-to-end
 * test builds a native library with a script, makes a small FAT image with mkfs.vfat and mcopy,
 * mounts it through ClientSession, and reads the device's log for what it found in the image while
 * polling the toolbar icon on the Swing thread. The other tests build or parse 512-byte boot
 * sectors with FatBootSector and the Dialogs byte helpers: FAT type thresholds, the cluster size
 * table, computed layouts and byte-exact write/read round trips. The last checks that
 * ResourceExtractor creates nothing when its resource is absent.
 */
package com.obterel.javaclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import standin.Device;

/** Virtual media: an image mounted on the stand-in device through the stand-in media library. */
public class VirtualMediaTest {

    static void run(String command) throws Exception {
        // Runs the command under bash with the sbin folders added to PATH, where mkfs.vfat is
        // often installed, sharing the test's console; a non-zero exit fails the test with the
        // command as the message.
        Process p = new ProcessBuilder("bash", "-c", "PATH=$PATH:/sbin:/usr/sbin; " + command).inheritIO().start();
        assertEquals(command, 0, p.waitFor());
    }

    @Test
    public void deviceReadsMountedImages() throws Exception {
        // The library must already be on the class path under /jni; System.mapLibraryName gives
        // the platform's file name, such as libiMediaLib64.so on Linux.
        run("stubs/iMediaLib/build.sh");
        assertNotNull("target/native must exist when the test JVM starts: build the library before mvn",
                VirtualMediaTest.class.getResource("/jni/" + System.mapLibraryName("iMediaLib64")));
        TestSupport.freshContext();
        File dir = Files.createTempDirectory("vm").toFile();
        File image = new File(dir, "disk.img");
        Files.writeString(new File(dir, "HELLO.TXT").toPath(), "Hello from the image");
        // -C creates disk.img with 2048 blocks of 1 KiB (2 MiB, small enough to come out as
        // FAT12), labelled TESTDISK; mcopy then puts HELLO.TXT in its root folder.
        run("cd " + dir + " && mkfs.vfat -C -n TESTDISK disk.img 2048 && mcopy -i disk.img HELLO.TXT ::");
        Device device = TestSupport.startDevice();
        DeviceLink link = new DeviceLink();
        assertEquals(0, link.open("127.0.0.1", device.getPort(), false, "admin", "secret"));
        ClientSession session = new ClientSession(link, "vm", false);
        session.open();
        try {
            ControlToolbar toolbar = session.getToolbar();
            ToolButtonSpec vmItem = null;
            for (ToolButtonSpec item : toolbar.toolbarItems)
                if ("VMEDIA".equals(item.actionCommand))
                    vmItem = item;
            // Copied into an effectively final variable so the lambdas below can use it.
            ToolButtonSpec vm = vmItem;
            // Size 0 mounts the existing file; the second mount below passes a size for a file
            // that does not exist yet, and the device then finds a fresh FAT16 volume on it.
            assertTrue(session.mountImage(image, 0));
            assertNotNull(device.waitFor("vm boot sector FAT12 label TESTDISK", 10000));
            assertEquals("vm file HELLO.TXT: Hello from the image", device.waitFor("vm file", 10000));
            // While mounted, bit 0 of byte 37 of the image file itself is set, the byte after the
            // drive number in a FAT12 boot sector.
            assertEquals(1, Files.readAllBytes(image.toPath())[37] & 1);
            // The icon is read on the Swing thread each time and compared by identity with the
            // toolbar's own icon objects.
            assertTrue(TestSupport.waitUntil(() -> TestSupport.onEdt(() -> vm.button.getIcon() == toolbar.vmActiveIcon), 10000));
            session.unmountImage();
            assertTrue(TestSupport.waitUntil(() -> TestSupport.onEdt(() -> vm.button.getIcon() == toolbar.vmIcon), 10000));

            // 16 << 20 is 16 MiB, 32768 sectors of 512 bytes, expected to come out as FAT16
            // labelled NEW with no files.
            assertTrue(session.mountImage(new File(dir, "new.img"), 16 << 20));
            assertNotNull(device.waitFor("vm boot sector FAT16 label NEW", 10000));
            assertNotNull(device.waitFor("vm no file", 10000));
        } finally {
            session.close();
            link.close();
            device.stop();
            TestSupport.closeWindows();
        }
    }

    /** The FAT type that readBootSector finds for a boot sector with these sizes. */
    static int detect(int sectorsPerCluster, int totalSectors, int rootEntries, int fatSize16, int fatSize32) {
        // Only the fields the type decision uses are set: 512 bytes per sector, one reserved
        // sector, one FAT, the root entry count and both FAT sizes; the 16-bit total at 19 stays 0
        // and the total goes in the 32-bit field at 32.
        byte[] s = new byte[512];
        Dialogs.putShort(s, 11, 512);
        s[13] = (byte) sectorsPerCluster;
        Dialogs.putShort(s, 14, 1);
        s[16] = 1;
        Dialogs.putShort(s, 17, rootEntries);
        Dialogs.putShort(s, 22, fatSize16);
        Dialogs.putInt(s, 32, totalSectors);
        Dialogs.putInt(s, 36, fatSize32);
        FatBootSector boot = new FatBootSector();
        boot.readBootSector(s, 0);
        return boot.getFatType();
    }

    @Test
    public void fatTypeChangesAtClusterThresholds() {
        // Data sectors are the total less 1 reserved, 12 FAT and 32 root folder sectors (512
        // entries of 32 bytes), giving 4084 clusters, still FAT12, then 4085, the first FAT16
        // count. With no root entries and a 512-sector FAT, 65524 clusters is FAT16 and 65525
        // FAT32. The last case shows the threshold is counted in clusters: 4085 clusters of 128
        // sectors is FAT16.
        assertEquals(1, detect(1, 1 + 12 + 32 + 4084, 512, 12, 0));
        assertEquals(2, detect(1, 1 + 12 + 32 + 4085, 512, 12, 0));
        assertEquals(2, detect(1, 1 + 512 + 65524, 0, 0, 512));
        assertEquals(3, detect(1, 1 + 512 + 65525, 0, 0, 512));
        assertEquals(2, detect(128, 1 + 12 + 32 + 4085 * 128, 512, 12, 0));
    }

    @Test
    public void clusterSizeFollowsPartitionSize() {
        FatBootSector boot = new FatBootSector();
        // Each pair is a size in sectors and the expected sectors per cluster. Bounds are
        // inclusive: 8400 sectors gives 0 and 8401 gives 2, and above 4194304 sectors (2 GiB) the
        // answer is 0 again.
        int[][] cases = { { 8400, 0 }, { 8401, 2 }, { 32680, 2 }, { 32681, 4 }, { 262145, 8 }, { 4194304, 64 },
                { 4194305, 0 } };
        for (int[] c : cases)
            assertEquals("sectors " + c[0], c[1], boot.sectorsPerClusterFor(c[0] * 512L, 512));
    }

    /** A layout whose FAT holds an entry for every cluster, of the FAT type it was made for. */
    static FatBootSector layout(int fatType, int sectorsPerCluster, long size) {
        FatBootSector boot = new FatBootSector();
        // The type is set before setDefaults and computeLayout, and the caller's sectors per
        // cluster replaces any default before the layout is computed.
        boot.setFatType(fatType);
        boot.setDefaults();
        boot.sectorsPerCluster = (byte) sectorsPerCluster;
        boot.computeLayout(size);
        // Clusters over the data area: total sectors less reserved sectors, one FAT and, except
        // for FAT32, 32 root folder sectors.
        int clusters = (boot.totalSectors - boot.reservedSectors - boot.sectorsPerFat - 32 * (fatType == 3 ? 0 : 1))
                / sectorsPerCluster;
        // The FAT needs an entry for each cluster plus two for the entries before cluster 2; its
        // entry count is its byte size over the entry size.
        assertTrue(boot.sectorsPerFat * 512 / boot.getFatEntrySize() >= clusters + 2);
        assertEquals(fatType, boot.detectFatType());
        return boot;
    }

    @Test
    public void layoutAndRoundTrip() {
        FatBootSector fat16 = layout(2, 4, 16 << 20);
        // 16 MiB is 32768 sectors, which fits the 16-bit total field; 1 GiB is 2097152 sectors,
        // which only the 32-bit field holds.
        assertEquals(32768, fat16.totalSectors16);
        FatBootSector fat32 = layout(3, 8, 1L << 30);
        assertEquals(2097152, fat32.totalSectors32);
        assertEquals(fat32.sectorsPerFat, fat32.sectorsPerFat32);

        fat16.setVolumeLabel("ROUNDTRIP");
        byte[] written = new byte[512], again = new byte[512];
        // Reading the written sector and writing it again must give the same 512 bytes, so every
        // field that is read is also written back.
        assertEquals(512, fat16.writeBootSector(written, 0));
        FatBootSector read = new FatBootSector();
        read.readBootSector(written, 0);
        read.writeBootSector(again, 0);
        assertArrayEquals(written, again);
        assertEquals(2, read.getFatType());
        // The label is padded with spaces to 11 bytes, and 0xAA55 sits in the sector's last two
        // bytes.
        assertEquals("ROUNDTRIP  ", new String(read.volumeLabel));
        assertEquals(0xAA55, Dialogs.getShort(written, 510));

        // FAT32, written after another sector: its own fields, then label and type
        fat32.setVolumeLabel("BIG");
        byte[] two = new byte[1024], ones = new byte[512];
        Arrays.fill(two, (byte) 1);
        Arrays.fill(ones, (byte) 1);
        assertEquals(512, fat32.writeBootSector(two, 512));
        // The first sector of 1s is untouched. The FAT32 fields follow: sectors per FAT at 36,
        // root cluster 2 at 44, backup boot sector 6 at 50, and from 71 the 11-byte label then the
        // 8-byte type text.
        assertArrayEquals(ones, Arrays.copyOf(two, 512));
        assertEquals(fat32.sectorsPerFat32, Dialogs.getInt(two, 512 + 36));
        assertEquals(2, Dialogs.getInt(two, 512 + 44));
        assertEquals(6, Dialogs.getShort(two, 512 + 50));
        assertEquals("BIG        FAT32   ", new String(two, 512 + 71, 19));
        assertEquals(0xAA55, Dialogs.getShort(two, 1022));
        read = new FatBootSector();
        read.readBootSector(two, 512);
        assertEquals(3, read.getFatType());
        byte[] twoAgain = new byte[512];
        read.writeBootSector(twoAgain, 0);
        // Read at offset 512 and written at offset 0, the sector comes out the same, so field
        // offsets are relative to the start argument.
        assertArrayEquals(Arrays.copyOfRange(two, 512, 1024), twoAgain);
    }

    @Test
    public void missingResourceLeavesNoFile() throws Exception {
        File target = new File(Files.createTempDirectory("res").toFile(), "lib");
        // /jni/none names no resource, so run must not create the target.
        new ResourceExtractor(target.getPath(), "/jni/none").run();
        assertFalse(target.exists());
    }
}
