package com.talnonex.domain.constants;

import com.talnonex.domain.enums.EnvironmentEnum;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Constantes globales de la aplicación: entorno de ejecución, versión y carpeta de datos.
 */
public final class AppConstants {

    /** Entorno de ejecución actual de la aplicación. */
    public static final EnvironmentEnum ENVIRONMENT = EnvironmentEnum.get();

    /** Indica si aplica el entorno productivo. */
    public static final boolean IS_PRODUCTION = ENVIRONMENT.equals(EnvironmentEnum.PRODUCTION);

    // Versión de la aplicación.
    public static final String VERSION = "6.2.7";

    /** Marca de compilación, con formato AAAAMMDDHHMMSS. */
    public static final String BUILD = "20261124053717";

    /** Commit del código empaquetado. */
    public static final String COMMIT = "e0203a90309280d360a1a8f7f8de60bd2a6e3256";

    /** Atributo de request que marca una respuesta ya escrita. */
    public static final String ATTR_RESPONSE_WRITTEN = "rw";

    /**
     * Carpeta de datos de la app bajo el HOME del usuario: {@code .talnonex} en producción y
     * {@code .talnonex-dev} en los demás entornos.
     */
    public static final Path HOME_DIR = homeDir();

    /**
     * Holds only static members; no instances.
     */
    private AppConstants() {}

    /** Calcula la ruta base en el HOME del usuario, con sufijo "-dev" fuera de producción. */
    private static Path homeDir() {
        // A missing or blank user.home falls back to the working directory, which toAbsolutePath
        // then turns into an absolute path.
        String home = System.getProperty("user.home", "").trim();
        Path base = home.isEmpty() ? Paths.get(".") : Paths.get(home);
        // IS_PRODUCTION is read during static initialization; it is declared above HOME_DIR, so it
        // already holds its value here.
        String dirName = IS_PRODUCTION ? ".talnonex" : ".talnonex-dev";
        return base.resolve(dirName).toAbsolutePath().normalize();
    }
}
