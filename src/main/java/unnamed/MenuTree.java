/*
 * Loads a menu from the menu.raw resource into byte-array groups and items, then moves a cursor
 * over them and runs item and group actions. A group keeps its id at byte 0, a return link (group,
 * slot position) at bytes 1 and 2, its own action and parameter at bytes 8 and 9, and the indices
 * of its items from position 12 on. An item keeps its kind at byte 2, flags at byte 6, and an
 * optional action and parameter at bytes 9 and 10. load and then setCurrent must run before
 * update, because current starts at -1. Each change of group goes through setActive, which frees
 * the Screen slots of special items in the group left and assigns new ones in the group entered.
 */
package unnamed;

import com.sellaza.Flatout3D.Flatout3D;

import java.io.DataInputStream;
import java.io.InputStream;

public class MenuTree
{
    /**
     * Compared against the kind passed to onKey; activateCurrent passes an unsigned byte, so from
     * there it is never -1.
     */
    public static int emptyValue = -1;
    private byte[][] groups = null;
    private byte[][] items = null;
    private int activeGroup = -1;
    public int current = -1;
    /**
     * A position inside the current group's array, not an item index; item references start at
     * position 12.
     */
    public int cursor = 0;
    public int pending = 0;
    public static int lastKey = 0;
    /**
     * Bit masks over item byte 6.
     */
    private static int flagSelectable = 1;
    private static int flagMarked = 2;
    private int pendingBits = 0;

    public MenuTree()
    {
        this.current = -1;
        this.cursor = 12;
    }

    public final void load()
    {
        // Loads only once; later calls return here, even after a failed read, because both arrays
        // already exist.
        if (this.groups != null || this.items != null) {
            return;
        }
        InputStream inputStream = Flatout3D.instance.getClass().getResourceAsStream("/" + "menu.raw");
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        try {
            // The capacities are fixed: group ids must be below 27, and the file must hold exactly
            // 106 item records.
            this.groups = new byte[27][];
            this.items = new byte[106][];
            // Group records: length byte, group id, then the remaining group bytes
            int groupCount = dataInputStream.readByte() & 0xFF;
            for (int group = 0; group < groupCount; group++) {
                int length = dataInputStream.readByte() & 0xFF;
                byte id = dataInputStream.readByte();
                // A record length of 20 gives a 23-byte group: bytes 0 to 3 are set here, and the
                // remaining 19 file bytes fill positions 4 to 22, so byte 3 holds 22, the last
                // index.
                this.groups[id] = new byte[length + 3];
                this.groups[id][0] = id;
                // Bytes 1 and 2 start as an empty return link for popStack.
                this.groups[id][1] = -1;
                this.groups[id][2] = -1;
                this.groups[id][3] = (byte) (this.groups[id].length - 1);
                dataInputStream.read(this.groups[id], 4, length - 1);
            }

            // Item records: length byte followed by the item bytes
            for (int item = 0; item < this.items.length; item++) {
                int itemLength = dataInputStream.readByte() & 0xff;
                // Each item gets two leading bytes, so its file bytes start at position 2, where
                // byte 2 is the item's kind.
                this.items[item] = new byte[itemLength + 2];
                this.items[item][0] = 0;
                this.items[item][1] = 2;
                dataInputStream.read(this.items[item], 2, itemLength);
            }
        }
        catch (Exception exception) {
            return;
        }
        finally {
            try {
                dataInputStream.close();
            }
            catch (Exception exception) {
            }
        }
    }

    public final byte[] itemAt(byte slot) {
        return this.items[slot & 0xff];
    }

    public final byte[] itemAt(int slot) {
        return this.items[slot];
    }

    public final byte[] groupAt(int groupId) {
        return this.groups[groupId];
    }

