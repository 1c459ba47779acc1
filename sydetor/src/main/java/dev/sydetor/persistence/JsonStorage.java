/*
 * Stores objects as pretty-printed JSON files in one directory using Gson. Dates are written as
 * ISO strings. save writes a .tmp file, copies the current file to .bak, then moves the .tmp into
 * place, atomically where the filesystem allows. load reads the primary file, falls back to the
 * .bak copy when the primary cannot be read, and otherwise uses the supplied default. Callers turn
 * objects into JSON with encode and pass the string to save. Failures are logged, never thrown.
 */
package dev.sydetor.persistence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.function.Supplier;

import org.slf4j.Logger;

public final class JsonStorage {
    private final Path directory;
    private final Logger logger;
    /**
     * LocalDate.toString writes yyyy-MM-dd, and LocalDate.parse reads the same form back.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(LocalDate.class, (JsonSerializer<LocalDate>) (date, type, context) -> context.serialize(date.toString()))
            .registerTypeAdapter(LocalDate.class, (JsonDeserializer<LocalDate>) (json, type, context) -> LocalDate.parse(json.getAsString()))
            .setPrettyPrinting()
            .create();

    public JsonStorage(Path directory, Logger logger) {
        this.directory = directory;
        this.logger = logger;
    }

    public <T> T load(String filename, Type type, Supplier<T> fallback) {
        Path primary = directory.resolve(filename);
        try {
            // A missing or empty file returns the default directly, without consulting the backup.
            if (!Files.exists(primary) || Files.size(primary) == 0L) {
                return fallback.get();
            }
            T value = gson.fromJson(Files.readString(primary), type);
            // A file containing only JSON null also yields the default, again without trying the
            // backup.
            return value == null ? fallback.get() : value;
        } catch (IOException | RuntimeException exception) {
            // RuntimeException covers Gson syntax errors and bad date strings.
            logger.warn("Cannot read tracker data from {}: {}", primary, exception.toString());
        }

        // The primary file is unreadable; try the copy kept by the last save.
        Path backup = directory.resolve(filename + ".bak");
        try {
            if (Files.exists(backup) && Files.size(backup) > 0L) {
                T value = gson.fromJson(Files.readString(backup), type);
                if (value != null) {
                    logger.warn("Recovered tracker data from {}", backup);
                    return value;
                }
            }
        } catch (IOException | RuntimeException exception) {
            logger.warn("Cannot recover tracker data from {}: {}", backup, exception.toString());
        }
        // Reached when the primary file failed and the backup was missing, empty, null or
        // unreadable.
        return fallback.get();
    }

    public String encode(Object value) {
        return gson.toJson(value);
    }

    public void save(String filename, String json) {
        try {
            Files.createDirectories(directory);
            Path primary = directory.resolve(filename);
            Path temporary = directory.resolve(filename + ".tmp");
            // Writing to the temporary file first leaves the primary intact if this write fails.
            Files.writeString(temporary, json, StandardCharsets.UTF_8);
            if (Files.exists(primary)) {
                // The backup holds the previous save, so it always lags the primary by one save.
                Files.copy(primary, directory.resolve(filename + ".bak"), StandardCopyOption.REPLACE_EXISTING);
            }
            try {
                Files.move(temporary, primary, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFailure) {
                // ATOMIC_MOVE throws an IOException where it is unsupported, so a plain replacing
                // move is used instead.
                Files.move(temporary, primary, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // Only logged, so callers cannot tell that the save failed.
            logger.error("Cannot save tracker data to {}", filename, exception);
        }
    }
}
