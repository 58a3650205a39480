/*
 * Turns keypad presses into characters by two routes. Normally pressKey and pressNumericKey push
 * each character, tagged with a mode byte, into a 60-slot ring queue that readChar drains. After
 * setMode(true, n), pressKey instead edits buffer directly, cycling through the letters listed for
 * each digit key. Keys with no digit index still go to the queue, so a dialog loop can keep
 * reading soft keys while text is typed. The table passed to the constructor holds the letters for
 * keys 0 to 9, separated by '^'.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;

import z.playw.template.Mid;

public final class MultiTapKeys
{
    private short readPos;
    private short writePos;
    /**
     * Parallel to keyQueue: for each queued character, 0 if it came from pressKey or cycleKey and
     * 1 if from pressNumericKey.
     */
    private byte[] keyModes;
    public byte keyMode;
    private char[] keyQueue;
    public char lastChar;
    public boolean hasChar;
    public boolean enabled;
    public boolean numericEnabled;
    public StringBuffer buffer;
    /**
     * When true, digit presses edit buffer in place instead of being queued.
     */
    private boolean numericMode;
    private int maxLength;
    private char[][] keyChars;
    private int lastKey;
    /**
     * Position within the current key's letters, reset to 0 whenever a different key is pressed or
     * the one-second window has passed.
     */
    private int cycleIndex;
    private long lastPressTime;
    
    public MultiTapKeys(final String keyTable) {
        this.lastKey = -1;
        this.enabled = true;
        this.numericEnabled = true;
        this.numericMode = false;
        this.maxLength = 0;
        this.hasChar = false;
        this.cycleIndex = 0;
        this.loadKeyTable(keyTable);
    }
    
    private void loadKeyTable(final String table) {
        // Only ten slots, for keys 0 to 9, so star and pound (indices 10 and 11) fall outside the
        // table and cycleChar ignores them.
        final char[][] tmp = new char[10][];
        final String[] parts = GameCanvas.splitLines(table, '^');
        for (int i = 0; i < tmp.length; ++i) {
            final String keyLetters;
            if ((keyLetters = parts[i]) != null) {
                tmp[i] = new char[keyLetters.length()];
                for (int k = 0; k < keyLetters.length(); ++k) {
                    tmp[i][k] = keyLetters.charAt(k);
                }
            }
            else {
                // An empty entry makes that key do nothing in text entry, since cycleChar skips
                // keys with no letters.
                tmp[i] = new char[0];
            }
        }
        this.initQueue(tmp, 60);
        this.numericMode = false;
        this.cycleIndex = 0;
        // There is no buffer until setMode(true, ...) creates one.
        this.buffer = null;
    }
    
    public final synchronized void clearQueue() {
        // Drops every pending event at once by moving the read position up to the write position.
        this.readPos = this.writePos;
        this.hasChar = false;
    }
    
    private void initQueue(final char[][] keyChars, final int size) {
        this.keyChars = keyChars;
        this.writePos = 0;
        this.readPos = 0;
        this.keyModes = new byte[size];
        this.keyQueue = new char[size];
        this.hasChar = false;
    }
    
    public final synchronized char readChar() {
        if (!this.hasChar) {
            // Returns '\b' when empty, the same value that pressKey treats as meaning no
            // character.
            return '\b';
        }
        // Callers read keyMode after this call to tell which press method queued the character.
        this.keyMode = this.keyModes[this.readPos];
        this.lastChar = this.keyQueue[this.readPos];
        this.advanceRead();
        return this.lastChar;
    }
    
    public final synchronized void pressKey(final int keyCode) {
        if (!this.enabled) {
            return;
        }
        if (this.numericMode) {
            this.cycleKey(keyCode);
            return;
        }
        final int keyToIndex;
        // Keypad keys map through their index into the string, for example KEY_STAR gives 10,
        // which gives '*'.
        if ((keyToIndex = keyToIndex(keyCode)) != -1) {
            this.enqueue((byte)0, "0123456789*#".charAt(keyToIndex));
        }
        else {
            final char mapped;
            if ((mapped = Mid.mapKeyChar(keyCode)) == '\b') {
                return;
            }
            this.enqueue((byte)0, mapped);
        }
    }
    
    public final synchronized void pressNumericKey(final int keyCode) {
        // Ignored while disabled and also during text entry.
        if (!this.numericEnabled | this.numericMode) {
            return;
        }
        final int keyToIndex;
        if ((keyToIndex = keyToIndex(keyCode)) != -1) {
            this.enqueue((byte)1, "0123456789*#".charAt(keyToIndex));
        }
        else {
            final char mapped;
            if ((mapped = Mid.mapKeyChar(keyCode)) == '\b') {
                return;
            }
            this.enqueue((byte)1, mapped);
        }
    }
    
    private synchronized void cycleKey(final int keyCode) {
        final int keyToIndex;
        if ((keyToIndex = keyToIndex(keyCode)) != -1) {
            this.cycleChar(keyToIndex);
        }
        else {
            final char mapped;
            // Non-keypad keys still reach the queue during text entry, so the dialog can confirm
            // or delete.
            if ((mapped = Mid.mapKeyChar(keyCode)) != '\b') {
                this.enqueue((byte)0, mapped);
            }
        }
    }
    
    private void cycleChar(final int lastKey) {
        final long currentTimeMillis = System.currentTimeMillis();
        if (lastKey < 0 || lastKey >= this.keyChars.length || this.keyChars[lastKey].length <= 0) {
            return;
        }
        // a repeated press within one second replaces the last letter with the next one on the key
        if (lastKey == this.lastKey && this.lastPressTime + 1000L > currentTimeMillis && this.keyChars[lastKey].length > 1) {
            // For a key with letters "abc", quick presses give a, then b, then c, and a fourth
            // wraps back to a, each one replacing the last.
            this.removeLastChar();
            this.cycleIndex = (this.cycleIndex + 1) % this.keyChars[lastKey].length;
        }
        else {
            this.cycleIndex = 0;
            // When the buffer is full the last character is overwritten, e.g. maxLength 3 and
            // "abc" become "ab" before the new letter is added.
            if (this.buffer.length() >= this.maxLength) {
                this.buffer.deleteCharAt(this.maxLength - 1);
            }
        }
        this.buffer.append(this.keyChars[lastKey][this.cycleIndex]);
        this.lastPressTime = currentTimeMillis;
        this.lastKey = lastKey;
    }
    
    private static int keyToIndex(final int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM0: {
                return 0;
            }
            case Canvas.KEY_NUM1: {
                return 1;
            }
            case Canvas.KEY_NUM2: {
                return 2;
            }
            case Canvas.KEY_NUM3: {
                return 3;
            }
            case Canvas.KEY_NUM4: {
                return 4;
            }
            case Canvas.KEY_NUM5: {
                return 5;
            }
            case Canvas.KEY_NUM6: {
                return 6;
            }
            case Canvas.KEY_NUM7: {
                return 7;
            }
            case Canvas.KEY_NUM8: {
                return 8;
            }
            case Canvas.KEY_NUM9: {
                return 9;
            }
            case Canvas.KEY_STAR: {
                return 10;
            }
            case Canvas.KEY_POUND: {
                return 11;
            }
            default: {
                return -1;
            }
        }
    }
    
    private void removeLastChar() {
        if (this.buffer.length() > 0) {
            this.buffer.deleteCharAt(this.buffer.length() - 1);
        }
    }
    
    // ring buffer of pending key events
    private void enqueue(final byte mode, final char c) {
        this.keyModes[this.writePos] = mode;
        this.keyQueue[this.writePos] = c;
        ++this.writePos;
        if (this.writePos == this.keyQueue.length) {
            this.writePos = 0;
        }
        this.hasChar = true;
    }
    
    private void advanceRead() {
        ++this.readPos;
        if (this.readPos == this.keyQueue.length) {
            this.readPos = 0;
        }
        // Reading the last pending slot brings readPos level with writePos, which clears hasChar.
        this.hasChar = (this.readPos != this.writePos);
    }
    
    public final void setMode(final boolean numericMode, final int maxLength) {
        this.numericMode = numericMode;
        this.maxLength = maxLength;
        if (this.numericMode) {
            // A fresh buffer is created only when entering text mode; leaving it keeps the buffer
            // so the caller can still read the typed text.
            this.buffer = new StringBuffer();
        }
    }
}
