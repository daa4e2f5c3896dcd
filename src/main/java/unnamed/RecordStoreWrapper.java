/*
 * Keeps a list of strings as a single record, record 1, in a platform record store. Fields are
 * joined with char 254 and written as two bytes per char, high byte first. open must succeed
 * before the other methods are used; otherwise save and load swallow the resulting exception.
 * setField is a load, change and save round trip on that one record.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class RecordStoreWrapper {
  public RecordStore store;

  public final boolean open(String storeName) {
    try {
      this.store = RecordStore.openRecordStore(storeName, true);
      return true;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * The first save adds the record, and later saves overwrite record 1. When the store has no
   * space left, or memory runs out, the method shows one of two error messages instead of
   * throwing.
   */
  public final void save(String[] data) {
    String line = join(data, (char) 254);
    try {
      if (this.store.getSizeAvailable() <= 0) {
        MainCanvas.showMessage(Globals.errorMessages[12], 1);
        return;
      }
      byte[] raw = encodeUtf16(line);
      if (this.store.getNumRecords() == 0) {
        this.store.addRecord(raw, 0, raw.length);
      } else {
        this.store.setRecord(1, raw, 0, raw.length);
      }
    } catch (RecordStoreFullException e) {
      MainCanvas.showMessage(Globals.errorMessages[12], 1);
    } catch (OutOfMemoryError e) {
      MainCanvas.showMessage(Globals.errorMessages[13], 1);
    } catch (Exception e) {
    }
  }

  /**
   * Returns null when the store has no record or reading fails.
   */
  public final String[] load() {
    String[] result = null;
    try {
      if (this.store.getNumRecords() > 0) {
        byte[] raw = this.store.getRecord(1);
        result = StringUtil.split(decodeUtf16(raw, 0, raw.length), (char) 254);
      }
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * Only indices 0 to 3 are replaced. Any other index still rewrites the loaded data unchanged,
   * and an index beyond the loaded length throws.
   */
  public final void setField(String value, int index) {
    String[] data = load();
    if (data == null) {
      return;
    }
    switch (index) {
      case 0:
        data[0] = value;
        break;
      case 1:
        data[1] = value;
        break;
      case 2:
        data[2] = value;
        break;
      case 3:
        data[3] = value;
        break;
    }
    save(data);
  }

  public final void closeStore() {
    if (this.store != null) {
      try {
        this.store.closeRecordStore();
      } catch (Exception e) {
      } finally {
        this.store = null;
      }
    }
  }

  /**
   * Stops at the first pair of zero bytes, so a stored char 0 cuts the text off at that point.
   */
  private static String decodeUtf16(byte[] buffer, int offset, int length) {
    char[] chars = new char[length / 2];
    int count = 0;
    while ((count < chars.length)
        && ((buffer[(offset + (count * 2))] != 0) || (buffer[((offset + (count * 2)) + 1)] != 0))) {
      int c1 = buffer[(offset + (count * 2))] & 0xff;
      int c2 = buffer[((offset + (count * 2)) + 1)] & 0xff;
      chars[count] = (char) ((c1 << 8) | c2);
      ++count;
    }
    return new String(chars, 0, count);
  }

  /**
   * Shifting by '\b', which is 8, puts the high byte first, so 'A' is stored as 0x00 then 0x41.
   */
  private static byte[] encodeUtf16(String s) {
    char[] chars = s.toCharArray();
    byte[] buffer = new byte[chars.length * 2];
    for (int i = 0; i < chars.length; ++i) {
      buffer[(i * 2)] = (byte) (chars[i] >> '\b');
      buffer[((i * 2) + 1)] = (byte) (chars[i] & 0xFF);
    }
    return buffer;
  }

  /**
   * Puts the delimiter only between elements, so {"a","b"} becomes "a", char 254, "b". An empty
   * array throws.
   */
  public static String join(String[] elements, char delimiter) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < elements.length - 1; ++i) {
      buffer.append(elements[i]);
      buffer.append(delimiter);
    }
    buffer.append(elements[(elements.length - 1)]);
    return new String(buffer);
  }
}
