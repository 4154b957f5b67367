/*
 * Tracks a café's level and score, plus up to 16 friends' ProgressState in slots 1 to 16. Slot 0
 * always resolves to DCLasso.profile. The balance still owed is derived from level spans in
 * GameMenu. save() and load() use one fixed field order, so the two must change together.
 * applySprites() gives its sprite array to existing friends, and friends added later take whatever
 * array was last set.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

// The player's café (name != null) or an offline guest café (name == null).
public final class Session {
	public String name;
	public String passcode;
	public int level = 1;
	public int score;
	public int baseCount;
	public int slotCount = 1;
	public boolean checked;
	private int seats;
	private boolean active;
	private boolean paused;
	/**
	 * Index 0 is never filled here; getProgress maps slot 0 to the player's profile.
	 */
	private ProgressState[] friends = new ProgressState[17];
	private Banner[] sprites;

	public Session(String name, int seats) {
		this.name = name;
		this.seats = seats;
	}

	public Session(int seats) {
		this(null, seats);
	}

	public void reset() {
		friends = new ProgressState[17];
		slotCount = 1;
		active = false;
		paused = false;
	}

	public void addFriend(int slot, String name, Hashtable props, Vector inv) {
		if (slot > 16) {
			return;
		}
		ProgressState p = new ProgressState(name, 0, false);
		p.world = this;
		p.readFrom(props, inv, true);
		p.frames = sprites;
		friends[slot] = p;
		// slotCount is the highest filled slot plus one, not the number of friends.
		slotCount = Math.max(slotCount, slot + 1);
	}

	public void applySprites(Banner[] s) {
		sprites = s;
		for (int i = 1; i < friends.length; i++) {
			if (friends[i] != null) {
				friends[i].frames = s;
			}
		}
	}

	public ProgressState getProgress(int slot) {
		return slot == 0 ? DCLasso.profile : friends[slot];
	}

	public String getName(int slot) {
		return getProgress(slot).name;
	}

	public void addScore(int pts) {
		score += pts;
		// Only a positive award marks the café active and clears the pause.
		if (pts > 0) {
			active = true;
			paused = false;
		}
	}

	// offline (guest or loginMode 1) spans are totals from 0, as in GameMenu's café panel
	public int getMaxBalance() {
		// The level index is capped at 4, so level 7 reads span[4]; the span is added on top of
		// baseCount.
		int[] span = isOwned() && DCLasso.loginMode != 1 ? GameMenu.levelThresholds : GameMenu.levelTimes;
		return baseCount + span[Math.min(level, 4)];
	}

	public int getBalance() {
		// Clamped at zero: a maximum of 500 with a score of 620 gives 0, which is what isReady()
		// tests.
		return Math.max(0, getMaxBalance() - score);
	}

	public int getFloor() {
		return baseCount;
	}

	public boolean isEmpty() {
		return level >= 5;
	}

	public boolean isReady() {
		return !isEmpty() && getBalance() <= 0;
	}

	public boolean isOwned() {
		return name != null;
	}

	public boolean checkActive(boolean recheck) {
		return isOwned() && active && !paused;
	}

	public void setActive(boolean a) {
		active = a;
	}

	public void setPaused(boolean p) {
		paused = p;
	}

	public void save(DataOutputStream out) throws IOException {
		// A format byte that load() reads and discards.
		out.writeByte(1);
		out.writeInt(level);
		out.writeInt(score);
		out.writeInt(baseCount);
		out.writeBoolean(passcode != null);
		if (passcode != null) {
			out.writeUTF(passcode);
		}
		out.writeInt(seats);
		// Writes the number of friend records, slots 1 to slotCount - 1.
		out.writeInt(slotCount - 1);
		for (int i = 1; i < slotCount; i++) {
			friends[i].save(out);
		}
	}

	public void load(DataInputStream in) throws IOException {
		in.readByte();
		level = in.readInt();
		score = in.readInt();
		baseCount = in.readInt();
		passcode = in.readBoolean() ? in.readUTF() : null;
		seats = in.readInt();
		int n = in.readInt();
		// Called after the header is read, so friends, slotCount, active and paused come back at
		// their defaults. The active and paused flags are never persisted.
		reset();
		// Records beyond slot 16 stay unread in the stream.
		for (int i = 1; i <= n && i < friends.length; i++) {
			ProgressState p = new ProgressState();
			p.load(in);
			p.world = this;
			p.frames = sprites;
			friends[i] = p;
			slotCount = i + 1;
		}
	}
}
