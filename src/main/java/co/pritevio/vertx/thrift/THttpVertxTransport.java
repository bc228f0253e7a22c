/*
 * Adapts Thrift's blocking TTransport to a Vert.x HTTP client so a Thrift call can run
 * asynchronously. The execute method runs the caller's send callback, which serializes a request
 * into an in-memory buffer through write, and then POSTs that buffer to the given URL. When a 200
 * response body has fully arrived, it becomes the read buffer, and the receive callback decodes
 * the reply through read. The result or failure goes to the handler. The two buffer fields are
 * per-instance state that each execute call replaces.
 */
package co.pritevio.vertx.thrift;

import io.netty.buffer.ByteBuf;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpClientResponse;

import java.net.URL;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class THttpVertxTransport extends TTransport {
    private final Logger logger = LoggerFactory.getLogger(THttpVertxTransport.class);

    private final HttpClient client;
    private final String userAgent;

    /**
     * Stays null until the first execute, so write rejects bytes and isOpen reports false before
     * any call.
     */
    private Buffer reqBuffer;
    /**
     * Assigned only when a 200 response body ends, just before receive runs; read consumes it.
     */
    private ByteBuf resBuffer;

    @FunctionalInterface
    public interface Send {
        void send() throws TException;
    }

    @FunctionalInterface
    public interface Receive<R> {
        R receive() throws TException;
    }

    public THttpVertxTransport(HttpClient client, String userAgent) {
        this.client = client;
        this.userAgent = userAgent;
    }

    public <T> void execute(URL url, Send send, Receive<T> receive, Handler<AsyncResult<T>> handler) {
        // Attempt to write the thrift
        reqBuffer = Buffer.buffer(255);
        try {
            send.send();
        } catch (Exception e) {
            // Serialization failures reach the handler synchronously, and no HTTP request is made.
            handler.handle(Future.failedFuture(e));
            return;
        }
        // This case is thrown to the caller instead of being passed to the handler.
        if (reqBuffer == null || reqBuffer.length() == 0) {
            throw new IllegalStateException("Thrift send operation did not call thrift send methods");
        }

        // Make the post
        HttpClientRequest request = client.postAbs(url.toString());
        String uri = request.uri();
        logger.debug("Sending thrift request to {}", uri);
        request.putHeader("Content-Type", "application/x-thrift");
        request.putHeader("Accept", "application/x-thrift");
        if (userAgent != null) {
            request.putHeader("User-Agent", userAgent);
        }
        // Wrapping the handler in a future lets the isComplete checks stop a late request
        // exception from completing it a second time.
        Future<T> future = Future.future();
        future.setHandler(handler);
        request.exceptionHandler(t -> {
            logger.debug("Exception from thrift request to {}", uri, t);
            if (!future.isComplete()) future.fail(t);
        });
        request.handler(res -> {
            // Any non-200 status fails at once; the body is read only so it can be logged.
            if (res.statusCode() != 200) {
                future.fail(new RuntimeException("Fail with code " + res.statusCode() + " - " + res.statusMessage()));
                if (logger.isDebugEnabled()) {
                    res.bodyHandler(buffer -> {
                        logger.debug("Thrift response from {} (status={}): {}", uri, res.statusCode(), buffer.toString());
                    });
                }
                return;
            }
            logger.debug("Headers of Thrift response from {} - {}", uri, res.headers().entries());
            Buffer body = Buffer.buffer();
            // Chunks are accumulated, because receive can only decode once the whole body is
            // present.
            res.handler(body::appendBuffer);
            res.endHandler(v -> {
                // The reader index starts at 0, so read consumes the body from its first byte.
                resBuffer = body.getByteBuf();
                logger.debug("Thrift response from {} received and translating", uri);
                try {
                    future.complete(receive.receive());
                } catch (Exception e) {
                    if (!future.isComplete()) future.fail(e);
                }
            });
        });
        // All handlers are registered before this line, so the response cannot arrive unobserved.
        request.end(reqBuffer);
    }

    @Override
    public boolean isOpen() {
        // Being open means an execute has started; open and close do nothing.
        return reqBuffer != null;
    }

    @Override
    public void open() throws TTransportException {
        // no-op
    }

    @Override
    public void close() {
        // no-op
    }

    @Override
    public int read(byte[] bytes, int off, int len) throws TTransportException {
        // Returns -1 once the body is drained; for example, with 10 readable bytes and len 4, it
        // copies 4 and leaves 6.
        if (resBuffer.readableBytes() == 0) return -1;
        int canRead = Math.min(len, resBuffer.readableBytes());
        resBuffer.readBytes(bytes, off, canRead);
        return canRead;
    }

    @Override
    public void write(byte[] bytes, int off, int len) throws TTransportException {
        // Bytes can only be written after execute has created the request buffer.
        if (reqBuffer == null) throw new TTransportException("Transport not yet executed");
        reqBuffer.appendBytes(bytes, off, len);
    }
}
