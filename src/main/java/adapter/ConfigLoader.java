package adapter;

import java.io.IOException;

import org.meldalia.fatworm.test.Config;

/**
 * Reads one setting of the judge from a configuration file in the format of {@link Config}.
 */
public class ConfigLoader {

	/**
	 * Each call reloads the whole file and drops earlier settings; an absent key gives null.
	 */
	public static String loadConfig(String file, String key) {
		try {
			Config.load(file);
		} catch (IOException e) {
			throw new RuntimeException("error loading configuration in " + file, e);
		}
		return Config.get(key);
	}
}
