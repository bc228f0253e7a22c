/*
 * Tests THttpVertxTransport against a local Vert.x HTTP server that decodes a Thrift binary call
 * by hand and answers with the sum of its fields. add builds a transport on a new HTTP client,
 * writes an "add" call with two i32 fields in the write callback, reads the i32 result in the read
 * callback, and waits for the outcome given to the completion handler. The server starts once per
 * class on a port chosen by the system.
 */
package co.pritevio.vertx.thrift;

import static org.junit.Assert.assertEquals;

import co.pritevio.vertx.VertxTestBase;

import io.vertx.core.AsyncResult;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerRequest;

import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TMemoryBuffer;
import org.apache.thrift.transport.TMemoryInputTransport;
import org.junit.BeforeClass;
import org.junit.Test;

public class THttpVertxTransportTest extends VertxTestBase {

  /**
   * Set once the server listens; read by each call to add.
   */
  private static int port;

  /** A Thrift-over-HTTP endpoint: /add answers the sum of the call's i32 fields, any other path 503. */
  private static void serve(HttpServerRequest request, Buffer body) throws TException {
    // Any path other than /add answers 503 with the body "down", which the failure test relies on.
    if (!request.path().equals("/add")) {
      request.response().setStatusCode(503).end("down");
      return;
    }
    TProtocol in = new TBinaryProtocol(new TMemoryInputTransport(body.getBytes()));
    TMessage call = in.readMessageBegin();
    in.readStructBegin();
    int sum = 0;
    // Reads field headers until STOP and adds each value as an i32; field ids are not checked, so
    // every field must be an i32.
    for (TField field = in.readFieldBegin(); field.type != TType.STOP; field = in.readFieldBegin()) {
      sum += in.readI32();
    }
    TMemoryBuffer reply = new TMemoryBuffer(64);
    TProtocol out = new TBinaryProtocol(reply);
    // The reply carries the call's name and sequence id with type REPLY.
    out.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
    out.writeStructBegin(new TStruct("add_result"));
    // The sum goes in field 0 named "success"; the client's read callback reads one field header
    // and then the i32, without checking the id.
    out.writeFieldBegin(new TField("success", TType.I32, (short) 0));
    out.writeI32(sum);
    out.writeFieldStop();
    out.writeStructEnd();
    out.writeMessageEnd();
    // The buffer's backing array can be longer than what was written, so only the first length()
    // bytes are sent.
    request.response().end(Buffer.buffer(reply.getArray()).slice(0, reply.length()));
  }

  @BeforeClass
  public static void startServer() throws Exception {
    CompletableFuture<HttpServer> listening = new CompletableFuture<>();
    vertx.createHttpServer()
        .requestHandler(request -> request.bodyHandler(body -> {
          try {
            serve(request, body);
          } catch (TException e) {
            // A body that fails to decode as a Thrift call gets a 400.
            request.response().setStatusCode(400).end();
          }
        }))
        .listen(0, "127.0.0.1", ar -> listening.complete(ar.result()));
    port = listening.get(10, TimeUnit.SECONDS).actualPort();
  }

  private static AsyncResult<Integer> add(String path, int a, int b) throws Exception {
    THttpVertxTransport transport = new THttpVertxTransport(vertx.createHttpClient(), "test");
    TProtocol protocol = new TBinaryProtocol(transport);
    CompletableFuture<AsyncResult<Integer>> done = new CompletableFuture<>();
    // execute takes the URL, a callback that writes the call, a callback that reads the result,
    // and a handler for the outcome.
    transport.execute(new URL("http://127.0.0.1:" + port + path), () -> {
      protocol.writeMessageBegin(new TMessage("add", TMessageType.CALL, 1));
      protocol.writeStructBegin(new TStruct("add_args"));
      protocol.writeFieldBegin(new TField("a", TType.I32, (short) 1));
      protocol.writeI32(a);
      protocol.writeFieldBegin(new TField("b", TType.I32, (short) 2));
      protocol.writeI32(b);
      protocol.writeFieldStop();
      protocol.writeStructEnd();
      protocol.writeMessageEnd();
    }, () -> {
      protocol.readMessageBegin();
      protocol.readStructBegin();
      protocol.readFieldBegin();
      return protocol.readI32();
    }, done::complete);
    return done.get(10, TimeUnit.SECONDS);
  }

  @Test
  public void callIsPostedAndTheReplyReadBack() throws Exception {
    // 2 + 3 = 5, read back through the reply's i32 field.
    assertEquals(Integer.valueOf(5), add("/add", 2, 3).result());
  }

  @Test
  public void nonOkStatusFailsTheCall() throws Exception {
    // The 503 from a non-/add path must fail the call with the status code and its reason phrase
    // in the message.
    assertEquals("Fail with code 503 - Service Unavailable", add("/down", 2, 3).cause().getMessage());
  }
}
