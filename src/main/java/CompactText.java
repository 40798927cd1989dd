/**
 * Lightweight string type with multi-encoding support.
 * Strings are stored internally either as single-byte (characters above
 * 127 mapped through CharCodec) or double-byte (Unicode) arrays.
 */
public final class CompactText {

    // byte buffer, offset into it, and number of characters
    byte[] bytes;
    int offset;
    short length;

    // bit 7 set = mutable, bits 0-6 = encoding mode (0 = 2-byte, 1 = 1-byte)
    byte flags;

    // internal scratch for int-to-string conversion (allocated on demand)
    private byte[] digitBuffer;

    private static String defaultText = null;

    /** Empty constructor, fields will be populated externally */
    public CompactText() {}

    /** Wrap a standard String into single-byte compact form */
    public CompactText(String s)
    {
        this.flags = 1;
        this.offset = 0;
        // Length is cast to short, so strings longer than 32767 characters wrap to a wrong or
        // negative length.
        this.length = (short) s.length();
        this.bytes = new byte[this.length];
        for (int i = 0; i < this.length; i++)
        {
            // Characters above 127 are stored as their CharCodec code, as setCharAt stores them.
            this.bytes[i] = (byte) (s.charAt(i) > 127 ? CharCodec.encode(s.charAt(i)) : s.charAt(i));
        }
    }

    /** Create an empty mutable text able to hold the given number of characters */
    public CompactText(int capacity, int encoding)
    {
        // Bit 7 marks the text mutable, so only texts built by this constructor accept append,
        // setCharAt and setLength.
        this.flags = (byte) (encoding | 0x80);
        // Two-byte mode needs two bytes per character, so a capacity of 10 allocates 20 bytes.
        // Appends never grow this array, so callers must size it for the longest content.
        this.bytes = new byte[encoding == 0 ? capacity << 1 : capacity];
        this.offset = 0;
        this.length = 0;
    }

    /** Internal copy routine. Handles 1<->2 byte encoding conversion. */
    private static int copyEncoded(byte[] src, int srcOff, byte[] dst, int dstOff, short charCount, int fromMode, int toMode)
    {
        // The return value is the byte count written in the destination encoding, e.g. 5
        // characters into two-byte mode gives 10.
        int byteCount = (toMode == 0) ? (charCount << 1) : charCount;

        // A one-byte source copied into a one-byte destination is a raw copy; only one-byte to
        // two-byte goes through the widening loop below.
        if (fromMode == toMode || (fromMode == 1 && toMode != 0))
        {
            System.arraycopy(src, srcOff, dst, dstOff, byteCount);
        }
        else
        {
            short ch;
            for (int i = srcOff; i < srcOff + charCount; i++)
            {
                ch = src[i];
                // Masking with 0xFF undoes sign extension, so bytes 128..255 are treated as codec
                // entries rather than negative values.
                if ((ch &= 0x00FF) > 127)
                {
                    ch = CharCodec.decode(ch);
                }
                // Two-byte mode stores characters big-endian, high byte first, matching charAt.
                dst[dstOff++] = (byte) (ch >> 8);
                dst[dstOff++] = (byte) ch;
            }
        }
        return byteCount;
    }

    /** Append another compact text */
    public final CompactText appendText(CompactText other)
    {
        if (!isMutable()) return this;

        int mode = flags & 127;
        int otherMode = other.flags & 127;
        // Appending is refused when the other text is two-byte and this one is one-byte, since
        // wide characters cannot be narrowed.
        if (otherMode != mode && otherMode != 1 && mode != 0)
        {
            return this;
        }

        int base;
        if (mode == 0)
        {
            base = this.length << 1;
        }
        else
        {
            base = this.length;
        }

        // The write position is offset plus the current length in bytes for this text's mode.
        int dstOff = offset + base;
        copyEncoded(other.bytes, other.offset, bytes, dstOff, other.length, otherMode, mode);
        this.length += other.length;
        return this;
    }

    /** Append a standard String */
    public final CompactText appendString(String s)
    {
        if (!isMutable()) return this;

        short start = this.length;
        // Length is raised before the loop; setCharAt itself does not check length, so it only has
        // to fit the buffer.
        this.length = (short) (this.length + s.length());
        for (int i = 0; i < s.length(); i++)
        {
            setCharAt(start + i, s.charAt(i));
        }
        return this;
    }

