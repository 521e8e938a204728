// Stand-in for JDA/Discord: JDA, one bot session. With no network here, it "connects" to the stand-in Discord
// (dev.sentinel.libs.jda.standin.Discord) on its own event thread, runs every queued request on its own request
// thread (in order), and hands slash-command interactions to its listeners on the event thread.
package dev.sentinel.libs.jda.api;

import dev.sentinel.libs.jda.api.entities.Activity;
import dev.sentinel.libs.jda.api.entities.User;
import dev.sentinel.libs.jda.api.entities.channel.concrete.TextChannel;
import dev.sentinel.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import dev.sentinel.libs.jda.api.hooks.ListenerAdapter;
import dev.sentinel.libs.jda.api.interactions.commands.build.SlashCommandData;
import dev.sentinel.libs.jda.api.managers.Presence;
import dev.sentinel.libs.jda.api.requests.restaction.CommandListUpdateAction;
import dev.sentinel.libs.jda.standin.Discord;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class JDA {

    /** Session states; the code compares with CONNECTED. */
    public enum Status { INITIALIZING, CONNECTED, SHUTTING_DOWN, SHUTDOWN }

    private final User selfUser;
    private final Presence presence;
    private final List<Object> listeners;
    private final Map<Long, TextChannel> channels = new ConcurrentHashMap<>();
    private volatile List<SlashCommandData> commands = List.of();
    private volatile Status status = Status.INITIALIZING;
    private final CountDownLatch ready = new CountDownLatch(1);
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final ExecutorService events;
    private final ExecutorService requester;
    private final Object lock = new Object();
    private boolean requestsStopped;

    JDA(String token, OnlineStatus onlineStatus, Activity activity, List<Object> listeners) {
        this.selfUser = Discord.botUser(token);
        this.presence = new Presence(this, onlineStatus, activity);
        this.listeners = List.copyOf(listeners);
        this.events = Executors.newSingleThreadExecutor(r -> daemon(r, "JDA event thread (" + selfUser.getAsTag() + ")"));
        this.requester = Executors.newSingleThreadExecutor(r -> daemon(r, "JDA request thread (" + selfUser.getAsTag() + ")"));
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** The gateway handshake: done on the event thread, as the real login is, then the session is CONNECTED. */
    void login() {
        events.execute(() -> {
            synchronized (lock) {
                if (status != Status.INITIALIZING) return;
                status = Status.CONNECTED;
            }
            Discord.connected(this);
            ready.countDown();
        });
    }

    public JDA awaitReady() throws InterruptedException {
        ready.await();
        if (status != Status.CONNECTED) throw new IllegalStateException("The session was shut down before it was ready");
        return this;
    }

    public User getSelfUser() { return selfUser; }

    public Presence getPresence() { return presence; }

    public Status getStatus() { return status; }

    /** A text channel of the bot's guild; the id must be a snowflake (digits), as Discord's ids are. */
    public TextChannel getTextChannelById(String id) {
        long snowflake = Long.parseUnsignedLong(id);
        return channels.computeIfAbsent(snowflake, k -> new TextChannel(this, id));
    }

    public CommandListUpdateAction updateCommands() {
        return new CommandListUpdateAction(this);
    }

    /** Stops taking requests; those already queued still run, then the session is SHUTDOWN. */
    public void shutdown() {
        synchronized (lock) {
            if (requestsStopped) return;
            requestsStopped = true;
            status = Status.SHUTTING_DOWN;
        }
        Discord.disconnected(this);
        ready.countDown();
        requester.execute(this::finishShutdown);
        requester.shutdown();
        events.shutdown();
    }

    public boolean awaitShutdown(Duration timeout) throws InterruptedException {
        return stopped.await(timeout.toMillis(), TimeUnit.MILLISECONDS);
    }

    /** Drops the requests still queued (their callbacks never run) and ends the session at once. */
    public void shutdownNow() {
        synchronized (lock) {
            requestsStopped = true;
            if (status != Status.SHUTTING_DOWN && status != Status.SHUTDOWN) Discord.disconnected(this);
        }
        ready.countDown();
        requester.shutdownNow();
        events.shutdownNow();
        finishShutdown();
    }

    private void finishShutdown() {
        synchronized (lock) {
            if (status == Status.SHUTDOWN) return;
            status = Status.SHUTDOWN;
        }
        Discord.println("[discord] " + selfUser.getAsTag() + " disconnected");
        stopped.countDown();
    }

    // ── stand-in side: requests, commands and interactions ──────────────────────

    /**
     * Runs one request on the request thread, in queue order. Once shutdown has begun, new requests are refused
     * with a RejectedExecutionException handed to the failure callback, as Discord's client does.
     */
    public <T> void request(Callable<T> work, Consumer<? super T> success, Consumer<? super Throwable> failure) {
        Consumer<? super Throwable> fail = failure != null ? failure
                : e -> Discord.println("[discord] request failed: " + e);
        synchronized (lock) {
            if (!requestsStopped) {
                requester.execute(() -> {
                    T result;
                    try {
                        result = work.call();
                    } catch (Throwable e) {
                        fail.accept(e);
                        return;
                    }
                    if (success != null) success.accept(result);
                });
                return;
            }
        }
        fail.accept(new RejectedExecutionException("The session is shut down; no new requests can be made"));
    }

    /** The global slash commands Discord holds for this bot (replaced as a whole by updateCommands). */
    public List<SlashCommandData> commands() { return commands; }

    public void setCommands(List<SlashCommandData> list) { commands = List.copyOf(list); }

    /** Hands an interaction to the listeners on the event thread, the way the gateway delivers it. */
    public void deliver(SlashCommandInteractionEvent event) {
        events.execute(() -> {
            for (Object listener : listeners) {
                if (!(listener instanceof ListenerAdapter adapter)) continue;
                try {
                    adapter.onSlashCommandInteraction(event);
                } catch (Throwable e) {
                    Discord.println("[discord] a listener threw on /" + event.getName() + ": " + e);
                }
            }
        });
    }
}
