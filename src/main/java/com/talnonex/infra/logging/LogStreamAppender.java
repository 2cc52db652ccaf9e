package com.talnonex.infra.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.Layout;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Repite cada linea de log a quienes esten escuchando la consola en vivo.
 *
 * <p>Cada cliente del stream es una cola propia, un lento no frena a los demas. El buffer deja que un cliente que entra un
 * instante despues lea lo ocurrido justo antes, en vez de abrir con una consola vacia.</p>
 */
public class LogStreamAppender extends AppenderBase<ILoggingEvent> {

    /** Nombre con el que se declara el appender en el logback.xml. */
    public static final String NAME = "STREAM";

    /** Linea vacia que se empuja para despertar a quienes escuchan. */
    public static final String PING = "";

    /** Prefijo de los avisos empujados a la consola. */
    public static final String NOTIFICATION = "notification:";

    /**
     * Keeps at most capacity lines, oldest first. AppenderBase runs append under this appender's
     * lock, the same lock the synchronized methods use.
     */
    private final Deque<String> buffer = new ArrayDeque<>();
    private final Set<BlockingQueue<String>> subscribers = new HashSet<>();
    private Layout<ILoggingEvent> layout;
    private int capacity = 5000;

    public void setLayout(Layout<ILoggingEvent> layout) {
        this.layout = layout;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    /** Se abre la escucha y se entrega todo lo guardado en el buffer. */
    public synchronized BlockingQueue<String> subscribe() {
        // The buffer is copied under that lock, so a new listener gets every recent line once and
        // then each live line, with no gap or repeat.
        BlockingQueue<String> queue = new LinkedBlockingQueue<>(buffer);
        subscribers.add(queue);
        return queue;
    }

    /** Se cierra la escucha, sin esto la cola seguiria recibiendo lineas que nadie lee. */
    public synchronized void unsubscribe(BlockingQueue<String> queue) {
        subscribers.remove(queue);
    }

    public synchronized int subscribers() {
        return subscribers.size();
    }

    /** Despierta a quienes escuchan con una linea vacia. */
    public synchronized void ping() {
        // These queues are unbounded, so offer never blocks and one slow reader cannot stall
        // logging or other readers.
        subscribers.forEach(q -> q.offer(PING));
    }

    /** Empuja un aviso a la consola. */
    public synchronized void publish(String notification) {
        subscribers.forEach(q -> q.offer(NOTIFICATION + notification));
    }

    @Override
    protected void append(ILoggingEvent event) {
        // The layout's trailing newline is dropped, so each queue entry is one line. setLayout
        // must run before the first event.
        String line = layout.doLayout(event).stripTrailing();
        if (buffer.size() >= this.capacity) {
            buffer.removeFirst();
        }
        buffer.addLast(line);
        subscribers.forEach(q -> q.offer(line));
    }
}
