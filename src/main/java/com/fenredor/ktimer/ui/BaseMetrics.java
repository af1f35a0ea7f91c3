package com.fenredor.ktimer.ui;

/**
 * Parent class for simple two-field metric pairs.
 */
public abstract class BaseMetrics {
    /**
     * Subclasses are expected to store their computed values here, since the getters only return
     * these fields.
     */
    protected int first;
    protected int second;

    /** Computes the first metric for the given input.
     *
     * @param input input controlling the metric
     * @return computed metric */
    abstract int computeFirst(int input);

    /** Computes the second metric for the given input.
     *
     * @param input input controlling the metric
     * @return computed metric */
    abstract int computeSecond(int input);

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }
}
