package com.dorrezo.icosdk.ble.v2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Provides utility methods for manipulating and parsing byte messages.
 */
class ByteUtils {

    /**
     * Writes a byte to a buffer, returns a pointer to the next position in the buffer.
     * @param buffer the byte array to write the data to
     * @param data the data to write
     * @param startPos the position in the buffer to start writing
     * @return int next position on the buffer
     */
    public static int writeTo(byte[] buffer, byte data, int startPos) {
        // Throws ArrayIndexOutOfBoundsException if startPos is outside the buffer; the buffer is
        // not grown.
        buffer[startPos] = data;
        return startPos + 1;
    }

    /**
     * Writes 2-byte long integer to a buffer, returns a pointer to the next position in the buffer.
     * @param buffer the byte array to write the data to
     * @param data the data to write
     * @param startPos the position in the buffer to start writing
     * @return int next position on the buffer
     */
    public static int writeTo(byte[] buffer, short data, int startPos) {
        // Big-endian: 0x1234 is written as 0x12 and then 0x34.
        buffer[startPos] = (byte)(data >> 8);
        buffer[startPos + 1] = (byte)(data);
        return startPos + 2;
    }

    /**
     * Writes 4-byte long integer to a buffer, returns a pointer to the next position in the buffer.
     * @param buffer the byte array to write the data to
     * @param data the data to write
     * @param startPos the position in the buffer to start writing
     * @return int next position on the buffer
     */
    public static int writeTo(byte[] buffer, int data, int startPos) {
        // Big-endian, most significant byte first: 0x01020304 is written as 01 02 03 04.
        buffer[startPos] = (byte) (data >> 24);
        buffer[startPos + 1] = (byte)(data >> 16);
        buffer[startPos + 2] = (byte)(data >> 8);
        buffer[startPos + 3] = (byte)(data);
        return startPos + 4;
    }

    /**
     * Gets a sub array of bytes, rather than the entire byte array.
     * @param bytes The original byte array
     * @param from start position index
     * @param to end position index
     * @return the sub-array
     */
    public static byte[] subByte(byte[] bytes, int from, int to) {
        // An end past the array is clamped to its length, but from is not checked; a from greater
        // than the clamped end throws NegativeArraySizeException.
        int end = to > bytes.length ? bytes.length : to;
        // Result length is end - from, so to is exclusive: subByte(b, 1, 3) returns b[1] and b[2].
        byte[] buf = new byte[end - from];
        System.arraycopy(bytes,from,buf,0,end-from);
        return buf;
    }


    /**
     * Swaps the order of an array. Warning: This creates a copy process with all the caveats that come with it.
     * @param raw the input array
     * @return reversed byte array
     */
    public static byte[] swapOrder(byte[] raw) {
        byte[] swapped = new byte[raw.length];
        for (int i = 0; i < raw.length; i++) {
            // Index 0 takes the last element, so {1,2,3} becomes {3,2,1}.
            swapped[i] = raw[raw.length - (i + 1)];
        }
        return swapped;
    }


    /**
     * Converts a little-endian, 8-bit ByteArray to a hex {@code String}.
     * @param data the ByteArray to be read
     * @return a String representing a little-endian hex value of the input.
     */
    public static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        // Walks from the last byte to the first, so {0x01, 0xab} prints as "ab 01".
        for (int i = data.length - 1; i >= 0; i--) {
            int b = data[i] & 0xff;
            // Pads single-digit values so each byte is always two characters.
            if (b < 0x10)
                sb.append('0');
            sb.append(Integer.toHexString(b));
            // Separates bytes with a space but leaves none at the end; an empty array gives "".
            if (i > 0) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Converts a {@code List&lt;Byte&gt;} to a hex {@code String}, in list order.
     * @param data the {@code List&lt;Byte&gt;} to be read
     * @return a String representing the hex value of the input.
     */
    public static String hex(List<Byte> data) {
        // Unlike the array form this keeps list order and adds no separators, so [0x01, 0xab]
        // gives "01ab".
        StringBuilder sb = new StringBuilder();
        for (Byte a : data) {
            // Unboxes each element, so a null element in the list throws NullPointerException.
            int b = a & 0xff;

            if (b < 0x10)
                sb.append('0');
            sb.append(Integer.toHexString(b));

        }
        return sb.toString();
    }

    /**
     * Converts a {@code List&lt;Byte&gt;} into a {@code byte[]} since some libraries only take in a byte[].
     * @param data the input data of type {@code List&lt;Byte&gt;}
     * @return a byte[] representation of the input data.
     */
    public static byte[] toArr(List<Byte> data) {
        int size = data.size();
        byte[] arr = new byte[size];
        for (int i = 0; i < size; i++) {
            // Unboxing throws NullPointerException on a null element.
            arr[i] = data.get(i);
        }
        return arr;
    }

    /**
     * Reads the first byte as a signed integer.
     */
    public static int byteVal(byte[] data) {
        // Byte order does not affect a single-byte read; an empty array throws
        // BufferUnderflowException.
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Returns -128 to 127, so 0xff reads as -1.
        return bb.get();
    }

    /**
     * Reads a 2-byte little-endian integer as an unsigned integer.
     */
    public static int uInt(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Masking removes sign extension: bytes {0xff, 0xff} give 65535, not -1. Fewer than two
        // bytes throws IndexOutOfBoundsException.
        return 0xffff & bb.getShort(0);
    }

}
