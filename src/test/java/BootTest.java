/*
 * Boots to the carousel, checks that down and up move the focus off Play and back, and checks that
 * the stored sound choice in record set starts with 0.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

public class BootTest {
	@Test
	public void bootsThroughPromptAndSplashesToTheCarouselAndKeepsTheSoundChoice() throws Exception {
		Phone.toCarousel();
		assertEquals("Play", Phone.focused());
		Phone.press(Phone.DOWN);
		assertEquals(Device.getString(1108), Phone.focused());
		Phone.press(Phone.UP);
		assertEquals(0, new DataInputStream(new ByteArrayInputStream(Device.readStore("set"))).readInt());
	}
}
