package com.talnonex.utils;

import com.talnonex.infra.exceptions.BusinessException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProcessUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessUtils.class);
    private static final String ERROR_PREFIX = "ERROR:";
    private static final int REASON_LINES = 5;

    private ProcessUtils() {
    }

    /**
     * Ejecuta un ejecutable externo y devuelve la salida combinada de ambos flujos.
     * - Lee siempre la salida (evita que se cuelgue por buffer lleno).
     * - Usa timeout en lugar de esperar indefinidamente.
     * - Mata todo el árbol de procesos si se pasa del tiempo.
     */
    public static String run(List<String> command, Path toolsFolder, Duration timeout) {
        // The bare file name is used only in messages. The command must not be empty.
        var name = Path.of(command.getFirst()).getFileName().toString();

        var builder = new ProcessBuilder(escape(command)).redirectErrorStream(true);
        // The tools folder goes first so its executables win over ones with the same name. If PATH
        // is absent, it becomes just the tools folder.
        builder.environment().merge("PATH", toolsFolder.toString(), (current, tools) -> tools + File.pathSeparator + current);
        // Makes Python tools write UTF-8, which matches the decoding of the output below.
        builder.environment().put("PYTHONIOENCODING", "utf-8");

        var process = start(builder, name);

        var output = new ByteArrayOutputStream();
        // Se lee toda la salida mientras corre (si no, se bloquea al llenarse el buffer)
        var reader = Thread.ofVirtual().start(() -> read(process, output, name));

        try {
            // The message reports whole minutes only, so a 90-second timeout reads as 1.
            if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                kill(process);
                throw new BusinessException("<%s> no terminó en %d minutos".formatted(name, timeout.toMinutes()));
            }
            // Espera a que la lectura termine de vaciar el buffer
            reader.join();
        } catch (InterruptedException e) {
            kill(process);
            // Restores the interrupt flag so callers still see the interruption.
            Thread.currentThread().interrupt();
            throw new BusinessException("<%s> se interrumpió".formatted(name), e);
        }

        var text = output.toString(StandardCharsets.UTF_8);
        // exitValue is safe here because waitFor has confirmed the process ended.
        if (process.exitValue() != 0) {
            throw new BusinessException(reason(text, name, process.exitValue()));
        }
        return text;
    }

    /**
     * Escapa los argumentos (todos menos el ejecutable) con las reglas de Windows:
     * - Toda comilla doble se precede de una barra invertida.
     * - Las barras invertidas justo antes de una comilla doble se duplican.
     */
    private static List<String> escape(List<String> command) {
        // The executable itself is left untouched. For example, x\"y becomes x\\\"y, and a
        // trailing backslash stays single because no quote follows it.
        var escaped = new ArrayList<>(List.of(command.getFirst()));
        for (var argument : command.subList(1, command.size())) {
            var builder = new StringBuilder();
            var backslashes = 0;
            for (var character : argument.toCharArray()) {
                if (character == '\\') {
                    backslashes++;
                } else {
                    builder.append("\\".repeat(character == '"' ? backslashes * 2 + 1 : backslashes)).append(character);
                    backslashes = 0;
                }
            }
            escaped.add(builder.append("\\".repeat(backslashes)).toString());
        }
        return escaped;
    }

    private static Process start(ProcessBuilder builder, String name) {
        try {
            return builder.start();
        } catch (IOException e) {
            throw new BusinessException("No se pudo arrancar <%s>".formatted(name), e);
        }
    }

    private static void read(Process process, ByteArrayOutputStream output, String name) {
        try (var input = process.getInputStream()) {
            input.transferTo(output);
        } catch (IOException e) {
            // A read failure is only logged, and the output keeps whatever was read before it.
            LOGGER.warn("No se pudo leer la salida de <{}>", name, e);
        }
    }

    private static void kill(Process process) {
        // Descendants are killed first, while the parent still links them, so they are not left
        // orphaned and out of reach.
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }

    // Las líneas con el prefijo "ERROR:" se usan sin él,
    // y si no aparece ninguna, las últimas líneas de la salida dan el motivo.
    private static String reason(String output, String name, int exitCode) {
        // With "ok" and "ERROR: bad" in the output, exit code 1 gives "<tool> salió con el código
        // 1: bad". Without ERROR lines, the last 5 non-blank lines are joined with " | ".
        var lines = output.lines()
                .map(String::strip)
                .filter(line -> !line.isEmpty())
                .toList();
        var errors = lines.stream()
                .filter(line -> line.startsWith(ERROR_PREFIX))
                .map(line -> line.substring(ERROR_PREFIX.length()).strip())
                .toList();
        var reason = errors.isEmpty() ? lines.subList(Math.max(0, lines.size() - REASON_LINES), lines.size()) : errors;
        return reason.isEmpty()
                ? "<%s> salió con el código %d".formatted(name, exitCode)
                : "<%s> salió con el código %d: %s".formatted(name, exitCode, String.join(" | ", reason));
    }
}
