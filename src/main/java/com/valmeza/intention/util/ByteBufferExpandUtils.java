/*
 * Accumulates bytes in a heap ByteBuffer that starts at 1024 bytes and is swapped for a larger one
 * whenever the next byte would not fit. The content is handed out either as the flipped buffer or
 * as a byte array.
 */
package com.valmeza.intention.util;

import java.nio.ByteBuffer;

/**
 * 功能：ByteBuffer自动扩容工具类
 */
public class ByteBufferExpandUtils {
    private ByteBuffer byteBuffer = ByteBuffer.allocate(1024);

    public void putDataWithAutoExpand(byte[] newData) {
        for (int i = 0; i < newData.length; i++) {
            // Growth adds twice the incoming array length: with a full 1024-byte buffer and a
            // 10-byte newData, the new capacity is 1044. Flipping and then copying moves exactly
            // the bytes written so far, and the new buffer is left positioned after them.
            if (byteBuffer.position() + 1 > byteBuffer.capacity()) {
                // 如果ByteBuffer即将装满(即将溢出), 需要扩容
                ByteBuffer newByteBuffer = ByteBuffer.allocate(byteBuffer.capacity() + newData.length * 2);
                // 切换ByteBuffer为读取模式
                byteBuffer.flip();
                while(byteBuffer.hasRemaining()) {
                    newByteBuffer.put(byteBuffer.get()); // 转存数据到新ByteBuffer
                }
                byteBuffer = newByteBuffer;
            }
            byteBuffer.put(newData[i]); // 继续加载新的数据
        }
    }

    public ByteBuffer getReadableBuffer() {
        // 切换ByteBuffer为读取模式并返回
        byteBuffer.flip();
        return byteBuffer;
    }

    /**
     * Flips before reading, so the array length equals the write position at the moment of the
     * call; the buffer is left in read mode afterwards.
     */
    public byte[] getContentBytes() {
        byteBuffer.flip();
        byte[] array = new byte[byteBuffer.remaining()];
        byteBuffer.get(array);
        return array;
    }
}
