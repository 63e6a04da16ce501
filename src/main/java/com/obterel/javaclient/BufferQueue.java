/*
 * A FIFO queue whose methods all lock the queue itself, so one thread can add while another
 * removes. removeFirst throws NoSuchElementException when the queue is empty.
 */
package com.obterel.javaclient;

import java.util.LinkedList;

/** A first-in first-out queue shared by the audio player's threads. */
public class BufferQueue {
    private final LinkedList<Object> items = new LinkedList<Object>();

    public synchronized void add(Object item) {
        items.addLast(item);
    }

    public synchronized Object removeFirst() {
        return items.removeFirst();
    }

    public synchronized int count() {
        return items.size();
    }

    public synchronized boolean isEmpty() {
        return items.isEmpty();
    }
}
