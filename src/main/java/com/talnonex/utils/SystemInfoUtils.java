/*
 * Gathers a report on the host machine in four sections: hardware, video, software and Java. Each
 * section is an insertion-ordered map from label to text. read builds the sections in that order,
 * and text renders the sections and their entries in the same order. A missing environment
 * variable or a failed lookup becomes placeholder text instead of an error. The Windows version
 * comes from an external command and is cached in a shared volatile field after the first
 * successful read.
 */
package com.talnonex.utils;

import com.talnonex.domain.constants.AppConstants;
import com.talnonex.domain.models.SystemInfoModel;
import com.talnonex.domain.models.SystemInfoSectionModel;
import com.talnonex.infra.build.BuildData;
import com.sun.management.OperatingSystemMXBean;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lee hardware, software y entorno Java.
 *
 */
@UtilityClass
public class SystemInfoUtils
{

	private static final Logger LOGGER = LoggerFactory.getLogger(SystemInfoUtils.class);

	/**
	 * Placeholder for any value the environment or system properties do not provide.
	 */
	private static final String UNKNOWN = "desconocido";

	/**
	 * Cached result of windowsVersion. It stays null until the command succeeds, so failed
	 * attempts are retried on later calls. Two threads may both run the command before one stores
	 * the value.
	 */
	private static volatile String windowsVersion;

	/**
	 * Lee todas las secciones.
	 *
	 * @return Información del sistema
	 */
	public static SystemInfoModel read(){

		return new SystemInfoModel(List.of(hardware(), video(), software(), java()));

	}

	/**
	 * Convierte la información del sistema a un reporte en texto plano.
	 *
	 * @param systemInfo Información del sistema
	 * @return Reporte listo para copiar
	 */
	public static String text(final SystemInfoModel systemInfo){

		// Each section becomes a header such as "  [HARDWARE]" followed by one "    key: value"
		// line per entry. Sections are joined by the platform line separator, with no blank line
		// between them.
		return systemInfo.sections().stream()
				.map(section -> "  [%s]%n%s".formatted(section.name()
								.toUpperCase(), section.values().entrySet().stream()
								.map(entry -> "    %s: %s".formatted(entry.getKey(), entry.getValue()))
								.collect(Collectors.joining(System.lineSeparator()))))
				.collect(Collectors.joining(System.lineSeparator()));

	}

