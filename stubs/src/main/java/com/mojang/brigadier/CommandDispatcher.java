// Stand-in for the host class com.mojang.brigadier.CommandDispatcher.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Holds a command tree; parses input against it, runs the matched command and suggests what may follow. */
public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';
    private final RootCommandNode<S> root;

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /** Runs a parsed command; input it could not match is an error. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        CommandContext<S> context = parse.getContext();
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw CommandSyntaxException.create(context.hasNodes()
                    ? "Incorrect argument for command" : "Unknown or incomplete command", reader);
        }
        if (context.getCommand() == null) {
            throw CommandSyntaxException.create("Unknown or incomplete command", reader);
        }
        // Unlike Brigadier, redirects, forks and a result consumer are not handled: the matched
        // command runs once and its return value is the result.
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        CommandContext<S> context = new CommandContext<>(source, command.getString(), Map.of(), List.of(), null);
        return parseNodes(root, command, context);
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContext<S> context) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int start = original.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(context.getSource())) continue;
            StringReader reader = new StringReader(original);
            CommandContext<S> matched;
            try {
                // Brigadier turns a RuntimeException thrown while parsing into a
                // CommandSyntaxException recorded for that node; here it escapes parse.
                Object value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw CommandSyntaxException.create(
                            "Expected whitespace to end one argument, but found trailing data", reader);
                }
                matched = context.withNode(child, start, reader.getCursor(), value);
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            // A separator with more after it leads on to the children.
            if (reader.canRead(2) && !child.getChildren().isEmpty()) {
                reader.skip();
                potentials.add(parseNodes(child, reader, matched));
            } else {
                potentials.add(new ParseResults<>(matched, reader, Map.of()));
            }
        }
        if (potentials.isEmpty()) return new ParseResults<>(context, original, errors);
        // The best reading consumed the whole input, then failed nowhere.
        potentials.sort(Comparator.<ParseResults<S>>comparingInt(p -> p.getReader().canRead() ? 1 : 0)
                .thenComparingInt(p -> p.getExceptions().isEmpty() ? 0 : 1));
        return potentials.getFirst();
    }

    /**
     * What may stand at the end of the parsed input: when the input ends in the last matched node,
     * the other ways to write that node; otherwise what may follow it.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        CommandContext<S> context = parse.getContext();
        List<ParsedCommandNode<S>> nodes = context.getNodes();
        String input = parse.getReader().getString();
        int cursor = input.length();
        int last = nodes.size() - 1;
        CommandNode<S> parent;
        int start;
        if (last >= 0 && nodes.get(last).end() >= cursor) {
            parent = last > 0 ? nodes.get(last - 1).node() : root;
            start = nodes.get(last).start();
        } else {
            parent = last >= 0 ? nodes.get(last).node() : root;
            start = last >= 0 ? Math.min(cursor, nodes.get(last).end() + 1) : 0;
        }
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(context.getSource())) continue;
            try {
                futures.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)));
            } catch (CommandSyntaxException e) {
                // A node that cannot suggest here offers nothing.
            }
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(done -> Suggestions.merge(futures.stream().map(CompletableFuture::join).toList()));
    }
}
