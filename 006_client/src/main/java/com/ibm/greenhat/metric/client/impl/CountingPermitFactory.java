package com.ibm.greenhat.metric.client.impl;

import com.ibm.greenhat.metric.client.ConfigurationException;
import com.ibm.greenhat.metric.client.Metric;
import com.ibm.greenhat.metric.client.Permit;
import com.ibm.greenhat.metric.client.Tracker;
import com.ibm.greenhat.metric.client.util.Factory;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Controls access to issued and spent counters
 */
/* package */class CountingPermitFactory<T> implements Factory<Permit>, Permit {

    public interface CounterFactory<T> {

        /**
         * Generates a counter for a given metric. This is implemented so that it is easier to provide
         * different counters for different implementations.
         *
         * @param metric The metric to be counted
         * @return A counter to be used across multiple threads
         */
        public Counter<T> create(Metric metric);
    }

    /**
     * Copy-on-write so counters can be iterated while dynamic counters are added; issue and spend
     * are always the first two.
     */
    private final Collection<Counter<T>> counters = new CopyOnWriteArrayList<Counter<T>>();

    private final ConcurrentHashMap<Metric, Counter<T>> dynamicCounters = new ConcurrentHashMap<Metric, Counter<T>>();

    /**
     * Once set, every issue throws a new exception from this factory instead of counting; null
     * lets issue count again.
     */
    private volatile Factory<ConfigurationException> deny;

    private final Counter<T> issue;

    private final Counter<T> spend;

    private final CounterFactory<T> dynamicCounterFactory;

    private final Tracker tracker;

    CountingPermitFactory(Tracker tracker, Counter<T> issue, Counter<T> spend, CounterFactory<T> dynamicCounterFactory) {
        this.tracker = tracker;
        counters.addAll(Arrays.asList(issue, spend));
        this.issue = issue;
        this.spend = spend;
        this.dynamicCounterFactory = dynamicCounterFactory;
    }

    public void deny(Factory<ConfigurationException> deny) {
        this.deny = deny;
    }

    /* package */Iterable<Counter<T>> getCounters() {
        return counters;
    }

    @Override
    public Tracker getTracker() {
        return tracker;
    }

    /**
     * Only the fixed issue and spend counters are checked; dynamic counters are left out.
     */
    public boolean hasData() {
        return !issue.isZero() || !spend.isZero();
    }

    @Override
    public void issue() throws ConfigurationException {
        // Read once so a concurrent deny cannot change the factory between the null check and its
        // use.
        Factory<ConfigurationException> f = deny;
        if (f != null) {
            throw f.newInstance();
        }
        issue.increment();
    }

    @Override
    public Permit newInstance() {
        // The factory is its own permit, so every permit from it shares the same counters.
        return this;
    }

    @Override
    public void repay() {
        // Doesn't need to do anything
    }

    @Override
    public void spend() {
        spend.increment();
    }

    @Override
    public void spend(Metric metric) {
        // Counted under the metric as mapped to the tracker's price model.
        Metric realMetric = metric.forPriceModel(getTracker().getPriceModel());
        getDynamicCounter(realMetric).increment();
    }

    private Counter<T> getDynamicCounter(Metric metric) {
        // A new counter is discarded if another thread registered one for the metric first
        Counter<T> counter = dynamicCounterFactory.create(metric);
        Counter<T> existing = dynamicCounters.putIfAbsent(metric, counter);
        if (existing == null) {
            // Only the counter that won putIfAbsent is added, so each metric appears once in
            // counters.
            counters.add(counter);
            return counter;
        }
        return existing;
    }
}
