/*
 * Checks the sound path from the toolbar to the audio line, then the player's own rules. The first
 * test logs in to a Device through a DeviceLink and opens a ClientSession. It clicks the Sound
 * button and compares the bytes the player wrote with the device's tone, then turns sound off and
 * tries again without a sound device. The other two tests drive an AudioPlayerThread directly:
 * first packet framing and chunk size, then the pre-buffer threshold, dropping and restarting.
 * RecordingMixerProvider.noDevice is static and shared by every test, so the first test resets it
 * in finally.
 */
package com.obterel.javaclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JButton;

import org.junit.Test;

import standin.Device;
import standin.RecordingMixerProvider;
import standin.ToneSender;

/** J12: the Speaker button plays the device's tone; the player's packet and buffering rules. */
public class AudioTest {
    /**
     * The player's line is a dynamic proxy whose invocation handler is the Recorder, which keeps
     * the written bytes and the running and open flags the asserts read.
     */
    static RecordingMixerProvider.Recorder line(AudioPlayerThread player) {
        return (RecordingMixerProvider.Recorder) Proxy.getInvocationHandler(player.line);
    }

    /** Queues count packets of 1000 audio bytes after the two zero bytes; returns that audio. */
    static byte[] queue(AudioPlayerThread player, int count) {
        // Each packet keeps its first two bytes zero, as queueAudio requires. The returned bytes
        // are the 1000 audio bytes of each packet in queue order, so 23 packets give 23000 bytes.
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            byte[] packet = new byte[1002];
            // The value depends on both the packet and the position, so a reordered, shifted or
            // repeated write fails the array comparison.
            for (int k = 2; k < packet.length; k++)
                packet[k] = (byte) (i + k * 7);
            player.queueAudio(packet, 0, packet.length);
            sent.write(packet, 2, 1000);
        }
        return sent.toByteArray();
    }

    static void click(JButton button) throws Exception {
        // The click runs on the event thread; null is returned only because onEdt takes a task
        // that yields a value.
        TestSupport.onEdt(() -> {
            button.doClick();
            return null;
        });
    }

    @Test
    public void speakerPlaysTheDevicesToneUntilTurnedOff() throws Exception {
        TestSupport.freshContext();
        Device device = TestSupport.startDevice();
        DeviceLink link = new DeviceLink();
        ClientSession s = new ClientSession(link, "audio", false);
        try {
            assertEquals(0, link.open("127.0.0.1", device.getPort(), false, "admin", "secret"));
            s.open();
            JButton button = Arrays.stream(s.toolbar.toolbarItems).filter(b -> "Sound".equals(b.actionCommand))
                    .findFirst().get().button;
            click(button);
            // More than twice the threshold must be written, which proves playback got past the
            // pre-buffer and kept going.
            assertTrue(TestSupport.waitUntil(() -> s.player != null && line(s.player).written.size() > 2 * s.player.thresholdBytes, 10000));
            AudioPlayerThread player = s.player;
            byte[] played = line(player).written.toByteArray();
            // ToneSender is asked for played.length / 4 samples from the start, one for each four
            // bytes written.
            assertArrayEquals(ToneSender.samples(0, played.length / 4), played);
            assertTrue(TestSupport.waitUntil(() -> button.getIcon() == s.toolbar.speakerOnIcon, 10000));

            // The second click turns sound off: the device must log it, the player thread must end
            // with its line closed, and the session must drop the player.
            click(button);
            assertNotNull(device.waitFor("sound off", 10000));
            assertTrue(TestSupport.waitUntil(() -> !player.isAlive(), 10000));
            assertFalse(line(player).running || line(player).open);
            assertNull(s.player);
            assertTrue(button.getIcon() == s.toolbar.speakerMuteIcon);

            // without a sound device the player does not open and the sound is asked off again
            RecordingMixerProvider.noDevice = true;
            click(button);
            assertTrue(TestSupport.waitUntil(() -> Collections.frequency(device.getLog(), "sound off") == 2, 10000));
            assertFalse(s.soundOn);
            assertNull(s.player);
            assertTrue(button.getIcon() == s.toolbar.speakerMuteIcon);
        } finally {
            RecordingMixerProvider.noDevice = false;
            TestSupport.onEdt(() -> {
                s.close();
                return null;
            });
            link.close();
            device.stop();
            TestSupport.closeWindows();
        }
    }

    @Test
    public void packetsNeedTwoZeroBytesAndChunksHoldAtMost1200() throws Exception {
        AudioPlayerThread player = new AudioPlayerThread();
        assertTrue(player.open(22050));
        byte[] packet = new byte[1500];
        for (int k = 0; k < packet.length; k++)
            packet[k] = (byte) (k == 0 ? 1 : k);
        player.queueAudio(packet, 0, 100);
        packet[0] = 0;
        player.queueAudio(packet, 0, 100);
        // Both earlier packets had a nonzero first or second byte, so neither produced a chunk.
        assertEquals(0, player.filledBuffers.count());
        packet[1] = 0;
        player.queueAudio(packet, 0, packet.length);
        AudioChunk chunk = (AudioChunk) player.filledBuffers.removeFirst();
        // Of the 1498 audio bytes after the two zeros, the first chunk holds only bytes 2 to 1201,
        // that is 1200.
        assertArrayEquals(Arrays.copyOfRange(packet, 2, 1202), Arrays.copyOf(chunk.data, chunk.length));
    }

    @Test
    public void playbackWaitsForThePreBufferAgainAfterAnUnderrun() throws Exception {
        AudioPlayerThread player = new AudioPlayerThread();
        assertTrue(player.open(22050));
        // When opened at 22050 Hz the threshold is 22050 bytes.
        assertEquals(22050, player.thresholdBytes);
        RecordingMixerProvider.Recorder line = line(player);
        player.startPlayback();
        try {
            // under the threshold: held back, dropped after a second
            queue(player, 22);
            assertTrue(TestSupport.waitUntil(() -> player.filledBuffers.isEmpty() && player.queuedBytes == 0, 10000));
            assertEquals(0, line.written.size());
            // at the threshold: played in order
            byte[] sent = queue(player, 23);
            assertTrue(TestSupport.waitUntil(() -> line.written.size() == 23000, 10000));
            assertArrayEquals(sent, line.written.toByteArray());
            // after an underrun (the player idles) a packet waits for the threshold again: dropped
            assertTrue(TestSupport.waitUntil(() -> player.getState() == Thread.State.TIMED_WAITING, 10000));
            // One 1000-byte packet is far under the threshold, so it is dropped and the written
            // count stays 23000.
            queue(player, 1);
            assertTrue(TestSupport.waitUntil(() -> player.filledBuffers.isEmpty() && player.queuedBytes == 0, 10000));
            assertEquals(23000, line.written.size());
            // stopped and started again, it plays on
            player.drainAndStop();
            player.startPlayback();
            byte[] more = queue(player, 23);
            assertTrue(TestSupport.waitUntil(() -> line.written.size() == 46000, 10000));
            assertArrayEquals(more, Arrays.copyOfRange(line.written.toByteArray(), 23000, 46000));
        } finally {
            player.drainAndStop();
        }
    }
}