    /**
     * Steps until it reaches an item that is not kind 2, has byte 5 set, is selectable and has
     * byte 7 at zero; slot keeps the item that was left so its Screen slot can be deactivated.
     */
    private void moveCursor(int step, byte[] menuGroup) {
        int slot = menuGroup[cursor] & 0xff;
        int startCursor = cursor;
        do {
            int previous = cursor;
            cursor += step;
            // Clamping to 12 and the last position keeps the cursor on item references; in a
            // 16-byte group, a +1 step from 15 clamps back to 15.
            cursor = (byte) Screen.clamp(cursor, 12, menuGroup.length - 1);
            // Held at an edge with no usable item on the way, it stays where it started.
            if (cursor == previous) {
                cursor = startCursor;
            }
        } while ((this.readSlotType(menuGroup[cursor] & 0xff) == 2 || this.getCurrentItem()[5] == 0 || !isSelectable(getCurrentItem()) || this.getCurrentItem()[7] != 0) && cursor != startCursor);
        if (startCursor != cursor) {
            // clearSlot only uses the item left; it ignores its second argument.
            clearSlot(slot, menuGroup[cursor] & 0xff);
        }  
    }

    public void update(KeyInput ctx) {
        byte[] currentItem = this.getCurrentItem();
        if(isSpecial(currentItem)){
            // The slot assigned to a special item gets the key state on every update, before any
            // cursor movement.
            Screen.runAction(currentItem[8], ctx);
        }
        byte[] menuGroup = this.getCurrentGroup();
        // Special items take LEFT and RIGHT for their own use; only UP and DOWN move the cursor
        // then.
        boolean special = isSpecial(this.getCurrentItem());
        int direction = 0;
        // UP and LEFT are checked first, so when both directions are held the cursor moves back.
        if ((!special && ctx.isKeyPressed(KeyInput.LEFT)) || ctx.isKeyPressed(KeyInput.UP)) {
            direction = -1;
        } else if ((!special && ctx.isKeyPressed(KeyInput.RIGHT)) || ctx.isKeyPressed(KeyInput.DOWN)){
            direction = 1;
        }
        if (direction != 0) {
            moveCursor(direction, menuGroup);
            return;
        }
        // On a special item, SELECT is ignored while FIRE is held.
        if (ctx.isKeyPressed(KeyInput.SELECT) && (!special || !ctx.isKeyDown(KeyInput.FIRE))) {
            activateCurrent();
            return;
        }
        // BACK runs the group's own action rather than the item's.
        if (ctx.isKeyPressed(KeyInput.BACK)) {
            this.runCurrent();
        }
    }
    
  private void activateCurrent(){
    byte[] item = this.getCurrentItem();
    // Stores the item's kind in lastKey before any action runs.
    this.onKey(item[2] & 0xff);
    if(this.hasExtra(item)){
        int action = item[9] & 0xff;
        int parameter = 0;
        // A ten-byte item has an action but no parameter, so the parameter defaults to 0.
        if(item.length > 10){
            parameter = item[10] & 0xff;
        }
        this.dispatch(action, parameter);
    }
  }

  public final byte[] getActiveGroup()
  {
    // Stays -1 until the first change of group, so callers must handle null.
    if (this.activeGroup == -1) {
      return null;
    }
    return this.groups[this.activeGroup];
  }

  public final byte[] getCurrentGroup()
  {
    // Indexing with the initial -1 throws, so setCurrent or navigateTo must run first.
    return this.groups[this.current];
  }

  public final byte[] getCurrentItem()
  {
    return this.items[this.groups[this.current][this.cursor] & 0xFF];
  }

  public final void setCurrent(int current)
  {
    // Choosing the group that is already current leaves the cursor and the slots unchanged.
    if (current != this.current) {
      int previous = this.current;
      this.current = current;
      this.cursor = findFirstActive(this.groups[this.current]);
      setActive(previous, current);
    }
  }

  public final void setNodeParams(int group, int p2, int p3)
  {
    // The index selects an item, not a group; bytes 9 and 10 of that item are overwritten, so the
    // item needs at least 11 bytes.
    byte[] node = this.itemAt(group);
    setParams(node, p2, p3);
  }
  
  public static void setParams(byte[] node, int p2, int p3) {
    node[9] = (byte)p2;
    node[10] = (byte)p3;
  }

  public final void linkItem(int group, int groupLink, int cursor)
  {
    byte[] targetGroup = this.groupAt(group);
    targetGroup[1] = (byte)groupLink;
    // Stores the position in groupLink of the first item whose kind equals cursor; a -1 is kept,
    // and popStack then picks the first active item.
    targetGroup[2] = (byte)(cursor == -1 ? cursor : this.findSlot(this.groupAt(groupLink), cursor));
  }
  
  public final void saveLink(int group) {
    byte[] targetGroup = this.groupAt(group);
    // The current position becomes the return link that popStack follows from group.
    targetGroup[1] = (byte)this.current;
    targetGroup[2] = (byte)this.cursor;
  }

