/*
 * Stand-in for the DNS-over-HTTPS providers, which can't be reached here. It answers RFC 8484
 * GET queries (?dns=, as OkHttp's DnsOverHttps sends them) with the A and AAAA records of a
 * name->address table that it is given, and with no answer for names it doesn't hold. OkHttp's
 * MockWebServer carries the HTTPS.
 */
package standin;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

public final class DnsOverHttpsServer extends Dispatcher {
    private static final int TYPE_A = 1;
    private static final int TYPE_AAAA = 28;

    public final MockWebServer server = new MockWebServer();
    private final Map<String, List<InetAddress>> table;

    public DnsOverHttpsServer(Map<String, List<InetAddress>> table) {
        this.table = table;
        server.setDispatcher(this);
    }

    @Override public MockResponse dispatch(RecordedRequest request) {
        String dns = request.getRequestUrl().queryParameter("dns");
        ByteString query = dns == null ? null : ByteString.decodeBase64(dns);
        // A POST query carries no dns parameter and gets 400 here, though RFC 8484 servers accept
        // POST as well as GET.
        if (query == null) return new MockResponse().setResponseCode(400);
        try {
            return new MockResponse()
                .setHeader("Content-Type", "application/dns-message")
                .setBody(answer(new Buffer().write(query)));
        } catch (IOException malformed) {
            return new MockResponse().setResponseCode(400);
        }
    }

    private Buffer answer(Buffer query) throws IOException {
        int id = query.readShort();
        query.skip(10);
        // The one question: its name as labels, then its type and class.
        Buffer question = new Buffer();
        StringBuilder name = new StringBuilder();
        for (int length = query.readByte() & 0xff; length != 0; length = query.readByte() & 0xff) {
            String label = query.readUtf8(length);
            name.append(name.length() == 0 ? "" : ".").append(label);
            question.writeByte(length).writeUtf8(label);
        }
        int type = query.readShort();
        question.writeByte(0).writeShort(type).writeShort(query.readShort());

        List<InetAddress> records = new ArrayList<>();
        for (InetAddress address : table.getOrDefault(name.toString().toLowerCase(), List.of())) {
            if ((address instanceof Inet4Address) == (type == TYPE_A) && (type == TYPE_A || type == TYPE_AAAA)) {
                records.add(address);
            }
        }
        // Header: same id, a recursive answer with no error, one question and the records.
        Buffer response = new Buffer()
            .writeShort(id).writeShort(0x8180).writeShort(1).writeShort(records.size()).writeShort(0).writeShort(0);
        response.writeAll(question);
        for (InetAddress address : records) {
            byte[] bytes = address.getAddress();
            // The name points back at the question's name at offset 12; class IN, TTL 60 s.
            response.writeShort(0xc00c).writeShort(type).writeShort(1).writeInt(60).writeShort(bytes.length).write(bytes);
        }
        return response;
    }
}
