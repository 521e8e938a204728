// Stand-in for JDA/Discord: RestAction, a request to Discord. Nothing happens until it is queued; then it runs on
// the session's request thread, in queue order, and its callbacks follow.
package dev.sentinel.libs.jda.api.requests;

import dev.sentinel.libs.jda.api.JDA;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

public class RestAction<T> {

    protected final JDA jda;
    private final Callable<T> request;

    /** request: what Discord does when the request arrives; its result is the response. */
    public RestAction(JDA jda, Callable<T> request) {
        this.jda = jda;
        this.request = request;
    }

    public void queue() { queue(null, null); }

    public void queue(Consumer<? super T> success) { queue(success, null); }

    public void queue(Consumer<? super T> success, Consumer<? super Throwable> failure) {
        jda.request(this::execute, success, failure);
    }

    protected T execute() throws Exception {
        return request.call();
    }
}
