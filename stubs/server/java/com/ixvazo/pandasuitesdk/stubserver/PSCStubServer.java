// Stand-in for the SDK's backend (the real one can't be had here): one port that answers the HTTP
// endpoints the SDK calls and carries its Socket.IO traffic (netty-socketio), working from the data
// in a folder (stubs/server/data: backend.json, projects/<id>.json, files/<resource>, icons/<id>.png).
// Accounts sign in with their password and get a session cookie; publications, channels (by token)
// and project metadata are served from the data; a zip of resources is built on demand and
// announced on the Popeye socket channel; publishing a publication dates it anew and tells the
// global socket channels of its users.
//
// Run: java -cp <test class path> com.ixvazo.pandasuitesdk.stubserver.PSCStubServer <port> <data folder>
package com.ixvazo.pandasuitesdk.stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PSCStubServer {
    static final String SESSION_COOKIE = "_pandasuite_session";
    private static final ObjectMapper JSON = new ObjectMapper();

    private final File dataDir;
    private final SocketIOServer socketServer;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public PSCStubServer(int port, File dataDir) {
        this.dataDir = dataDir;
        Configuration configuration = new Configuration();
        configuration.setHostname("127.0.0.1");
        configuration.setPort(port);
        configuration.setMaxHttpContentLength(16 * 1024 * 1024);
        SocketConfig socketConfig = new SocketConfig();
        socketConfig.setReuseAddress(true);
        configuration.setSocketConfig(socketConfig);
        socketServer = new SocketIOServer(configuration);
        socketServer.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addAfter(HTTP_ENCODER, "psc-api", new ApiHandler());
            }
        });
        socketServer.addEventListener("register", String.class, new DataListener<String>() {
            public void onData(SocketIOClient client, String data, com.corundumstudio.socketio.AckRequest ack) throws Exception {
                for (Object channel : (List) JSON.readValue(data, Map.class).get("channels")) {
                    client.joinRoom((String) channel);
                }
            }
        });
        socketServer.addEventListener("unregister", String.class, new DataListener<String>() {
            public void onData(SocketIOClient client, String data, com.corundumstudio.socketio.AckRequest ack) throws Exception {
                for (Object channel : (List) JSON.readValue(data, Map.class).get("channels")) {
                    client.leaveRoom((String) channel);
                }
            }
        });
        socketServer.addEventListener("echo", String.class, new DataListener<String>() {
            public void onData(SocketIOClient client, String data, com.corundumstudio.socketio.AckRequest ack) throws Exception {
                Map message = JSON.readValue(data, Map.class);
                for (Object channel : (List) message.get("channels")) {
                    sendToChannel((String) channel, (String) message.get("message"));
                }
            }
        });
    }

    public static void main(String[] args) throws Exception {
        PSCStubServer server = new PSCStubServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("[stub server] listening on 127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }

    public void start() {
        socketServer.start();
    }

    public void stop() {
        socketServer.stop();
    }

    /**
     * Sends a Socket.IO "message" {channel, data} to the clients registered on channel.
     */
    public void sendToChannel(String channel, String data) {
        Map<String, String> message = new LinkedHashMap<>();
        message.put("channel", channel);
        message.put("data", data);
        socketServer.getRoomOperations(channel).sendEvent("message", message);
    }

    /** Whether a client is registered on channel. */
    public boolean isListening(String channel) {
        return !socketServer.getRoomOperations(channel).getClients().isEmpty();
    }

    // -------------------------------------------------------------------------------------------
    // Data
    // -------------------------------------------------------------------------------------------

    private synchronized Map backend() throws IOException {
        return JSON.readValue(new File(dataDir, "backend.json"), LinkedHashMap.class);
    }

    private synchronized void saveBackend(Map backend) throws IOException {
        JSON.writerWithDefaultPrettyPrinter().writeValue(new File(dataDir, "backend.json"), backend);
    }

    private static Map find(Map backend, String collection, String key, Object value) {
        for (Object item : (List) backend.get(collection)) {
            if (value != null && value.equals(((Map) item).get(key))) {
                return (Map) item;
            }
        }
        return null;
    }

    private static List<Map> publications(Map backend, List ids) {
        List<Map> result = new ArrayList<>();
        for (Object id : ids == null ? new ArrayList() : ids) {
            Map publication = find(backend, "publications", "_id", id);
            if (publication != null) {
                result.add(publication);
            }
        }
        return result;
    }

    /** The account fields a client sees. */
    private static Map publicUser(Map user) {
        Map result = new LinkedHashMap(user);
        result.remove("password");
        result.remove("publications");
        result.remove("shared_publications");
        return result;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Publishes a publication again: it is dated now, and the global socket channel of every user
     * who has it is told of the update.
     */
    public void publish(String publicationId) throws IOException {
        Map backend = backend();
        Map publication = find(backend, "publications", "_id", publicationId);
        Map<String, String> date = new LinkedHashMap<>();
        date.put("dev", now());
        date.put("prod", date.get("dev"));
        publication.put("last_updated_at", date);
        saveBackend(backend);
        Map<String, Object> update = new LinkedHashMap<>();
        update.put("key", "update");
        update.put("publication", publication);
        for (Object user : (List) backend.get("users")) {
            List owned = new ArrayList((List) ((Map) user).get("publications"));
            owned.addAll((List) ((Map) user).get("shared_publications"));
            if (owned.contains(publicationId)) {
                sendToChannel((String) ((Map) user).get("_id"), JSON.writeValueAsString(update));
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    // HTTP
    // -------------------------------------------------------------------------------------------

    private static final class Response {
        final HttpResponseStatus status;
        final byte[] body;
        final String type;
        String cookie;

        Response(HttpResponseStatus status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        static Response json(HttpResponseStatus status, Object value) throws IOException {
            return new Response(status, JSON.writeValueAsBytes(value), "application/json");
        }

        static Response status(HttpResponseStatus status) {
            return new Response(status, status.reasonPhrase().getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private String sessionUser(FullHttpRequest request) {
        String cookies = request.headers().get(HttpHeaderNames.COOKIE);
        if (cookies != null) {
            for (String cookie : cookies.split(";\\s*")) {
                if (cookie.startsWith(SESSION_COOKIE + "=")) {
                    return sessions.get(cookie.substring(SESSION_COOKIE.length() + 1));
                }
            }
        }
        return null;
    }

    Response handle(FullHttpRequest request) throws IOException {
        String path = new QueryStringDecoder(request.uri()).path();
        Map backend = backend();
        Matcher m;

        if (request.method() == HttpMethod.POST && path.equals("/users/sign_in.json")) {
            Map credentials = (Map) JSON.readValue(request.content().toString(StandardCharsets.UTF_8), Map.class).get("user");
            String email = credentials == null ? null : (String) credentials.get("email");
            if (email == null || email.isEmpty()) {
                return Response.json(HttpResponseStatus.UNPROCESSABLE_ENTITY, error("email can't be blank"));
            }
            Map user = find(backend, "users", "email", email);
            if (user == null || !user.get("password").equals(credentials.get("password"))) {
                return Response.json(HttpResponseStatus.UNAUTHORIZED, error("Invalid email or password."));
            }
            String token = UUID.randomUUID().toString();
            sessions.put(token, (String) user.get("_id"));
            Response response = Response.json(HttpResponseStatus.OK, publicUser(user));
            response.cookie = SESSION_COOKIE + "=" + token + "; path=/; HttpOnly";
            return response;
        }
        if ((m = match("/data/resource/([^/]+?)(-2x_\\w+)?", path)) != null) {
            File icon = new File(dataDir, "icons/" + m.group(1) + ".png");
            return icon.isFile() ? new Response(HttpResponseStatus.OK, Files.readAllBytes(icon.toPath()), "image/png") : Response.status(HttpResponseStatus.NOT_FOUND);
        }
        if ((m = match("/(?:data/)?assets/get_all/([^/]+?)(?:/\\d+)?\\.json", path)) != null) {
            File metadata = new File(dataDir, "projects/" + m.group(1) + ".json");
            return metadata.isFile() ? new Response(HttpResponseStatus.OK, Files.readAllBytes(metadata.toPath()), "application/json") : Response.status(HttpResponseStatus.NOT_FOUND);
        }
        if ((m = match("/api/channels/get_publications_by_channel/([^/]+)/([^/]+)\\.json", path)) != null) {
            Map channel = find(backend, "channels", "_id", m.group(2));
            if (channel == null || !channel.get("token").equals(m.group(1))) {
                return Response.json(HttpResponseStatus.FORBIDDEN, error("unknown channel"));
            }
            Map<String, Object> result = new LinkedHashMap<>();
            Map publicChannel = new LinkedHashMap(channel);
            List<Map> listed = new ArrayList<>();
            for (Object id : (List) channel.get("publications")) {
                listed.add(Collections.singletonMap("publication_id", id));
            }
            publicChannel.put("publications", listed);
            result.put("channel", publicChannel);
            result.put("publications", publications(backend, (List) channel.get("publications")));
            return Response.json(HttpResponseStatus.OK, result);
        }
        if ((m = match("/data/zips/([0-9a-f]+)", path)) != null) {
            File zip = new File(dataDir, "zips/" + m.group(1) + ".zip");
            return zip.isFile() ? new Response(HttpResponseStatus.OK, Files.readAllBytes(zip.toPath()), "application/zip") : Response.status(HttpResponseStatus.NOT_FOUND);
        }
        if (request.method() == HttpMethod.POST && (m = match("/api/popeye/zips/([0-9a-f]+)", path)) != null) {
            String md5 = m.group(1);
            if (new File(dataDir, "zips/" + md5 + ".zip").isFile()) {
                return Response.status(HttpResponseStatus.OK);
            }
            List zips = (List) JSON.readValue(request.content().toString(StandardCharsets.UTF_8), Map.class).get("zips");
            buildZipLater(md5, zips);
            return Response.status(HttpResponseStatus.ACCEPTED);
        }
        if ((m = match("/(?:data/)?assets/dataproviders/get/([^/]+)\\.json", path)) != null) {
            Map provider = find(backend, "dataproviders", "_id", m.group(1));
            return provider != null ? Response.json(HttpResponseStatus.OK, provider) : Response.status(HttpResponseStatus.NOT_FOUND);
        }

        // signed-in requests
        String userId = sessionUser(request);
        Map user = find(backend, "users", "_id", userId);
        if (user == null) {
            return Response.json(HttpResponseStatus.UNAUTHORIZED, error("You need to sign in before continuing."));
        }
        if (path.equals("/users/get.json")) {
            return Response.json(HttpResponseStatus.OK, publicUser(user));
        }
        if (path.equals("/api/publications/get_by_user.json")) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("publications", publications(backend, (List) user.get("publications")));
            result.put("shared_publications", publications(backend, (List) user.get("shared_publications")));
            return Response.json(HttpResponseStatus.OK, result);
        }
        if ((m = match("/admin_new/publications/confirm_share/([^/]+)/(accepted|rejected)/([^/]+)/([^/]+)", path)) != null) {
            Map sharing = null;
            for (Object item : (List) backend.get("sharings")) {
                Map candidate = (Map) item;
                if (candidate.get("publication").equals(m.group(1)) && candidate.get("recipient").equals(m.group(3)) && candidate.get("token").equals(m.group(4))) {
                    sharing = candidate;
                }
            }
            if (sharing == null || !m.group(3).equals(user.get("email"))) {
                return Response.json(HttpResponseStatus.FORBIDDEN, error("invalid sharing"));
            }
            ((List) backend.get("sharings")).remove(sharing);
            if (m.group(2).equals("accepted")) {
                ((List) user.get("shared_publications")).add(m.group(1));
            }
            saveBackend(backend);
            return Response.json(HttpResponseStatus.OK, publicUser(user));
        }
        return Response.status(HttpResponseStatus.NOT_FOUND);
    }

    private static Matcher match(String pattern, String path) {
        Matcher matcher = Pattern.compile(pattern).matcher(path);
        return matcher.matches() ? matcher : null;
    }

    private static Map<String, String> error(String message) {
        Map<String, String> error = new HashMap<>();
        error.put("error", message);
        return error;
    }

    /**
     * Builds the zip of the asked resources in the background and announces "success" (or
     * "failure" when a resource is missing) on the Popeye channel named by its hash.
     */
    private void buildZipLater(final String md5, final List names) {
        new Thread(new Runnable() {
            public void run() {
                String result = "success";
                try {
                    File zips = new File(dataDir, "zips");
                    zips.mkdirs();
                    File temp = new File(zips, md5 + ".part");
                    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(temp.toPath()))) {
                        for (Object name : names) {
                            zip.putNextEntry(new ZipEntry((String) name));
                            zip.write(resource((String) name));
                            zip.closeEntry();
                        }
                    }
                    Files.move(temp.toPath(), new File(zips, md5 + ".zip").toPath());
                } catch (IOException e) {
                    System.err.println("[stub server] zip " + md5 + ": " + e);
                    result = "failure";
                }
                // the client registers the channel while the zip is being built: tell it once it
                // listens (it also asks again after a while)
                for (int i = 0; i < 300 && !isListening(md5); i++) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                sendToChannel(md5, result);
            }
        }, "stub-zip-" + md5).start();
    }

    /**
     * A resource's bytes; "x.zip" is the zip of the folder "x-extract".
     */
    private byte[] resource(String name) throws IOException {
        File file = new File(dataDir, "files/" + name);
        if (file.isFile()) {
            return Files.readAllBytes(file.toPath());
        }
        File folder = new File(dataDir, "files/" + name.replaceAll("\\.zip$", "-extract"));
        if (!name.endsWith(".zip") || !folder.isDirectory()) {
            throw new IOException("missing resource " + name);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File entry : folder.listFiles()) {
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(Files.readAllBytes(entry.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @ChannelHandler.Sharable
    private final class ApiHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (!(msg instanceof FullHttpRequest) || ((FullHttpRequest) msg).uri().startsWith("/socket.io")) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest request = (FullHttpRequest) msg;
            Response response;
            try {
                response = handle(request);
            } catch (Exception e) {
                System.err.println("[stub server] " + request.uri() + ": " + e);
                response = Response.status(HttpResponseStatus.INTERNAL_SERVER_ERROR);
            } finally {
                request.release();
            }
            FullHttpResponse http = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, response.status, Unpooled.wrappedBuffer(response.body));
            http.headers().set(HttpHeaderNames.CONTENT_TYPE, response.type);
            http.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.body.length);
            // one request per connection: clients must not keep it for the next one
            http.headers().set(HttpHeaderNames.CONNECTION, "close");
            if (response.cookie != null) {
                http.headers().set(HttpHeaderNames.SET_COOKIE, response.cookie);
            }
            ctx.writeAndFlush(http).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
