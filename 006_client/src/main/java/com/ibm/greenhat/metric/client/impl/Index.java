package com.ibm.greenhat.metric.client.impl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/* package */class Index<T, U> {

    /**
     * forward and reverse hold one pair per value; ids start at 1 because seed starts at 0.
     */
    private final ConcurrentMap<T, Integer> forward;

    private final AtomicInteger seed;

    private final ConcurrentMap<Integer, T> reverse;

    public Index() {
        forward = new ConcurrentHashMap<T, Integer>();
        reverse = new ConcurrentHashMap<Integer, T>();
        seed = new AtomicInteger(0);
    }

    /**
     * Adds an additional index. Subclass can override this to add an index to a message builder if
     * necessary.
     *
     * @param key the key, to be associated with value
     * @param value the value the key is associated with
     * @param addTo optional additional argument, dependent on the implementation
     */
    protected void add(int key, T value, U addTo) {
    }

    public boolean contains(T value) {
        return forward.containsKey(value);
    }

    public void clear() {
        forward.clear();
        reverse.clear();
        seed.set(0);
    }

    /**
     * Only finds ids already assigned; an unknown value throws IllegalStateException rather than
     * getting a new id.
     */
    public int get(T value) {
        Integer exists = forward.get(value);
        if (exists != null) {
            return exists;
        } else {
            throw new IllegalStateException();
        }
    }

    public int get(T value, U addTo) {
        Integer exists = forward.get(value);
        if (exists != null) {
            return exists;
        }
        // The id is taken before the value is published; a thread that loses putIfAbsent gives it
        // back only if no other id was taken since, otherwise a gap is left in the numbering.
        int newId = seed.incrementAndGet();
        exists = forward.putIfAbsent(value, newId);
        if (exists != null) { // Someone beat me to it
            seed.compareAndSet(newId, newId - 1); // Decrement seed only if the value has not changed
            return exists;
        }
        // Until this put, lookup of the new id can still return null.
        reverse.put(newId, value);

        // Called once per new value, only by the thread that assigned its id.
        add(newId, value, addTo);

        return newId;
    }

    public T lookup(int index) {
        return reverse.get(index);
    }

    public Integer remove(T value) {
        Integer remove = forward.remove(value);
        if (remove != null) {
            // Two-argument remove only drops the reverse entry while it still maps to this value.
            reverse.remove(remove, value);
        }
        return remove;
    }

    public boolean isEmpty() {
        return forward.isEmpty();
    }

    public int size() {
        return forward.size();
    }
}
