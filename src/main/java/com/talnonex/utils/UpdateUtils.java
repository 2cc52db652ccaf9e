/*
 * Checks a downloaded update file against an expected SHA-256 hex string, deletes the file when
 * the hashes differ, and signals the mismatch with a BusinessException. verify hashes the file
 * through sha256 first, so a file that cannot be read fails there and is not deleted.
 */
package com.talnonex.utils;

import com.talnonex.infra.exceptions.BusinessException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HexFormat;

import lombok.experimental.UtilityClass;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Valida archivos descargados durante la actualización de la app.
 *
 */
@UtilityClass
public class UpdateUtils
{

	private static final Logger LOGGER = LoggerFactory.getLogger(UpdateUtils.class);

	/**
	 * Valida el checksum del archivo descargado y borra archivos corruptos.
	 *
	 * @param file Archivo descargado
	 * @param expectedSha SHA-256 esperado
	 */
	public static void verify(final Path file, final String expectedSha){

		String actualSha = sha256(file);

		// A null expected hash counts as a mismatch. The case-insensitive comparison accepts
		// uppercase hex against the lowercase output of HexFormat.of().
		if(expectedSha != null && expectedSha.equalsIgnoreCase(actualSha)){

			LOGGER.info("Checksum del archivo de actualización verificado <{}>", actualSha);
			return;

		}

		try{
			// A failed delete is only logged, and the exception below is still thrown.
			Files.deleteIfExists(file);
		}catch(IOException e){
			LOGGER.warn("No se pudo borrar el archivo de actualización corrupto <{}>", file, e);
		}

		throw new BusinessException("""
				El checksum del archivo de actualización no coincide, se esperaba <%s> pero fue <%s>""".formatted(expectedSha, actualSha));

	}

	private static String sha256(final Path file){

		try(DigestInputStream input = new DigestInputStream(Files.newInputStream(file), MessageDigest.getInstance("SHA-256"))){

			// Copying into a null stream passes every byte through the digest without keeping the
			// content.
			input.transferTo(OutputStream.nullOutputStream());
			return HexFormat.of().formatHex(input.getMessageDigest().digest());

		}catch(Exception e){

			throw new BusinessException("No se pudo calcular el checksum de <%s>".formatted(file), e);

		}

	}

}
