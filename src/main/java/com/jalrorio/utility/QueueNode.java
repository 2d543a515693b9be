/*
 * Wraps a value with a due time in epoch milliseconds so it can be held in a delay queue. getDelay
 * reports the time left, and compareTo orders nodes by due time, earliest first.
 */
package com.jalrorio.utility;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public final class QueueNode<T> implements Delayed {

    private T data;
    private Long execTime;
    private int index;

    /**
     * The node is due immediately, so its delay is already zero or negative.
     */
    public QueueNode(T data) {

        this.data = data;
        this.execTime = System.currentTimeMillis();
    }

    public static <T> QueueNode<T> secondAgo(T data, int second) {

        return timeAgo(data, TimeUnit.SECONDS, second);
    }

    /**
     * Adds the offset to the current time, so the node falls due later; timeAgo(d, SECONDS, 5)
     * starts with a delay of about 5000 ms. A negative number makes the node already due.
     */
    public static <T> QueueNode<T> timeAgo(T data, TimeUnit unit, int number) {

        return appointTime(data, System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(number, unit));
    }

    public static <T> QueueNode<T> appointTime(T data, long time) {

        QueueNode<T> node = new QueueNode<T>(data);
        node.execTime = time;
        return node;
    }

    @Override
    public long getDelay(TimeUnit unit) {

        return unit.convert(execTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed o) {

        // The argument must be a QueueNode; any other Delayed throws ClassCastException.
        return execTime.compareTo(((QueueNode<T>) o).execTime);
    }

    int getIndex() {

        return index;
    }

    void setIndex(int index) {

        this.index = index;
    }

    public T getData() {

        return data;
    }

    public void setData(T data) {

        this.data = data;
    }
}
