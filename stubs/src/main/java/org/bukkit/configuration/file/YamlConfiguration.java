// Stand-in for the Bukkit API: a YAML file configuration on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.nio.file.NoSuchFileException;
import java.util.*;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    /**
     * Comments in a loaded text are not kept: saving writes only the values, whereas Bukkit keeps
     * them.
     */
    @Override public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String text = new Yaml(options).dump(plain(this));
        return text.equals("{}\n") ? "" : text;
    }
    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try { root = new Yaml().load(contents); } catch (YAMLException e) { throw new InvalidConfigurationException(e.getMessage(), e); }
        if (root != null && !(root instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        map.clear();
        if (root != null) ((Map<?, ?>) root).forEach((k, v) -> map.put(String.valueOf(k), convert(v, false)));
    }
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (NoSuchFileException ignored) {
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }
}
