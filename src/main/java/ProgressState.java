/*
 * Tracks one character's progress through a fixed table of unlockable rows, draws its layered
 * frames, and moves its state through binary streams and key/value tables. Growth passed to
 * addGrowth pays off the step cost of the current row; each finished row raises queuedCount and
 * makes advanceRow move to the next row that costs steps and has a non-empty label. The five
 * slotRows pick the table row shown in each slot, and draw reads them. save and load must keep the
 * same field order. world must be set before any method that reads world.level, and frames must be
 * set before the frames are drawn or measured.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ProgressState {
   /**
    * Frame indices indexed as [layer][kind][stage]. draw paints layer 0 first, layer 1 after slots
    * 4 and 3, and layer 2 after slot 2; each index plus one is its highlighted frame.
    */
   private static final int[][][] SLOT_BOUNDS = {
      {{19, 21}, {70, 72}},
      {{15, 17}, {66, 68}},
      {{11, 13}, {62, 64}}
   };
   private static final int[] ITEM_IDS = new int[]{1060, 1061, 1058, 1059, 1062};
   /**
    * One row per unlockable entry. Column 0 is the required world level and column 1 the step
    * cost. Columns 2, 3 and 4 are the label string id, frame index and slot for kind 0; columns 6,
    * 7 and 8 are the same for any other kind. A frame value of -1 makes draw use a fixed fallback
    * frame, and a frame value of 0 draws nothing.
    */
   private static final int[][] ROW_TABLE = new int[][]{
      {1, 0, 1081, 0, 0, 1, 1081, 0, 0, 2},
      {1, 0, 1071, 26, 1, 3, 1091, 78, 1, 3},
      {1, 0, 1063, 42, 2, 3, 1082, 92, 2, 1},
      {1, 0, 1068, 36, 3, 1, 1088, 86, 3, 3},
      {1, 0, 1075, 50, 4, 3, 1095, 102, 4, 1},
      {1, 0, 1078, 56, 0, 1, 1078, 108, 0, 1},
      {1, 315, 1065, 46, 2, 1, 1084, 96, 2, 1},
      {1, 315, 1067, 34, 3, 2, 1087, 84, 3, 1},
      {1, 400, 1074, 32, 1, 1, 1094, 82, 1, 3},
      {1, 400, -1, -1, 4, 2, -1, -1, 4, 1},
      {1, 400, -1, -1, 0, 1, -1, -1, 0, 1},
      {1, 400, -1, -1, 2, 3, -1, -1, 2, 3},
      {1, 400, -1, -1, 3, 1, -1, -1, 3, 1},
      {2, 530, 1072, 28, 1, 2, 1092, 76, 1, 2},
      {2, 530, 1076, 52, 4, 1, 1096, 104, 4, 3},
      {2, 673, -1, 40, 3, 2, -1, 90, 3, 3},
      {2, 673, -1, -1, 0, 2, -1, -1, 0, 2},
      {2, 673, -1, -1, 2, 3, -1, -1, 2, 2},
      {2, 673, -1, -1, 0, 2, -1, -1, 0, 2},
      {2, 673, -1, -1, 3, 3, -1, -1, 3, 2},
      {3, 660, 1079, 58, 0, 3, 1079, 110, 0, 3},
      {3, 660, 1073, 30, 1, 1, 1093, 74, 1, 1},
      {3, 842, -1, -1, 2, 2, 1086, 100, 2, 1},
      {3, 842, -1, -1, 3, 2, -1, -1, 3, 2},
      {3, 842, -1, -1, 0, 3, -1, -1, 0, 3},
      {3, 842, -1, -1, 2, 2, -1, -1, 2, 2},
      {3, 842, -1, -1, 4, 3, -1, -1, 4, 3},
      {4, 1320, 1070, 24, 1, 2, 1090, 80, 1, 2},
      {4, 1320, 1080, 60, 0, 2, 1080, 112, 0, 2},
      {4, 1685, 1066, 48, 2, 2, 1085, 98, 2, 3},
      {4, 1685, -1, -1, 4, 2, -1, -1, 4, 2},
      {4, 1685, -1, -1, 3, 1, -1, -1, 3, 1},
      {4, 1685, -1, 23, 1, 3, -1, -1, 1, 1},
      {4, 1685, -1, -1, 0, 2, -1, -1, 0, 2},
      {5, 2640, 1064, 44, 2, 1, 1083, 94, 2, 3},
      {5, 2640, 1077, 54, 4, 1, 1097, 106, 4, 2},
      {5, 3370, 1069, 38, 3, 3, 1089, 88, 3, 3},
      {5, 3370, -1, -1, 0, 1, -1, -1, 0, 1},
      {5, 3370, -1, -1, 3, 3, -1, -1, 3, 2},
      {5, 3370, -1, -1, 2, 1, -1, -1, 2, 2},
      {5, 3370, -1, -1, 0, 3, -1, -1, 0, 3}
   };
   /**
    * Label check cache shared by all instances, keyed by row and label column: 0 means unchecked,
    * 1 means empty label, 2 means non-empty label.
    */
   private static byte[][] labelFlags;
   private Hashtable counts;
   public String name;
   public int kind;
   public int score;
   public int accumulated;
   public int pending;
   private String tag;
   private int currentRow;
   public int stage;
   private boolean paused;
   public int stepsLeft;
   public int total;
   private boolean valid;
   /**
    * Table row shown in each of the five slots, indexed by the slot number found in column 4 or 8.
    */
   private int[] slotRows;
   public Banner[] frames;
   private short offsetX;
   private short offsetY;
   /**
    * Rows finished by addGrowth since the last clearQueued; getRecentNames returns this many
    * names.
    */
   private int queuedCount;
   /**
    * Step total for the current span, set by computeStepOffset. When it is zero, getDistance
    * computes the total again.
    */
   public int cachedCount;
   private int[] savedSlots;
   public Session world;
   private int[] history;
   /**
    * Zero means the height has not been read yet. After the first getMaxHeight call the value is
    * kept, even if kind or stage changes.
    */
   private int cachedMax = 0;

   public ProgressState(String name, int type, boolean isInactive) {
      this.valid = true;
      this.name = name;
      this.kind = type;
      this.slotRows = new int[5];
      this.paused = isInactive;
      this.stage = 0;
      // Slot column for this kind. For kind 0 every slot from 0 to 4 occurs in column 4, so the
      // loop below gives each slot its first matching row; row 0 fills slot 0 and rows 1 to 4 fill
      // slots 1 to 4.
      int col = type == 0 ? 4 : 8;
      int r = 0;

      while (r < this.slotRows.length) {
         this.slotRows[r] = -1;
         r++;
      }

      r = 0;

      while (r < ROW_TABLE.length) {
         int slot = ROW_TABLE[r][col];
         if (this.slotRows[slot] == -1) {
            this.slotRows[slot] = r;
         }

         r++;
      }

      // currentRow starts at 0, so the first candidate is row 1. Rows 1 to 5 cost 0 and are
      // skipped, so when row 6's label is non-empty, stepsLeft becomes 315.
      this.advanceRow();
      this.counts = new Hashtable();
      this.history = new int[25];
      this.tag = Device.getString(1215);
   }

   public ProgressState() {
      this(null, 0, true);
   }

   /**
    * Writes fields in exactly the order load reads them, then the count map as a size followed by
    * key/value int pairs.
    */
   public final void save(DataOutputStream stream) throws IOException {
      stream.writeInt(this.kind);
      stream.writeInt(this.score);
      stream.writeInt(this.accumulated);
      stream.writeInt(this.pending);
      stream.writeBoolean(this.paused);
      stream.writeInt(this.currentRow);
      stream.writeInt(this.stepsLeft);
      stream.writeInt(this.cachedCount);
      stream.writeUTF(this.name);
      stream.writeInt(this.stage);

      int idx;
      for (idx = 0; idx < 5; idx++) {
         stream.writeInt(this.slotRows[idx]);
      }

      if (this.counts != null) {
         stream.writeInt(this.counts.size());
         Enumeration e = this.counts.keys();

         while (e.hasMoreElements()) {
            Integer k = (Integer)e.nextElement();
            Integer v = (Integer)this.counts.get(k);
            stream.writeInt(k);
            stream.writeInt(v);
         }
      } else {
         stream.writeInt(0);
      }
   }

   /**
    * Rebuilds the count map from the pair list. savedSlots, history, frames and world are not part
    * of the stream.
    */
   public final void load(DataInputStream stream) throws IOException {
      this.kind = stream.readInt();
      this.score = stream.readInt();
      this.accumulated = stream.readInt();
      this.pending = stream.readInt();
      this.paused = stream.readBoolean();
      this.currentRow = stream.readInt();
      this.stepsLeft = stream.readInt();
      this.cachedCount = stream.readInt();
      this.name = stream.readUTF();
      this.stage = stream.readInt();

      int idx;
      for (idx = 0; idx < 5; idx++) {
         this.slotRows[idx] = stream.readInt();
      }

      int size = stream.readInt();
      this.counts = new Hashtable(size);

      for (idx = 0; idx < size; idx++) {
         int key = stream.readInt();
         int value = stream.readInt();
         this.counts.put(new Integer(key), new Integer(value));
      }
   }

   /**
    * Enables every frame index that draw can paint, together with each one's highlighted neighbour
    * at index plus one. Table entries of 0 or -1 are skipped because draw never paints them.
    */
   public static void markRegions(GameMenu mgr) {
      for (int i = 0; i < SLOT_BOUNDS.length; i++) {
         for (int j = 0; j < SLOT_BOUNDS[i].length; j++) {
            mgr.enableSprite(SLOT_BOUNDS[i][j][1]);
            mgr.enableSprite(SLOT_BOUNDS[i][j][1] + 1);
            mgr.enableSprite(SLOT_BOUNDS[i][j][0]);
            mgr.enableSprite(SLOT_BOUNDS[i][j][0] + 1);
         }
      }

      for (int i = 0; i < ROW_TABLE.length; i++) {
         if (ROW_TABLE[i][3] != 0 && ROW_TABLE[i][3] != -1) {
            mgr.enableSprite(ROW_TABLE[i][3]);
            mgr.enableSprite(ROW_TABLE[i][3] + 1);
         }

         if (ROW_TABLE[i][7] != 0 && ROW_TABLE[i][7] != -1) {
            mgr.enableSprite(ROW_TABLE[i][7]);
            mgr.enableSprite(ROW_TABLE[i][7] + 1);
         }
      }
   }

   /**
    * Paints eight layers back to front at the anchor, shifted by offsetX and offsetY. Nothing is
    * drawn once readFrom has marked the state invalid.
    */
   public final void draw(Graphics graphics, int anchorX, int anchorY, boolean highlighted) {
      if (this.valid && this.frames != null) {
         int screenW = Device.getWidth();
         int screenH = Device.getHeight();
         int x = anchorX + this.offsetX;
         int y = anchorY + this.offsetY;
         int col = this.kind == 0 ? 3 : 7;

         for (int loop = 0; loop < 8; loop++) {
            int n;
            switch (loop) {
               case 0:
                  // For example, kind 0 at stage 0 gives frame 19 here, or frame 20 when
                  // highlighted.
                  n = SLOT_BOUNDS[0][this.kind][this.stage];
                  break;
               case 1:
               default:
                  n = ROW_TABLE[this.slotRows[4]][col];
                  if (n == -1) {
                     n = this.kind == 0 ? 52 : 104;
                  }
                  break;
               case 2:
                  n = ROW_TABLE[this.slotRows[3]][col];
                  if (n == -1) {
                     n = this.kind == 0 ? 34 : 84;
                  }
                  break;
               case 3:
                  n = SLOT_BOUNDS[1][this.kind][this.stage];
                  break;
               case 4:
                  n = ROW_TABLE[this.slotRows[2]][col];
                  if (n == -1) {
                     n = this.kind == 0 ? 46 : 96;
                  }
                  break;
               case 5:
                  n = SLOT_BOUNDS[2][this.kind][this.stage];
                  break;
               case 6:
                  n = ROW_TABLE[this.slotRows[1]][col];
                  if (n == -1) {
                     n = this.kind == 0 ? 24 : 76;
                  }
                  break;
               case 7:
                  n = ROW_TABLE[this.slotRows[0]][col];
                  if (n == -1) {
                     n = this.kind == 0 ? 56 : 110;
                  }
            }

            if (n != 0 && n != -1) {
               // When slot 0 holds a row other than 0, slot-1 frames 24, 28, 30 and 32 are
               // replaced by frame 26.
               if (loop == 6 && (n == 32 || n == 28 || n == 24 || n == 30) && this.slotRows[0] != 0) {
                  n = 26;
               }

               if (highlighted) {
                  n++;
               }

               Banner bf = this.frames[n];
               // A frame is painted only when its position minus its size lies strictly inside the
               // screen and past its negative origin.
               if (bf != null
                  && x - bf.getWidth() < screenW
                  && y - bf.getHeight() < screenH
                  && x - bf.getWidth() > -bf.getOriginX()
                  && y - bf.getHeight() > -bf.getOriginY()) {
                  bf.paint(graphics, x, y);
               }
            }
         }
      }
   }

   /**
    * Moves to the next row that has a nonzero cost and a valid label. The costs of all rows passed
    * over, including rows skipped for an empty label, are added to stepsLeft. Past the end of the
    * table, currentRow becomes -1, which marks the table as finished. After that, advanceRow does
    * nothing.
    */
   private void advanceRow() {
      this.cachedCount = 0;
      if (this.currentRow != -1) {
         int accumulated = 0;

         do {
            this.currentRow++;
            if (this.currentRow < ROW_TABLE.length) {
               accumulated += ROW_TABLE[this.currentRow][1];
            }
         } while (this.currentRow < ROW_TABLE.length && (ROW_TABLE[this.currentRow][1] == 0 || !this.isRowValid(this.currentRow)));

         if (this.currentRow < ROW_TABLE.length) {
            this.stepsLeft = accumulated;
         } else {
            this.currentRow = -1;
            this.stepsLeft = 0;
         }
      }
   }

   /**
    * Also clears the queue of finished rows. hasChanged must not run before the first snapshot,
    * because savedSlots is created here.
    */
   public final void snapshot() {
      this.clearQueued();
      if (this.savedSlots == null) {
         this.savedSlots = new int[5];
      }

      for (int i = 0; i < 5; i++) {
         this.savedSlots[i] = this.slotRows[i];
      }
   }

   public final boolean hasChanged() {
      for (int i = 0; i < 5; i++) {
         if (this.savedSlots[i] != this.slotRows[i]) {
            return true;
         }
      }

      return false;
   }

   public final void setSlot(int slot, int row) {
      if (slot >= 0 && slot < 5) {
         this.slotRows[slot] = row;
      }
   }

   /**
    * Uses the frame of the last background layer for the current kind and stage, so frames must
    * already be set.
    */
   public final int getMaxHeight() {
      if (cachedMax == 0) {
         int frame = SLOT_BOUNDS[2][this.kind][this.stage];
         cachedMax = this.frames[frame].getHeight();
      }

      return cachedMax;
   }

   public final int getSlot(int slot) {
      return this.slotRows[slot];
   }

   public final String getRowName(int row) {
      int col = this.kind == 0 ? 2 : 6;
      return Device.getString(ROW_TABLE[row][col]);
   }

   public static String getItemName(int idx) {
      return Device.getString(ITEM_IDS[idx]);
   }

   /**
    * Walks back from the current row, or from the table end when finished, and gathers queuedCount
    * valid labels. The most recently finished row comes first, and rows with empty labels are
    * skipped.
    */
   public final String[] getRecentNames() {
      String[] result = new String[this.queuedCount];
      int remaining = this.queuedCount;
      int idx = 0;
      int row = this.currentRow != -1 ? this.currentRow : ROW_TABLE.length;

      while (remaining > 0) {
         if (!this.isRowValid(row - 1) && row > 0) {
            row--;
         } else {
            result[idx++] = this.getRowName(row - 1);
            remaining--;
            row--;
         }
      }

      return result;
   }

   public final boolean hasQueued() {
      return this.queuedCount > 0;
   }

   public final void clearQueued() {
      this.queuedCount = 0;
   }

   public final int getTotal() {
      return this.accumulated + this.pending + this.score;
   }

   /**
    * Spends growth on the current row's stepsLeft while that row's level is reachable. Anything
    * left over, or any growth when the row is locked or the table is finished, goes straight to
    * accumulated. The loop continues while growth remains, so one call can finish several rows.
    */
   public final void addGrowth(int growth) {
      while (growth > 0) {
         if (this.currentRow == -1 || this.stepsLeft <= 0 || ROW_TABLE[this.currentRow][0] > this.world.level) {
            this.accumulated += growth;
            growth = 0;
         } else if (ROW_TABLE[this.currentRow][0] == this.world.level) {
            if (growth >= this.stepsLeft) {
               this.accumulated += this.stepsLeft;
               growth -= this.stepsLeft;
               this.queuedCount++;
               this.advanceRow();
            } else {
               this.stepsLeft -= growth;
               this.accumulated += growth;
               growth = 0;
            }
         } else if (ROW_TABLE[this.currentRow][0] < this.world.level) {
            // Above the required level, each unit of growth pays two steps. With stepsLeft 315 and
            // growth 200, 400 is at least 315, so accumulated gains 315>>1 = 157, growth drops to
            // 43, and the row is finished.
            if (growth << 1 >= this.stepsLeft) {
               this.accumulated += this.stepsLeft >> 1;
               growth -= this.stepsLeft >> 1;
               this.queuedCount++;
               this.advanceRow();
            } else {
               this.stepsLeft -= growth << 1;
               this.accumulated += growth;
               growth = 0;
            }
         } else {
            this.accumulated += growth;
            growth = 0;
         }
      }
   }

   public final boolean isActive() {
      return !this.paused;
   }

   public final void setActive(boolean active) {
      this.paused = !active;
   }

   /**
    * Returns 0 for a missing map or a missing key, so callers need no null checks.
    */
   public final int getCount(int tag) {
      if (this.counts == null) {
         return 0;
      } else {
         Integer val = (Integer)this.counts.get(new Integer(tag));
         return val == null ? 0 : val;
      }
   }

   /**
    * Returns the total steps of the current span: the current row's cost, if its label is valid,
    * plus the costs of the rows before it up to the nearest row with a valid label. This matches
    * the span that advanceRow added into stepsLeft.
    */
   public final int getDistance() {
      if (this.currentRow != -1) {
         if (this.cachedCount > 0) {
            return this.cachedCount;
         } else {
            int result = 0;
            if (this.isRowValid(this.currentRow)) {
               result += ROW_TABLE[this.currentRow][1];
            }

            int prev = 1;

            while (!this.isRowValid(this.currentRow - prev)) {
               result += ROW_TABLE[this.currentRow - prev][1];
               prev++;
            }

            return result;
         }
      } else {
         return 0;
      }
   }

   /**
    * Writes the progress fields under short keys. readFrom reads gen, cig, sfg, sc and the five
    * slot keys back under the same names.
    */
   public final void writeTo(Hashtable table, boolean includeTag) {
      table.put("gen", new Integer(this.kind));
      table.put("cig", new Integer(this.currentRow));
      table.put("sfg", new Integer(this.stepsLeft));
      table.put("sc", new Integer(this.stage));
      if (includeTag) {
         table.put("gr", this.tag);
      }

      table.put("ta", this.joinHistory());
      table.put("ss", new Integer(this.slotRows[4]));
      table.put("ps", new Integer(this.slotRows[3]));
      table.put("st", new Integer(this.slotRows[2]));
      table.put("hr", new Integer(this.slotRows[1]));
      table.put("ht", new Integer(this.slotRows[0]));
   }

   /**
    * Adds one table per positive count, holding tag, a used flag of 1, and count; this is the
    * shape readFrom accepts in savedList.
    */
   public final void collectCounts(Vector dst) {
      Enumeration e = this.counts.keys();

      while (e.hasMoreElements()) {
         Integer k = (Integer)e.nextElement();
         Integer v = (Integer)this.counts.get(k);
         if (v.intValue() > 0) {
            Hashtable node = new Hashtable();
            node.put("tag", k);
            node.put("used", new Integer(1));
            node.put("count", v);
            dst.addElement(node);
         }
      }
   }

   /**
    * Joins history entries 5 to 24 as decimal numbers with no separator.
    */
   private String joinHistory() {
      String result = "";

      for (int i = 5; i < this.history.length; i++) {
         result = result + this.history[i];
      }

      return result;
   }

   /**
    * Any kind other than 0 or 1 marks the state invalid, and draw then stops painting. The slot
    * checks below use the kind-0 columns for such a kind.
    */
   public final void readFrom(Hashtable table, Vector savedList, boolean loading) {
      this.kind = table.get("gen") != null ? (Integer)table.get("gen") : -1;
      if (this.kind != 0 && this.kind != 1) {
         this.valid = false;
      }

      this.currentRow = (Integer)table.get("cig");
      this.stepsLeft = (Integer)table.get("sfg");
      this.stage = (Integer)table.get("sc");
      int nscr = (Integer)table.get("scr");
      // When returning to the menu, pending is dropped if the score has grown by at least pending,
      // since the new score already covers it. Otherwise pending moves into accumulated.
      if (DCLasso.returnToMenu) {
         int diff = nscr - this.score;
         if (diff >= this.pending) {
            this.pending = 0;
         } else {
            this.accumulated += this.pending;
            this.pending = 0;
         }
      }

      this.score = nscr;
      // Each saved slot row is kept only if its slot column names that same slot and its frame
      // lies between 1 and 137. Any other saved value marks the whole state invalid instead.
      if (loading) {
         int col = this.kind == 1 ? 8 : 4;
         int check = this.kind == 1 ? 7 : 3;
         int value = table.get("ss") != null ? (Integer)table.get("ss") : -1;
         if (value > -1) {
            if (ROW_TABLE[value][col] == 4 && ROW_TABLE[value][check] > 0 && ROW_TABLE[value][check] < 138) {
               this.setSlot(4, value);
            } else {
               this.valid = false;
            }
         }

         value = table.get("ps") != null ? (Integer)table.get("ps") : -1;
         if (value > -1) {
            if (ROW_TABLE[value][col] == 3 && ROW_TABLE[value][check] > 0 && ROW_TABLE[value][check] < 138) {
               this.setSlot(3, value);
            } else {
               this.valid = false;
            }
         }

         value = table.get("st") != null ? (Integer)table.get("st") : -1;
         if (value > -1) {
            if (ROW_TABLE[value][col] == 2 && ROW_TABLE[value][check] > 0 && ROW_TABLE[value][check] < 138) {
               this.setSlot(2, value);
            } else {
               this.valid = false;
            }
         }

         value = table.get("hr") != null ? (Integer)table.get("hr") : -1;
         if (value > -1) {
            if (ROW_TABLE[value][col] == 1 && ROW_TABLE[value][check] > 0 && ROW_TABLE[value][check] < 138) {
               this.setSlot(1, value);
            } else {
               this.valid = false;
            }
         }

         value = table.get("ht") != null ? (Integer)table.get("ht") : -1;
         if (value > -1) {
            if (ROW_TABLE[value][col] == 0 && ROW_TABLE[value][check] > 0 && ROW_TABLE[value][check] < 138) {
               this.setSlot(0, value);
            } else {
               this.valid = false;
            }
         }
      }

      if (savedList != null) {
         for (int i = 0; i < savedList.size(); i++) {
            Hashtable t = (Hashtable)savedList.elementAt(i);
            if (t != null && !t.isEmpty()) {
               Integer key = (Integer)t.get("tag");
               Integer countVal = (Integer)t.get("count");
               this.counts.put(key, countVal);
            }
         }
      }

      // A loaded current row with an empty label is moved forward, and the span total is computed
      // again for the loaded stepsLeft.
      if (this.currentRow != -1) {
         if (!this.isRowValid(this.currentRow)) {
            this.advanceRow();
         }

         this.cachedCount = this.computeStepOffset();
      }
   }

   public final String getOwnerName() {
      return this.world != null ? this.world.name : null;
   }

   /**
    * Returns -1 when the table is finished or the current row needs a higher world level than
    * world.level.
    */
   public final int getVisibleRow() {
      if (this.currentRow == -1) {
         return -1;
      } else {
         return ROW_TABLE[this.currentRow][0] > this.world.level ? -1 : this.currentRow;
      }
   }

   public final int getSlotColumn(int slotRow) {
      int col = this.kind == 0 ? 4 : 8;
      return ROW_TABLE[slotRow][col];
   }

   /**
    * Picks the row-th table row, counting from 0, whose slot column equals slot. For kind 0, slot
    * 1 and row 1, the matches are rows 1, 8, 13, …, so slot 1 gets row 8. If there is no such
    * match, the slot is left unchanged.
    */
   public final void setSlotRow(int slot, int row) {
      int count = 0;
      int col = this.kind == 0 ? 4 : 8;

      for (int i = 0; i < ROW_TABLE.length; i++) {
         int v = ROW_TABLE[i][col];
         if (v == slot && count == row) {
            this.slotRows[slot] = i;
            return;
         }

         if (v == slot) {
            count++;
         }
      }
   }

   public static int getRowCount() {
      return ROW_TABLE.length;
   }

   public final int getPreviousRow() {
      return this.currentRow == -1 ? ROW_TABLE.length - 1 : this.currentRow - 1;
   }

   /**
    * Row indices outside the table count as invalid. Each row's label is fetched once per label
    * column; the result is cached in labelFlags.
    */
   private boolean isRowValid(int row) {
      if (row >= 0 && row < ROW_TABLE.length) {
         if (labelFlags == null) {
            labelFlags = new byte[ROW_TABLE.length][];
         }

         if (labelFlags[row] == null) {
            labelFlags[row] = new byte[ROW_TABLE[row].length];
         }

         int col = this.kind == 0 ? 2 : 6;
         if (labelFlags[row][col] == 0) {
            labelFlags[row][col] = 1;
            if (this.getRowName(row).length() > 0) {
               labelFlags[row][col] = 2;
            }
         }

         return labelFlags[row][col] == 2;
      } else {
         return false;
      }
   }

   /**
    * data begins with a table of two-byte big-endian positions, one per row. At a row's position,
    * a zero flag byte is followed by signed 16-bit offsetX and offsetY. With any other flag, the
    * earlier offsets stay, so call resetOffsets first when they should be cleared.
    */
   public final void readOffsets(byte[] data, int row) {
      if (row != -1) {
         int pos = row << 1;
         pos = data[pos++] << 8 | data[pos] & 255;
         if (data[pos++] == 0) {
            this.offsetX = (short)(data[pos++] << 8 | data[pos++] & 255);
            this.offsetY = (short)(data[pos++] << 8 | data[pos] & 255);
         }
      }
   }

   public final void resetOffsets() {
      this.offsetX = 0;
      this.offsetY = 0;
   }

   /**
    * Requires counts to exist; it does from construction or load onward.
    */
   public final void incrementCount(int tag) {
      Integer prev = (Integer)this.counts.get(new Integer(tag));
      int val = 0;
      if (prev != null) {
         val = prev;
      }

      val++;
      this.counts.put(new Integer(tag), new Integer(val));
   }

   public final int sumCounts() {
      if (this.counts == null) {
         return 0;
      } else {
         Enumeration e = this.counts.keys();
         int total = 0;

         while (e.hasMoreElements()) {
            Integer k = (Integer)e.nextElement();
            total += (Integer)this.counts.get(k);
         }

         return total;
      }
   }

   public final void mergeFrom(ProgressState other) {
      this.mergeCounts(other);
   }

   /**
    * Drops pending when other's score exceeds this score by at least pending; otherwise pending
    * moves into accumulated. The new score is other's full total.
    */
   public final void syncScore(ProgressState other) {
      int nscr = other.getTotal();
      int diff = other.score - this.score;
      if (diff >= this.pending) {
         this.pending = 0;
      } else {
         this.accumulated += this.pending;
         this.pending = 0;
      }

      this.score = nscr;
   }

   /**
    * Takes the other state's row progress if it is further along, or marks this one finished if
    * the other is finished. Then, for each key of DCLasso.tableRows, keeps the larger of the two
    * counts.
    */
   public final void mergeCounts(ProgressState other) {
      if (this.currentRow != -1 && other.currentRow != -1 && this.currentRow < other.currentRow) {
         this.currentRow = other.currentRow;
         this.stepsLeft = other.stepsLeft;
         this.cachedCount = this.computeStepOffset();
      } else if (this.currentRow != -1 && other.currentRow == -1) {
         this.currentRow = -1;
         this.stepsLeft = 0;
         this.cachedCount = 0;
      }

      Enumeration e = DCLasso.tableRows.keys();

      while (e.hasMoreElements()) {
         Integer key = (Integer)e.nextElement();
         Integer otherCount = new Integer(other.getCount(key));
         if (this.counts.containsKey(key)) {
            if (this.getCount(key) < other.getCount(key)) {
               this.counts.remove(key);
               this.counts.put(key, otherCount);
            }
         } else if (other.getCount(key) > 0 && otherCount > 0) {
            this.counts.put(key, otherCount);
         }
      }
   }

   public final int getTotalPoints() {
      return this.accumulated + this.pending;
   }

   /**
    * Nonzero only when stepsLeft exceeds the current row's own cost, which happens when advanceRow
    * added in the costs of skipped rows. It then adds row costs backwards until the sum reaches
    * stepsLeft. At row 9 with stepsLeft 800, it adds 400 for row 9 and 400 for row 8 and stops at
    * 800.
    */
   private int computeStepOffset() {
      int result = 0;
      if (this.currentRow != -1) {
         int row = this.currentRow;
         if (this.stepsLeft > ROW_TABLE[this.currentRow][1]) {
            while (this.stepsLeft > result && row > 0) {
               result += ROW_TABLE[row][1];
               row--;
            }
         }
      }

      return result;
   }
}
