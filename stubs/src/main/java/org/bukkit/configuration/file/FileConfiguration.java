// Stand-in for the Bukkit API: a configuration kept in a file.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.*;

public abstract class FileConfiguration extends ConfigurationSection {
    public void save(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
    public void load(File file) throws IOException, InvalidConfigurationException {
        map.clear();
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }
    public abstract String saveToString();
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
