import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

public class BootTest {
	@Test
	public void bootsThroughPromptAndSplashesToTheCarouselAndKeepsTheSoundChoice() throws Exception {
		Phone.toCarousel();
		String[] labels = (String[]) Phone.get(GameMenu.class, DCLasso.layout, "labels");
		byte[] ids = (byte[]) Phone.get(GameMenu.class, DCLasso.layout, "menuIds");
		int index = (Integer) Phone.get(GameMenu.class, DCLasso.layout, "selectedIndex");
		assertEquals("Play", labels[ids[index]]);
		Phone.press(Phone.DOWN);
		index = (Integer) Phone.get(GameMenu.class, DCLasso.layout, "selectedIndex");
		assertEquals(Device.getString(1108), labels[ids[index]]);
		Phone.press(Phone.UP);
		assertEquals(0, new DataInputStream(new ByteArrayInputStream(Device.readStore("set"))).readInt());
	}
}
