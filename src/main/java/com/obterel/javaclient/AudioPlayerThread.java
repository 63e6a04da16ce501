/*
 * Plays 16-bit stereo PCM through a SourceDataLine. queueAudio copies each packet whose first two
 * bytes are zero into a pooled AudioChunk, moving it from freeBuffers to filledBuffers; run, on
 * its own thread, writes chunks to the line and returns them to the pool. Output waits until
 * thresholdBytes are queued, and the queue is dropped if that takes over a second. Call open, then
 * startPlayback; drainAndStop ends the loop.
 */
package com.obterel.javaclient;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

public class AudioPlayerThread extends Thread {
   private final boolean active = true;
   float sampleRate;
   int sampleSizeInBits;
   int channelCount;
   boolean signed;
   boolean bigEndian;
   int bufferSize;
   SourceDataLine line;
   boolean opened;
   /**
    * Written by startPlayback and drainAndStop on the caller's thread and read by the loop on
    * another, so volatile makes the change visible.
    */
   volatile boolean playing;
   BufferQueue filledBuffers;
   BufferQueue freeBuffers;
   int bufferCount;
   /**
    * Sum of the lengths of the chunks in filledBuffers; compared with thresholdBytes before
    * playback starts.
    */
   int queuedBytes;
   int thresholdBytes;
   /**
    * When true, an empty queue sends the loop back to pre-buffering, so it waits for the threshold
    * again.
    */
   boolean resetOnUnderrun;
   // The thread running the loop: this one, or a new one after drainAndStop.
   Thread runner = this;

   public AudioPlayerThread() {
      this.sampleRate = 22050.0F;
      this.sampleSizeInBits = 16;
      this.channelCount = 2;
      this.signed = true;
      this.bigEndian = true;
      this.bufferSize = 1048576;
      this.opened = false;
      this.bufferCount = 100;
      this.queuedBytes = 0;
      // Bytes to buffer before playback starts: 22050 * 4 bytes per frame * 0.25 = 22050, a
      // quarter second.
      this.thresholdBytes = (int)(this.sampleRate * 4.0F * 0.25D);
      this.resetOnUnderrun = true;
   }

   /**
    * Returns false on any exception, such as no line matching the format, leaving opened
    * unchanged.
    */
   public boolean open(float rate) {
      try {
         this.sampleRate = rate;
         // Recomputed here because the threshold depends on the rate passed in, e.g. 44100 gives
         // 44100 bytes.
         this.thresholdBytes = (int)(this.sampleRate * 4.0F * 0.25D);
         AudioFormat format = createFormat(this.sampleRate, this.sampleSizeInBits, this.channelCount, this.signed, this.bigEndian);
         DataLine.Info info = new DataLine.Info(SourceDataLine.class, format, this.bufferSize);
         this.line = (SourceDataLine)AudioSystem.getLine(info);
         this.line.open(format);
         this.opened = true;
         this.playing = false;
         // Each open makes new queues and a fresh pool of bufferCount chunks; earlier chunks are
         // dropped.
         this.filledBuffers = new BufferQueue();
         this.freeBuffers = new BufferQueue();

         for(int index = 0; index < this.bufferCount; ++index) {
            this.freeBuffers.add(new AudioChunk(this));
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public void run() {
      boolean started = false;
      long waitStart = 0L;

      while(this.playing) {
         if (this.filledBuffers.count() <= 0) {
            Dialogs.sleep(20L);
            if (this.resetOnUnderrun) {
               started = false;
               waitStart = 0L;
            }
         } else if (started || this.queuedBytes >= this.thresholdBytes) {
            started = true;
            waitStart = 0L;
            synchronized(this.filledBuffers) {
               AudioChunk chunk = (AudioChunk)this.filledBuffers.removeFirst();
               // The write stays under the monitor, so queueAudio waits while writeToLine is
               // blocked on a full line buffer.
               this.writeToLine(chunk.data, 0, chunk.length);
               this.freeBuffers.add(chunk);
               this.queuedBytes -= chunk.length;
            }
         } else {
            // still pre-buffering; drop everything if the threshold isn't reached within a second
            Dialogs.sleep(1L);
            this.filledBuffers.count();
            if (waitStart == 0L) {
               waitStart = System.currentTimeMillis();
            }

            // Example at 22050 Hz: if only 10000 of the 22050 threshold bytes arrive within 1000
            // ms, all queued chunks return to the pool and the line is flushed.
            if (System.currentTimeMillis() - waitStart > 1000L) {
               synchronized(this.filledBuffers) {
                  while(this.filledBuffers.count() > 0) {
                     AudioChunk chunk = (AudioChunk)this.filledBuffers.removeFirst();
                     this.freeBuffers.add(chunk);
                  }

                  this.line.flush();
                  this.queuedBytes = 0;
               }
               waitStart = 0L;
            }
         }
      }

   }

   public void startPlayback() {
      if (this.opened) {
         this.line.start();
         this.playing = true;
         // A Thread can be started only once, so a restart after drainAndStop runs the loop on a
         // new thread.
         if (!this.runner.isAlive()) {
            if (this.runner.getState() != State.NEW) {
               this.runner = new Thread(this);
            }
            this.runner.start();
         }

      }
   }

   public void setResetOnUnderrun(boolean reset) {
      this.resetOnUnderrun = reset;
   }

   /**
    * drain blocks until bytes already written to the line have played; then stop halts output and
    * the loop is told to end.
    */
   public void drainAndStop() {
      if (this.opened) {
         this.line.drain();
         this.line.stop();
         this.playing = false;
         // Waits for the loop to see playing cleared and end, so startPlayback can run it again.
         try {
            this.runner.join();
         } catch (InterruptedException e) {
         }
      }
   }

   public void queueAudio(byte[] packet, int offset, int length) {
      if (this.opened) {
         // The two header bytes are skipped, so a 1202-byte packet queues 1200 bytes and a
         // 1500-byte one is cut to 1200.
         if (packet[offset] == 0 && packet[offset + 1] == 0) {
            synchronized(this.filledBuffers) {
               AudioChunk chunk;
               if (this.freeBuffers.isEmpty()) {
                  chunk = new AudioChunk(this);
               } else {
                  chunk = (AudioChunk)this.freeBuffers.removeFirst();
               }

               chunk.copyFrom(packet, offset + 2, length - 2);
               this.filledBuffers.add(chunk);
               // Counts the bytes copyFrom kept, at most 1200, as run subtracts them.
               this.queuedBytes += chunk.length;
            }
         }
      }
   }

   void writeToLine(byte[] buffer, int offset, int length) {
      // write returns how many bytes it took; the loop advances by that count until the chunk is
      // consumed.
      for (int position = offset; position < length; position += this.line.write(buffer, position, length - position)) {
      }
   }

   static AudioFormat createFormat(float rate, int sampleSize, int channels, boolean isSigned, boolean isBigEndian) {
      return new AudioFormat(rate, sampleSize, channels, isSigned, isBigEndian);
   }
}