  public final void updateCursor(int previous)
  {
    // findSlot returns -1 when no item has that kind.
    this.cursor = this.findSlot(this.groups[this.current], previous);
  }

  public final void resetPending()
  {
    this.pending = 0;
  }

  public final boolean isSameKind(byte[] item) {
    return this.getCurrentItem()[2] == item[2];
  }
  
    private void setActive(int left, int entered)
  {
    this.activeGroup = left;
    this.refreshSlots(left, entered);
  }

  public static boolean hasExtra(byte[] item)
  {
    // Items longer than nine bytes carry an action code at byte 9.
    return item.length > 9;
  }


  public final void releaseSlots(int group)
  {
    // Rejects the -1 of the initial state and of an empty return link.
    if ((group < 0) || (group >= this.groups.length)) {
      return;
    }
    byte[] targetGroup = this.groupAt(group);
    for (int p = 0; p < childCount(targetGroup); p++) {
      byte[] item = this.getSlotItem(targetGroup, p + 12);
      if (isSpecial(item)) {
        byte current = item[8];
        // The slot byte is set to -1 before the slot is freed, so clearSlot treats it as
        // unassigned.
        item[8] = -1;
        Screen.freeSlot(current);
      }
    }
  }

  public final void fillSlots(int group)
  {
    if ((group < 0) || (group >= this.groups.length)) {
      return;
    }
    byte[] targetGroup = this.groupAt(group);
    for (int p = 0; p < childCount(targetGroup); p++) {
      byte[] item = this.getSlotItem(targetGroup, p + 12);
      if (isSpecial(item)) {
        // Each special item gets a new slot id from Screen.randomByte when its group is entered.
        item[8] = (byte) Screen.randomByte();
      }
    }
  }

  public void refreshSlots(int previous, int next) {
    // Because release runs first, an item in both groups ends up with a new slot rather than -1.
    this.releaseSlots(previous);
    this.fillSlots(next);
  }

  public void clearSlot(int slot, int param) {
    byte[] item = this.itemAt(slot);
    if (isSpecial(item) && item[8] != -1) {
      Screen.setSlotActive(item[8], false);
    }
  }

  public void onKey(int key) {
    lastKey = key;
    // When the kind equals emptyValue, the bits gathered in pendingBits move into pending and
    // pendingBits is cleared.
    if (key == emptyValue) {
      this.pending |= this.pendingBits;
      this.pendingBits = 0;
    }
  }
  
  public final void navigateTo(int group) {
    int left = this.groups[this.current][this.cursor] & 0xff;
    // When byte 5 of the current group is 1, the target group records where to return.
    if (this.groups[this.current][5] == 1) {
      this.saveLink(group);
    }
    int previous = this.current;
    this.current = group;
    byte[] menuGroup = this.getCurrentGroup();
    this.cursor = this.findFirstActive(menuGroup);
    this.setActive(previous, this.current);
    int i = menuGroup[this.cursor] & 0xff;
    clearSlot(left, i);
  }

  /**
   * Code 1 enters the group given by param, 3 follows the return link, and 4 calls onEnter; any
   * other code, including the 2 of special items, does nothing.
   */
  private void dispatch(int type, int param)
  {
    switch (type) {
    case 1:
      this.navigateTo(param);
      return;
    case 3:
      this.popStack();
      return;
    case 4:
      this.onEnter();
    }
  }

  /**
   * Empty hook for action 4; a subclass can override it.
   */
  public void onEnter()
  {
  }

  public final void popStack() {
    byte[] group = this.getCurrentGroup();
    int previousGroup = this.current;
    int previousSlot = this.cursor;
    // The bytes are read signed, so a stored -1 restores current or cursor as -1.
    this.current = group[1];
    this.cursor = group[2];
    // A link without a slot returns to the first usable item of its group.
    if (this.current != -1 && this.cursor == -1) {
      this.cursor = this.findFirstActive(this.groups[this.current]);
    }
    group[1] = (byte)-1;
    group[2] = (byte)-1;
    // When current is -1, the old group's slots are freed and fillSlots ignores the -1.
    this.setActive(previousGroup, this.current);
    if (this.current != -1 && this.cursor != -1) {
      this.clearSlot(this.groups[previousGroup][previousSlot] & 0xFF, this.groups[this.current][this.cursor] & 0xFF);
    }
  }

