package com.ibm.minerva.analyzer;

import java.util.Arrays;
import java.util.Optional;

/**
 * The algorithms that a call graph can be built with.
 */
public enum CallGraphBuilderType {
    RTA,
    ZERO_CFA,
    ZERO_ONE_CFA;

    /**
     * The type whose name matches the text, ignoring case; empty for any other text and for null.
     */
    public static Optional<CallGraphBuilderType> find(String name) {
        return Arrays.stream(values()).filter(t -> t.name().equalsIgnoreCase(name)).findFirst();
    }
}
