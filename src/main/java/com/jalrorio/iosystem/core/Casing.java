/*
 * A DelayQueue element named by key that becomes due repeat milliseconds after construction or
 * after the last resetCircle. Ordering uses the due time, while equals and hashCode use only the
 * key, so a queue's remove finds an entry by key whatever its due time.
 */
package com.jalrorio.iosystem.core;

import java.util.Objects;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class Casing implements Delayed {

    private String key;
    private Long execTime;
    private long repeat;
    private boolean routine = false;

    Casing(String key, long repeat) {
        this(key, repeat, false);
    }

    Casing(String key, long repeat, boolean routine) {
        this.key = key;
        this.routine = routine;
        this.repeat = repeat;
        resetCircle();
    }

    @Override
    public long getDelay(TimeUnit unit) {
        // Goes negative once the due time has passed, which is when DelayQueue hands the element
        // out.
        return unit.convert(execTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed other) {
        // Casts the other element, so only Casing instances can share a queue.
        return this.execTime.compareTo(((Casing) other).execTime);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Casing) {
            Casing other = (Casing) obj;
            return this.key.equals(other.getKey());
        } else {
            return false;
        }
    }

    public void resetCircle() {
        // Called at t with repeat 5000, the element becomes due at t + 5000.
        this.execTime = System.currentTimeMillis() + repeat;
    }

    public String getKey() {
        return key;
    }

    public boolean isRoutine() {
        return routine;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Casing{");
        sb.append("key='").append(key).append('\'');
        sb.append(", execTime=").append(execTime);
        sb.append(", repeat=").append(repeat);
        sb.append(", routine=").append(routine);
        sb.append('}');
        return sb.toString();
    }
}
