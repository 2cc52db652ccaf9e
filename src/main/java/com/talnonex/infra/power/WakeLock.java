package com.talnonex.infra.power;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Impide que la maquina se suspenda mientras corre trabajo del servidor, y la deja volver a suspenderse cuando no queda
 * ninguno.
 *
 * <p>El estado se fija sobre el hilo que lo lleva, asi que se mantiene desde un hilo propio que no se apaga. Ese hilo
 * tambien lo libera antes de cerrarse.</p>
 *
 * <p>Si SetThreadExecutionState no esta disponible, solo se avisa en el log y el servidor sigue su curso.</p>
 */
public final class WakeLock implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(WakeLock.class);

    /**
     * ES_CONTINUOUS alone clears the requirement. Combined with ES_SYSTEM_REQUIRED, it keeps the
     * system awake until the state is changed again.
     */
    private static final int ES_CONTINUOUS = 0x80000000;
    private static final int ES_SYSTEM_REQUIRED = 0x00000001;

    private final Object monitor = new Object();
    private final MethodHandle setThreadExecutionState = lookup();
    /**
     * Field initializers run in order, so the native handle and the monitor already exist when
     * follow starts.
     */
    private final Thread thread = Thread.ofPlatform().daemon().name("wake-lock").start(this::follow);

    private int holders;
    private boolean closed;

    /** Suma un portador, el candado se mantiene mientras haya al menos uno. */
    public void acquire() {
        synchronized (monitor) {
            holders++;
            monitor.notifyAll();
        }
    }

    /** Quita un portador, sin bajar de cero. */
    public void release() {
        synchronized (monitor) {
            // Extra releases stop at zero, so a later acquire still takes the count back to one.
            holders = Math.max(0, holders - 1);
            monitor.notifyAll();
        }
    }

    /** Libera el candado y espera hasta un segundo a que el hilo que lo fijo lo haya soltado. */
    @Override
    public void close() {
        synchronized (monitor) {
            closed = true;
            monitor.notifyAll();
        }
        try {
            // After one second, close returns even if the thread has not yet cleared the state.
            thread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void follow() {
        boolean awake = false;

        try {
            while (true) {
                boolean wanted;
                int flags;

                synchronized (monitor) {
                    // Waits until the wanted state differs from the applied one. Going from two
                    // holders to one makes no native call.
                    while (!closed && ((holders > 0) == awake)) {
                        monitor.wait();
                    }
                    if (closed) {
                        return;
                    }
                    wanted = holders > 0;
                    flags = wanted ? ES_CONTINUOUS | ES_SYSTEM_REQUIRED : ES_CONTINUOUS;
                }

                // The native call runs outside the lock, so acquire and release never wait on it.
                if (set(flags)) {
                    LOGGER.info(
                            wanted
                                    ? "La máquina se mantiene despierta mientras corre trabajo"
                                    : "La máquina puede volver a suspenderse, no corre ningún trabajo");
                }
                // awake follows the wanted state even when the call fails, so it is not retried
                // until the holder count crosses zero again.
                awake = wanted;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // This runs on the same thread because the execution state belongs to the thread that
            // set it.
            if (awake) {
                set(ES_CONTINUOUS);
            }
        }
    }

    /** Fija el estado de ejecucion del hilo actual, devuelve si Windows lo acepto. */
    private boolean set(int flags) {
        if (setThreadExecutionState == null) return false;

        try {
            int previous = (int) setThreadExecutionState.invokeExact(flags);
            // A zero return means the call failed. Any other value is the previous state.
            if (previous != 0) return true;

            LOGGER.warn("Windows rechazó el estado de ejecución <{}>", Integer.toHexString(flags));
            return false;

        } catch (Throwable e) {
            LOGGER.warn("El estado de ejecución <{}> no se pudo fijar", Integer.toHexString(flags), e);
            return false;
        }
    }

    private MethodHandle lookup() {
        try {
            return Linker.nativeLinker()
                    .downcallHandle(
                            SymbolLookup.libraryLookup("kernel32", Arena.global())
                                    .findOrThrow("SetThreadExecutionState"),
                            FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT));
        } catch (Exception e) {
            LOGGER.warn(
                    "SetThreadExecutionState no está disponible, la máquina puede suspenderse mientras corre trabajo", e);
            return null;
        }
    }
}
