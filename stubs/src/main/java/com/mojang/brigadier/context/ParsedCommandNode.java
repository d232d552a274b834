// Stand-in for the host class com.mojang.brigadier.context.ParsedCommandNode.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** A node the parser matched, and where in the input it stood. */
public record ParsedCommandNode<S>(CommandNode<S> node, int start, int end) {
    public CommandNode<S> getNode() {
        return node;
    }
}
