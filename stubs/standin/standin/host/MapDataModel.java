// Part of the host program stand-in (the teach pendant program is not rebuilt here): a node's data
// model, typed values by key.
package standin.host;

import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.feature.Feature;
import com.ur.urcap.api.domain.value.Pose;
import com.ur.urcap.api.domain.value.jointposition.JointPositions;
import com.ur.urcap.api.domain.variable.Variable;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MapDataModel implements DataModel {
    /**
     * Values live only in this in-memory map for as long as the object does, whereas PolyScope's
     * data model also stores a node's values with the saved program or installation.
     */
    private final Map<String, Object> values = new HashMap<>();

    /** Seeds a model from a settings file: whole numbers become int, true/false boolean, the rest text. */
    public static MapDataModel read(Path settingsFile) throws IOException {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(settingsFile)) {
            settings.load(reader);
        }
        MapDataModel model = new MapDataModel();
        for (String key : settings.stringPropertyNames()) {
            String value = settings.getProperty(key).trim();
            if (value.matches("-?\\d+")) {
                model.set(key, Integer.parseInt(value));
            } else if (value.equals("true") || value.equals("false")) {
                model.set(key, Boolean.parseBoolean(value));
            } else {
                model.set(key, value);
            }
        }
        return model;
    }

    @Override
    public boolean isSet(String key) {
        return values.containsKey(key);
    }

    @Override
    public void set(String key, int value) {
        values.put(key, value);
    }

    @Override
    public void set(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public void set(String key, double value) {
        values.put(key, value);
    }

    @Override
    public void set(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void set(String key, Pose value) {
        values.put(key, value);
    }

    @Override
    public void set(String key, JointPositions value) {
        values.put(key, value);
    }

    @Override
    public void set(String key, Variable value) {
        values.put(key, value);
    }

    @Override
    public void set(String key, Feature value) {
        values.put(key, value);
    }

    @Override
    public int get(String key, int defaultValue) {
        return read(key, Integer.class, defaultValue);
    }

    @Override
    public boolean get(String key, boolean defaultValue) {
        return read(key, Boolean.class, defaultValue);
    }

    @Override
    public String get(String key, String defaultValue) {
        return read(key, String.class, defaultValue);
    }

    @Override
    public Double get(String key, Double defaultValue) {
        return read(key, Double.class, defaultValue);
    }

    @Override
    public Pose get(String key, Pose defaultValue) {
        return read(key, Pose.class, defaultValue);
    }

    @Override
    public JointPositions get(String key, JointPositions defaultValue) {
        return read(key, JointPositions.class, defaultValue);
    }

    @Override
    public Variable get(String key, Variable defaultValue) {
        return read(key, Variable.class, defaultValue);
    }

    /** A value stored under another type reads as the default. */
    private <T> T read(String key, Class<T> type, T defaultValue) {
        Object value = values.get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }
}