  public final void runCurrent() {
    // Byte 8 of the group is its action code and byte 9 is the parameter.
    this.dispatch(this.getCurrentGroup()[8] & 0xFF, this.getCurrentGroup()[9] & 0xFF);
  }

  public static int childCount(byte[] group)
  {
    // Item references fill positions 12 to the end, so a 16-byte group has 4.
    return group.length - 12;
  }

  public final byte[] getSlotItem(byte[] group, int slot)
  {
    return this.items[(group[slot] & 0xff)];
  }

  public final int findSlot(byte[] group, int type) {
    for (int i = 12; i < group.length; i++) {
      byte[] item = this.items[(group[i] & 0xFF)];
      if ((item[2] & 0xFF) == type) {
        return i;
      }
    }
    return -1;
  }

  public static void setLevel(byte[] data, int level) {
    // Offset 10 is also read by readLevel and getName, so the level and the name index share one
    // field.
    Screen.writeByte(data, 10, level);
  }

  public static void setMode(byte[] data, int mode) {
    Screen.writeByte(data, 3, mode);
  }

  public static void setName(byte[] data, int mode, String name) {
    Screen.writeByte(data, 3, mode);
    // The mode value is also the index into Screen.messages that getModeName reads back.
    Screen.messages[mode] = name;
  }

  public final void setItemMode(int item, int mode) {
    Screen.writeByte(this.items[item], 3, mode);
  }

  public final void setItemName(int item, int mode, String name) {
    Screen.writeByte(this.items[item], 3, mode);
    Screen.messages[mode] = name;
  }
  
  public static int readLevel(byte[] data) {
    return Screen.readShort(data, 10);
  }

  public static String getName(byte[] data) {
    return Screen.messages[Screen.readShort(data, 10)];
  }

  public static int readType(byte[] buffer) {
    return Screen.readShort(buffer, 3);
  }

  public final int readSlotType(int slot) {
    return Screen.readShort(this.items[slot & 0xff], 3);
  }

  public static String getModeName(byte[] data) {
    short mode = Screen.readShort(data, 3);
    return Screen.messages[mode];
  }

  /**
   * True when group p has a selectable item whose action exists and is not 3, the return action.
   */
  public final boolean hasUsable(int p) {
    byte[] group;
    int count = childCount(group = groups[p]);
    for (int i = 12; i < 12 + count; i++) {
      byte[] item;
      if (isSelectable(item = this.getSlotItem(group, i)) && item[5] != 0 && hasExtra(item) && item[9] != 3 && item[7] == 0) {
        return true;
      }
    }
    return false;
  }

  public final int findFirstFree(byte[] group) {
    for (int i = 12; i < group.length; i++) {
      byte[] item;
      if (readType(item = this.items[(group[i] & 0xFF)]) != 2 && item[7] == 0) {
        return i;
      }
    }
    return 12;
  }

  /**
   * Like findFirstFree, but also requires the selectable flag and byte 5 equal to 1; both return
   * 12 when nothing matches.
   */
  public final int findFirstActive(byte[] group) {
    for (int m = 12; m < group.length; m++) {
      byte[] item = this.items[(group[m] & 0xFF)];
      if (this.readType(item) != 2 && isSelectable(item) && item[5] == 1 && (item[7] == 0)) {
        return m;
      }
    }
    return 12;
  }

  public static void markMarked(byte[] item)
  {
    item[6] |= flagMarked;
  }

  public static boolean isMarked(byte[] item)
  {
    return (item[6] & flagMarked) != 0;
  }

  public static void markSelectable(byte[] item)
  {
    item[6] |= flagSelectable;
  }

  public static void clearSelectable(byte[] item)
  {
    // flagSelectable ^ 0xFFFFFFFF is the inverse mask, so a flag byte of 3 becomes 2.
    item[6] &= flagSelectable ^ 0xFFFFFFFF;
  }

  public static boolean isSelectable(byte[] item)
  {
    return (item[6] & flagSelectable) != 0;
  }

  public final boolean isSpecial(byte[] item)
  {
    // Action code 2 marks a special item, which keeps its Screen slot id at byte 8.
    return (hasExtra(item)) && (item[9] == 2);
  }
}
