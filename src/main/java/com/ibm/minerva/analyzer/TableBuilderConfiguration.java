package com.ibm.minerva.analyzer;

/**
 * Which tables the analyzer writes: NONE writes no table, so that only a call graph is built.
 */
public enum TableBuilderConfiguration {
    NONE,
    DEFAULT
}
