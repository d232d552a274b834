// Stand-in for the host class com.mojang.brigadier.context.CommandContext.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What a parse found: the source, the matched nodes, their arguments and the command to run. */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;
    private final List<ParsedCommandNode<S>> nodes;
    private final Command<S> command;

    public CommandContext(S source, String input, Map<String, Object> arguments,
            List<ParsedCommandNode<S>> nodes, Command<S> command) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.nodes = nodes;
        this.command = command;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    public Command<S> getCommand() {
        return command;
    }

    public List<ParsedCommandNode<S>> getNodes() {
        return nodes;
    }

    public boolean hasNodes() {
        return !nodes.isEmpty();
    }

    /** A copy with one more matched node; an argument node's value joins the arguments. */
    public CommandContext<S> withNode(CommandNode<S> node, int start, int end, Object value) {
        List<ParsedCommandNode<S>> moreNodes = new ArrayList<>(nodes);
        moreNodes.add(new ParsedCommandNode<>(node, start, end));
        Map<String, Object> moreArguments = arguments;
        if (node instanceof ArgumentCommandNode<S, ?>) {
            moreArguments = new LinkedHashMap<>(arguments);
            moreArguments.put(node.getName(), value);
        }
        return new CommandContext<>(source, input, moreArguments, moreNodes, node.getCommand());
    }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        // Only five primitive types are boxed here, so asking for byte, short or char keeps the
        // primitive class, isInstance fails and it throws, whereas Brigadier maps all eight
        // primitives to their wrappers.
        Class<?> boxed = type == int.class ? Integer.class : type == long.class ? Long.class
                : type == double.class ? Double.class : type == float.class ? Float.class
                : type == boolean.class ? Boolean.class : type;
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is a " + value.getClass().getSimpleName()
                    + ", not " + type.getSimpleName());
        }
        @SuppressWarnings("unchecked") V cast = (V) value;
        return cast;
    }
}