	private static SystemInfoSectionModel hardware(){

		Map<String, String> values = new LinkedHashMap<>();
		// These processor variables come from the environment, and any that is not set shows
		// UNKNOWN instead of failing.
		values.put("Procesador", env("PROCESSOR_IDENTIFIER"));
		values.put("Nivel del procesador", env("PROCESSOR_LEVEL"));
		values.put("Revisión del procesador", env("PROCESSOR_REVISION"));
		values.put("Procesadores", String.valueOf(Runtime.getRuntime().availableProcessors()));
		values.put("Arquitectura", env("PROCESSOR_ARCHITECTURE"));
		// The cast exposes the JDK extension that reports total physical memory, not the heap size
		// shown in the Java section.
		values.put("Memoria", AppUtils.formatBytes(((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
				.getTotalMemorySize()));

		// One entry per file system root, keyed by its path, so a machine with two roots yields
		// two disk lines.
		for(File root : File.listRoots()){

			values.put("Disco " + root.getAbsolutePath(), """
					%s en total, %s libres, %s utilizables""".formatted(AppUtils.formatBytes(root.getTotalSpace()),
					AppUtils.formatBytes(root.getFreeSpace()),
					AppUtils.formatBytes(root.getUsableSpace())));

		}

		return new SystemInfoSectionModel("Hardware", values);

	}

	private static SystemInfoSectionModel video(){

		Map<String, String> values = new LinkedHashMap<>();

		try{
			// In a headless process the graphics calls below are skipped, and the section holds
			// only this entry.
			if(GraphicsEnvironment.isHeadless()){

				values.put("Pantallas", "ninguna, el proceso corre sin pantalla");
				return new SystemInfoSectionModel("Video", values);
			}

			GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment()
					.getScreenDevices();
			values.put("Pantallas", String.valueOf(devices.length));
			values.put("Resolución", "%d dpi".formatted(Toolkit.getDefaultToolkit()
					.getScreenResolution()));

			for(GraphicsDevice device : devices){

				DisplayMode mode = device.getDisplayMode();
				// A negative value means the device reports unlimited accelerated memory, which is
				// shown as "sin límite" instead of a byte count.
				int memory = device.getAvailableAcceleratedMemory();

				values.put("Pantalla %s".formatted(device.getIDstring()), """
						%d x %d, %d bits, %d Hz, memoria acelerada %s""".formatted(mode.getWidth(), mode.getHeight(), mode.getBitDepth(), mode.getRefreshRate(), memory < 0
						? "sin límite"
						: AppUtils.formatBytes(memory)));

			}

		}catch(Exception e){

			// Entries added before the failure stay in the map, and this entry overwrites the
			// screen count if it was already set.
			LOGGER.warn("Las pantallas no se pudieron leer", e);
			values.put("Pantallas", "no se puede leer: %s".formatted(e.getMessage()));

		}

		return new SystemInfoSectionModel("Video", values);

	}

	private static SystemInfoSectionModel software(){

		Map<String, String> values = new LinkedHashMap<>();
		values.put("Equipo", env("COMPUTERNAME"));
		values.put("Sistema operativo", System.getProperty("os.name", UNKNOWN));
		values.put("Versión de Windows", windowsVersion());
		// Reports 32 bits only when the ProgramFiles(x86) variable is absent and os.arch contains
		// no "64". For example, os.arch "amd64" gives 64 bits.
		values.put("Arquitectura", System.getenv("ProgramFiles(x86)") == null && !System.getProperty("os.arch", "")
				.contains("64")
				? "32 bits"
				: "64 bits");
		values.put("País", System.getProperty("user.country", UNKNOWN));
		values.put("Idioma", System.getProperty("user.language", UNKNOWN));
		values.put("Zona horaria", TimeZone.getDefault().getID());
		values.put("Usuario", env("USERNAME"));
		values.put("Perfil del usuario", env("USERPROFILE"));
		values.put("Directorio de trabajo", System.getProperty("user.dir", UNKNOWN));
		values.put("Aplicación", "%s, %s".formatted(BuildData.VERSION, AppConstants.ENVIRONMENT));

		return new SystemInfoSectionModel("Software", values);

	}

	private static SystemInfoSectionModel java(){

		Map<String, String> values = new LinkedHashMap<>();
		Runtime runtime = Runtime.getRuntime();
		values.put("Runtime", "%s %s".formatted(System.getProperty("java.runtime.name"), System.getProperty("java.runtime.version")));
		values.put("Directorio", System.getProperty("java.home"));
		values.put("Proveedor", System.getProperty("java.vendor"));
		values.put("Máquina virtual", """
				%s %s, %s""".formatted(System.getProperty("java.vm.name"), System.getProperty("java.vm.version"), System.getProperty("java.vm.vendor")));
		values.put("Memoria libre", AppUtils.formatBytes(runtime.freeMemory()));
		values.put("Memoria total", AppUtils.formatBytes(runtime.totalMemory()));
		// Runtime reports Long.MAX_VALUE when the heap has no upper bound, so that value is shown
		// as unlimited instead of being formatted.
		values.put("Memoria máxima", runtime.maxMemory() == Long.MAX_VALUE
				? "sin límite"
				: AppUtils.formatBytes(runtime.maxMemory()));

		return new SystemInfoSectionModel("Java", values);

	}

	private static String env(final String name){

		return Objects.requireNonNullElse(System.getenv(name), UNKNOWN);

	}

	private static String windowsVersion(){

		if(windowsVersion != null)
			return windowsVersion;

		try{
			// Merging stderr into stdout lets one reader drain all output, so the process cannot
			// block on a full error pipe, and any error text reaches the log below.
			Process process = new ProcessBuilder("cmd", "/c", "ver").redirectErrorStream(true)
					.start();
			String output;

			try(BufferedReader reader = process.inputReader()){
				output = reader.lines()
						.collect(Collectors.joining(" "))
						.strip();
			}

			// Output is read fully before waitFor. On a non-zero exit the os.version property is
			// returned and nothing is cached.
			if(process.waitFor() != 0){

				LOGGER.warn("El comando <cmd /c ver> falló: {}", output);
				return System.getProperty("os.version", UNKNOWN);

			}

			// Brackets are removed and the last whitespace-separated token is kept, so output like
			// "Name [Version 1.2.3]" yields "1.2.3".
			String[] parts = output.replace("[", "")
					.replace("]", "")
					.split("\\s+");
			windowsVersion = parts[parts.length - 1];
			return windowsVersion;

		}catch(InterruptedException e){

			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
			return System.getProperty("os.version", UNKNOWN);

		}catch(Exception e){

			LOGGER.warn("La versión de Windows no se pudo leer", e);
			return System.getProperty("os.version", UNKNOWN);

		}

	}

}
