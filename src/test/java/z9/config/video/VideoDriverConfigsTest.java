/*
 * Checks that driver configs are found both by driver class name and by config class. Unknown
 * names and unrelated classes must give null, and a config set by class must then be found by its
 * driver name too.
 */
package z9.config.video;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VideoDriverConfigsTest {

	@Test
	void findsConfigsByDriverNameAndByClass() {
		final VideoDriverConfigs c = new VideoDriverConfigs();
		assertSame(c.getHanwhaDriverConfig(), c.getDriverConfig("z9.drivers.video.hanwha.HanwhaDriver"));
		assertNull(c.getDriverConfig("z9.drivers.video.NoSuchDriver"));
		final VerkadaDriverConfig v = new VerkadaDriverConfig();
		c.setByConfigClass(VerkadaDriverConfig.class, v);
		assertSame(v, c.getByConfigClass(VerkadaDriverConfig.class));
		assertSame(v, c.getDriverConfig("z9.drivers.video.verkada.VerkadaDriver"));
		assertNull(c.getByConfigClass(String.class));
	}
}
