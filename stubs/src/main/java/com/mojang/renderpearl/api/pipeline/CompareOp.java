// Stand-in for the host class com.mojang.renderpearl.api.pipeline.CompareOp.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
    ALWAYS_PASS, NEVER_PASS, LESS_THAN, LESS_THAN_OR_EQUAL, EQUAL, NOT_EQUAL, GREATER_THAN, GREATER_THAN_OR_EQUAL
}
