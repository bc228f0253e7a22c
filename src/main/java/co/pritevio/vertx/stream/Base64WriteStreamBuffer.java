/*
 * Base64-encodes everything written to it and forwards the encoded bytes to a wrapped Vert.x
 * WriteStream. Raw bytes go from write into a commons-codec Base64OutputStream, and its output
 * lands in an inner OutputStream adapter that writes each chunk to the target as a Buffer. Flow
 * control and error handling are delegated to the target, and close must be called to emit the
 * final encoded bytes.
 */
package co.pritevio.vertx.stream;

import io.netty.buffer.Unpooled;
import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.streams.WriteStream;

import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;

import org.apache.commons.codec.binary.Base64OutputStream;

/**
 * Encodes the data written to it as base64 and writes the result to the wrapped stream.
 */
public abstract class Base64WriteStreamBuffer implements WriteStream<Buffer> {
    private final WriteStream<Buffer> out;
    private final Base64OutputStream base64OutputStream;

    public Base64WriteStreamBuffer(WriteStream<Buffer> out) {
        this.out = out;
        // The adapter turns the encoder's byte output into Buffers on the wrapped stream; the true
        // argument makes Base64OutputStream encode rather than decode.
        base64OutputStream = new Base64OutputStream(new OutputStream() {
            @Override
            public void write(@Nonnull byte[] b, int off, int len) throws IOException {
                out.write(Buffer.buffer(Unpooled.wrappedBuffer(b, off, len)));
            }

            @Override
            public void write(int b) throws IOException {
                // A single byte is masked to its low eight bits and sent through the array
                // overload, so every output path ends in one out.write call.
                write(new byte[]{(byte) (b & 0xff)}, 0, 1);
            }

        }, true);
    }

    @Override
    public WriteStream<Buffer> exceptionHandler(Handler<Throwable> handler) {
        this.out.exceptionHandler(handler);
        return this;
    }

    @Override
    public WriteStream<Buffer> write(Buffer buffer) {
        try {
            // Drains all readable bytes of the buffer into the encoder. Input that does not fill a
            // group of three bytes stays in the encoder until more arrives or close is called.
            buffer.getByteBuf().readBytes(base64OutputStream, buffer.length());
        } catch (IOException ignore) {
        }
        return this;
    }

    @Override
    public WriteStream<Buffer> setWriteQueueMaxSize(int maxSize) {
        this.out.setWriteQueueMaxSize(maxSize);
        return this;
    }

    @Override
    public boolean writeQueueFull() {
        // Reports the target's queue, which holds encoded bytes: about four for every three bytes
        // written here.
        return this.out.writeQueueFull();
    }

    @Override
    public WriteStream<Buffer> drainHandler(Handler<Void> handler) {
        this.out.drainHandler(handler);
        return this;
    }

    /**
     * Closing the encoder flushes the last partial group and its padding to the target; the
     * adapter's close is the inherited one, so the wrapped stream itself is not ended.
     */
    public void close() {
        try {
            this.base64OutputStream.close();
        } catch (IOException ignore) {
        }
    }
}
