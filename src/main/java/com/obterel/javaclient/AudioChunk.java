/*
 * Holds one audio packet's bytes for the player's queues; copyFrom keeps at most 1200 bytes,
 * truncating longer input.
 */
package com.obterel.javaclient;

class AudioChunk {
   byte[] data;
   int length;
   final AudioPlayerThread player;

   AudioChunk(AudioPlayerThread player) {
      this.player = player;
      this.data = new byte[1200];
   }

   void copyFrom(byte[] source, int offset, int count) {
      int copied = count > 1200 ? 1200 : count;
      System.arraycopy(source, offset, this.data, 0, copied);
      this.length = copied;
   }
}
