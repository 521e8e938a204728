// Stand-in for JDA/Discord: SlashCommandInteractionEvent, one use of a slash command by a guild member, with its
// typed options. As on Discord, it must be answered (reply or deferReply) once and within 3 seconds; the hook's
// edits and follow-ups wait for that answer.
package dev.sentinel.libs.jda.api.events.interaction.command;

import dev.sentinel.libs.jda.api.JDA;
import dev.sentinel.libs.jda.api.entities.Member;
import dev.sentinel.libs.jda.api.entities.MessageEmbed;
import dev.sentinel.libs.jda.api.entities.User;
import dev.sentinel.libs.jda.api.interactions.InteractionHook;
import dev.sentinel.libs.jda.api.interactions.commands.OptionMapping;
import dev.sentinel.libs.jda.api.requests.restaction.interactions.ReplyCallbackAction;
import dev.sentinel.libs.jda.standin.Discord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

public class SlashCommandInteractionEvent {

    private final JDA jda;
    private final String name;
    private final Map<String, OptionMapping> options;
    private final Member member;
    private final InteractionHook hook;
    private final String head;
    private final List<Runnable> held = new ArrayList<>();
    private final List<Consumer<Throwable>> heldFailures = new ArrayList<>();
    private boolean acknowledged;
    private boolean expired;
    private boolean late;
    private String content = "";
    private List<MessageEmbed> embeds = List.of();
    private boolean ephemeral;

    public SlashCommandInteractionEvent(JDA jda, String name, Map<String, OptionMapping> options, Member member) {
        this.jda = jda;
        this.name = name;
        this.options = Map.copyOf(options);
        this.member = member;
        this.hook = new InteractionHook(jda, this);
        this.head = "[discord /" + name + "]";
        Discord.later(3000, this::expire);
    }

    public String getName() { return name; }

    public OptionMapping getOption(String name) { return options.get(name); }

    public Member getMember() { return member; }

    public User getUser() { return member.getUser(); }

    public ReplyCallbackAction reply(String content) {
        return new ReplyCallbackAction(jda, this, content);
    }

    public ReplyCallbackAction deferReply() {
        return new ReplyCallbackAction(jda, this, null);
    }

    public synchronized boolean isAcknowledged() { return acknowledged; }

    public InteractionHook getHook() { return hook; }

    // ── stand-in side ───────────────────────────────────────────────────────

    /** Marks the interaction answered; null when it already was. The result queues the hook requests held so far. */
    public synchronized Runnable acknowledge() {
        if (acknowledged) return null;
        acknowledged = true;
        late = expired;
        List<Runnable> run = new ArrayList<>(held);
        held.clear();
        heldFailures.clear();
        return () -> run.forEach(Runnable::run);
    }

    /** Discord's side of the answer: prints the reply (or "thinking…") and returns the hook. */
    public InteractionHook answer(String reply, boolean ephemeral) throws TimeoutException {
        if (late) throw new TimeoutException("Unknown interaction: /" + name + " was answered after 3 seconds");
        synchronized (this) {
            this.ephemeral = ephemeral;
            this.content = reply != null ? reply : "";
        }
        String who = ephemeral ? " (only you can see this)" : "";
        if (reply == null) Discord.println(head + " " + jda.getSelfUser().getAsTag() + " is thinking…" + who);
        else Discord.print(head + " reply" + who + ":", reply, List.of());
        return hook;
    }

    /** Runs a hook request once the interaction is answered; fails it if the interaction expired unanswered. */
    public void whenAcknowledged(Runnable request, Consumer<Throwable> failure) {
        synchronized (this) {
            if (!acknowledged && !expired) {
                held.add(request);
                heldFailures.add(failure);
                return;
            }
        }
        if (acknowledged) request.run();
        else failure.accept(new TimeoutException("Unknown interaction: /" + name + " was never answered"));
    }

    /** Edits the original reply (content and/or embeds) and prints the message as it now stands. */
    public void editOriginal(String newContent, List<MessageEmbed> newEmbeds) {
        String text;
        List<MessageEmbed> shown;
        boolean only;
        synchronized (this) {
            if (newContent != null) content = newContent;
            if (newEmbeds != null) embeds = List.copyOf(newEmbeds);
            text = content;
            shown = embeds;
            only = ephemeral;
        }
        Discord.print(head + " reply edited" + (only ? " (only you can see this)" : "") + ":", text, shown);
    }

    public void followUp(String text) {
        Discord.print(head + " follow-up:", text, List.of());
    }

    private void expire() {
        List<Consumer<Throwable>> fail;
        synchronized (this) {
            if (acknowledged) return;
            expired = true;
            fail = new ArrayList<>(heldFailures);
            held.clear();
            heldFailures.clear();
        }
        Discord.println(head + " The application did not respond");
        TimeoutException e = new TimeoutException("Unknown interaction: /" + name + " was never answered");
        fail.forEach(f -> f.accept(e));
    }
}