    /** Append an integer as digits */
    public final CompactText appendInt(int value)
    {
        if (!isMutable()) return this;

        // Eleven bytes hold the sign plus the ten digits of the most negative int.
        int size = 11;
        int i = size - 1;
        if (digitBuffer == null)
        {
            digitBuffer = new byte[size];
        }

        // index of the first significant digit
        int c = size - 1;
        // Widening to long before negating keeps Integer.MIN_VALUE from overflowing on negation.
        long v = value;
        if (value < 0) v = -v;

        // All eleven slots are filled; leading positions become '0' and c tracks the leftmost
        // nonzero digit. For 0, c stays at the last slot so one '0' is written.
        for (; i >= 0; i--)
        {
            // OR with 48 turns a digit 0..9 into its ASCII character, since 48 has no bits in
            // common with 0..9.
            digitBuffer[i] = (byte) (v % 10L | 48L);
            v /= 10L;
            c = digitBuffer[i] != '0' ? i : c;
        }

        if (value < 0)
        {
            c--;
            digitBuffer[c] = '-';
        }

        // Digits run from c to the buffer end, e.g. -42 gives c = 8 and three characters "-42".
        size -= c;
        short written = (short) size;

        int mode = flags & 127;
        int base;
        if (mode == 0)
        {
            base = this.length << 1;
        }
        else
        {
            base = this.length;
        }

        int dstOff = offset + base;
        copyEncoded(digitBuffer, c, bytes, dstOff, written, 1, mode);
        this.length += written;
        return this;
    }

    /** Set a character at the given index (handles encoding) */
    public final void setCharAt(int index, char ch)
    {
        if (!isMutable()) return;

        int mode = flags & 127;
        short val = (short) ch;
        // In one-byte mode characters above 127 are stored as their CharCodec code; two-byte mode
        // keeps the raw value.
        if (val > 127 && mode != 0)
        {
            val = CharCodec.encode(val);
        }

        int pos;
        if (mode == 0)
        {
            pos = index << 1;
        }
        else
        {
            pos = index;
        }
        // Offset is added after scaling the index, so offset is a byte position, not a character
        // index.
        pos += offset;

        if (mode == 0)
        {
            bytes[pos++] = (byte) (val >> 8);
        }
        bytes[pos] = (byte) val;
    }

    /** Get the character at index (handles encoding) */
    final short charAt(int index)
    {
        int mode = flags & 127;
        if (mode == 0)
        {
            int pos = (index << 1) + offset;
            return (short) ((bytes[pos] & 0xFF) << 8 | (bytes[pos + 1] & 0xFF));
        }
        else
        {
            return (short) (bytes[offset + index] & 0xFF);
        }
    }

