/*
 * Checks two flows on a phone booted once from the test JAD, with methods run in name order so
 * that b starts where a leaves off. Test a picks 1031 from the carousel, watches on a second
 * thread for state 56 to appear, then expects state 3 with 1001. Test b opens 1030, reads the
 * AchievementView rows, and checks that state 12 returns after a pause and resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the trophy list (AchievementView), the overlay state 56; the JAD adds WG-MoreGamesUrl
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrophyListAndOverlayTest {
	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot("src/test/resources/moregames.jad");
	}

	@Test
	public void a_moreGamesPassesThroughTheOverlayBackToTheCarousel() throws Exception {
		Phone.toCarousel();
		// A one-element array lets the anonymous thread set a flag that the test reads after join.
		final boolean[] seen = {false};
		Thread watch = new Thread() {
			public void run() {
				// Polls in a tight loop because state 56 may only last briefly; the loop ends once
				// it is seen or after 5000 ms.
				for (long end = System.currentTimeMillis() + 5000; !seen[0] && System.currentTimeMillis() < end;) {
					try {
						seen[0] = Phone.state() == 56;
					} catch (Exception e) {
					}
				}
			}
		};
		watch.start();
		Phone.pick(1031);
		// Joining before the assert makes sure polling has ended and that the thread's write to
		// seen[0] is visible here.
		watch.join();
		assertTrue(seen[0]);
		Phone.await(3, 1001);
	}

	@Test
	public void b_trophiesListTheNamedTrophiesWithCountsAndComeBackAfterAPause() throws Exception {
		// This relies on test a having left the phone at state 3 with 1001.
		Phone.pick(1030);
		Phone.await(12, -1);
		List<String> rows = new ArrayList<String>();
		for (String s : Phone.rows(Phone.get(AchievementView.class, null, "menu"))) {
			if (s != null) {
				rows.add(s);
			}
		}
		// Null rows are dropped and the rest are sorted, so the view's row order does not affect
		// the assert.
		Collections.sort(rows);
		assertEquals("[Champion: 0, Coin Hoarder: 0, Explorer: 0, Good Friend: 0]", rows.toString());
		// After pauseApp the phone must reach state 3 with 99; after startApp, LEFT_SOFT must show
		// state 12 again.
		Phone.midlet("pauseApp");
		Phone.await(3, 99);
		Phone.midlet("startApp");
		Phone.press(Phone.LEFT_SOFT);
		Phone.await(12, -1);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.await(3, 1001);
		assertEquals(Device.getString(1030), Phone.focused());
	}
}