    /**
     * Format this instance using positional arguments.
     * Inserts arguments into the format string when the sequence
     * backslash-'0' through backslash-'Z' is encountered; a doubled
     * backslash yields a single one.
     */
    public final CompactText format(CompactText[] args)
    {
        int mode = flags & 127;
        CompactText result = new CompactText();
        result.flags = (byte) mode;
        result.offset = 0;

        int totalLen = 0;
        for (int i = 0; i < args.length; i++)
        {
            if (args[i] != null)
            {
                // Each argument replaces a two-character escape, hence length minus 2 for the size
                // estimate.
                totalLen += args[i].length - 2;
                int argMode = args[i].flags & 127;
                // Any two-byte argument forces the result into two-byte mode so its characters are
                // not narrowed.
                if (argMode != result.flags && argMode != 1)
                {
                    result.flags = 0;
                }
            }
        }

        int outShift = (result.flags == 0) ? 1 : 0;
        // Estimates can go negative with short arguments; the buffers below grow on demand anyway.
        if (totalLen < 0) totalLen = 0;
        result.bytes = new byte[(totalLen + this.length) << outShift];

        int outPos = 0;
        int segStart = 0;
        int inShift = (mode == 0) ? 1 : 0;

        for (int i = 0; i < this.length; i++)
        {
            // Offset is shifted here along with the index, unlike setCharAt and charAt, which add
            // offset in bytes; results differ when offset is nonzero in two-byte mode.
            int srcPos = ((offset + i) << inShift);
            short ch;
            if (mode == 0)
            {
                ch = (short) (((bytes[srcPos] & 0xFF) << 8 | (bytes[srcPos + 1] & 0xFF)));
            }
            else
            {
                ch = (short) (bytes[srcPos] & 0xFF);
            }

            if (ch == '\\')
            {
                // copy plain segment before backslash
                short segLen = (short) (i - segStart);
                if ((outPos + (segLen << outShift)) > result.bytes.length)
                {
                    byte[] grow = new byte[outPos + (segLen << outShift)];
                    System.arraycopy(result.bytes, 0, grow, 0, outPos);
                    result.bytes = grow;
                }
                outPos += copyEncoded(bytes, offset + (segStart << inShift), result.bytes, outPos, segLen, mode, result.flags);

                // i is advanced past the backslash so the character after it is not scanned again
                // as plain text.
                segStart = i++;

                if (i < this.length)
                {
                    // The peek reads the character after the backslash directly from its byte
                    // position.
                    int peekPos = srcPos + (1 << inShift);
                    short next;
                    if (mode == 0)
                    {
                        next = (short) (((bytes[peekPos] & 0xFF) << 8 | (bytes[peekPos + 1] & 0xFF)));
                    }
                    else
                    {
                        next = (short) (bytes[peekPos] & 0xFF);
                    }

                    if (next == '\\')
                    {
                        // keep the second backslash as plain text
                        segStart = i;
                    }
                    else if (next >= 48 && next <= 90 && next - '0' < args.length && args[next - '0'] != null)
                    {
                        // Characters '0'..'Z' give indices 0..42; an escape with no argument there
                        // stays as plain text.
                        int argIdx = next - '0';

                        if ((outPos + (args[argIdx].length << outShift)) > result.bytes.length)
                        {
                            byte[] grow = new byte[outPos + (args[argIdx].length << outShift)];
                            System.arraycopy(result.bytes, 0, grow, 0, outPos);
                            result.bytes = grow;
                        }

                        outPos += copyEncoded(args[argIdx].bytes, args[argIdx].offset, result.bytes, outPos, args[argIdx].length, args[argIdx].flags & 127, result.flags);
                        // Both the backslash and the index character are skipped by starting the
                        // next segment after them.
                        segStart = i + 1;
                    }
                }
            }
        }

        // copy remaining tail
        short tailLen = (short) (this.length - segStart);
        if ((outPos + (tailLen << outShift)) > result.bytes.length)
        {
            byte[] grow = new byte[outPos + (tailLen << outShift)];
            System.arraycopy(result.bytes, 0, grow, 0, outPos);
            result.bytes = grow;
        }
        outPos += copyEncoded(bytes, offset + (segStart << inShift), result.bytes, outPos, tailLen, mode, result.flags);

        // trim to actual length
        if (outPos < result.bytes.length)
        {
            byte[] trimmed = new byte[outPos];
            System.arraycopy(result.bytes, 0, trimmed, 0, outPos);
            result.bytes = trimmed;
        }
        // Length in characters is recovered from bytes written, halving in two-byte mode.
        result.length = (short) (outPos >> outShift);

        return result;
    }

    /** Convert to a standard String (encoding-aware) */
    public final String toString()
    {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < this.length)
        {
            short val = this.charAt(i);
            char c = (char) val;
            // One-byte characters above 127 are CharCodec codes and are decoded back to Unicode
            // here.
            if (val > 127 && (this.flags & 127) != 0)
            {
                c = (char) CharCodec.decode(val);
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    public final int size()
    {
        return this.length;
    }

    /** Returns the current encoding mode (0 = 2-byte, 1 = 1-byte) */
    public final int getEncoding()
    {
        return this.flags & 127;
    }

    /** Format this text with the decimal digits of an integer as the only argument */
    public final CompactText concatInt(int value)
    {
        // The number becomes the only argument, so it appears only where this text contains a
        // backslash-'0' escape.
        return this.format(new CompactText[] { new CompactText(String.valueOf(value)) });
    }

    /** Format this text with a standard String as the only argument */
    public final CompactText concatString(String s)
    {
        return this.format(new CompactText[] { new CompactText(s) });
    }

    /** Set length (only if mutable) */
    public final void setLength(int newLen)
    {
        if (!isMutable()) return;
        // No bound check; a length past the buffer makes later reads go out of range.
        this.length = (short) newLen;
    }

    /** Lexicographic comparison */
    public final int compareTo(CompactText other)
    {
        int minLen = (this.length < other.length) ? this.length : other.length;
        int i = 0;
        while (i < minLen)
        {
            if (this.charAt(i) != other.charAt(i))
            {
                // Stored values are compared, so one-byte codec codes and two-byte Unicode values
                // do not compare as the same characters.
                return this.charAt(i) - other.charAt(i);
            }
            i++;
        }
        // When one text is a prefix of the other, the shorter one sorts first.
        return this.length != other.length ? (this.length - other.length) : 0;
    }

    private boolean isMutable()
    {
        if ((this.flags & 128) != 0)
        {
            return true;
        }
        return false;
    }
}
