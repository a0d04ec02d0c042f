package com.fenlerel.connect.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlerel.connect.common.api.Connect;
import com.fenlerel.connect.common.api.Files;
import com.fenlerel.connect.common.api.Profile;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.connect.common.io.CommandServer;
import com.fenlerel.connect.common.util.ApiHeaders;
import com.fenlerel.connect.common.util.params.Params;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's server, which can't be had: a small HTTP server on this machine (it
 * listens on the loopback address only). It answers the cloud client's commands (POST /api, a form
 * with "path", "command" and one field per parameter, dispatched by the first commit's
 * CommandServer) and serves the program's downloads (dictionaries, fonts) as plain files: a GET of
 * any other path gives the file of that path in the downloads folder; a query's values name a file
 * inside it (/getDictR.php?dict=en_US gives downloads/getDictR.php/en_US). Its data lie in one
 * folder on this machine. For a try (README): {@code CloudServer [--port 8090] [--data folder]}.
 */
public class CloudServer {

    private final HttpServer http;
    private final File dataDir;
    private final CommandServer commands;
    private final ObjectMapper mapper = new ObjectMapper();
    private CloudData data;
    /** The session token of the request being answered on this thread, and its account. */
    private final ThreadLocal<String> token = new ThreadLocal<>();
    private final ThreadLocal<CloudData.Account> account = new ThreadLocal<>();

    private CloudServer(HttpServer http, File dataDir) throws IOException {
        this.http = http;
        this.dataDir = dataDir;
        File state = new File(dataDir, "state.json");
        data = state.isFile() ? mapper.readValue(state, CloudData.class) : new CloudData();
        Accounts accounts = new Accounts(this);
        Chats chats = new Chats(this);
        this.commands = new CommandServer(executor(Connect.class, accounts), executor(Profile.class, accounts),
                executor(Files.class, new CloudFiles(this)), executor(com.mb.login.chat.ChatCommands.class, chats),
                executor(com.fenlerel.connect.common.api.Contacts.class, chats),
                executor(com.fenlerel.connect.common.api.Storage.class, new Bins(this)));
        new File(dataDir, "blobs").mkdirs();
        new File(dataDir, "streams").mkdirs();
        http.createContext("/api", this::api);
        http.createContext("/stream/", this::stream);
        http.createContext("/blob/", this::blob);
        http.createContext("/", this::download);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts a server on the port (0: any free one) keeping its data in the folder. */
    public static CloudServer start(int port, File dataDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        new File(dataDir, "downloads").mkdirs();
        CloudServer server = new CloudServer(http, dataDir);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** The address the program is pointed at (its setting "connect_server_url"). */
    public String getUrl() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    /** The folder whose files GET requests serve. */
    public File getDownloadsDir() {
        return new File(dataDir, "downloads");
    }

    /**
     * The commands of an api interface, answered by the methods of the same name of impl; a
     * command impl has no method for is answered faeNotImplemented.
     */
    private static Object executor(Class<?> api, Object impl) {
        return Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, (proxy, method, args) -> {
            Method target;
            try {
                target = impl.getClass().getDeclaredMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException e) {
                throw new ApiException(ApiErrorCode.faeNotImplemented, method.getName());
            }
            try {
                return target.invoke(impl, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    ObjectMapper mapper() {
        return mapper;
    }

    CloudData data() {
        return data;
    }

    /** Writes the data down; called (under the server's lock) after each change. */
    void save() {
        try {
            mapper.writeValue(new File(dataDir, "state.json"), data);
        } catch (IOException e) {
            throw new ApiException(e, ApiErrorCode.serverError);
        }
    }

    /** The signed-in account of the request; invalidToken when its token is unknown or expired. */
    CloudData.Account account() {
        CloudData.Account a = account.get();
        if (a == null)
            throw new ApiException(ApiErrorCode.invalidToken);
        return a;
    }

    /** The bytes of a file revision. */
    File blob(String revision) {
        return new File(new File(dataDir, "blobs"), revision);
    }

    /** The bytes sent so far to an upload stream. */
    File streamFile(String streamId) {
        return new File(new File(dataDir, "streams"), streamId);
    }

    /**
     * Takes the bytes of an upload (POST or PUT to the url of stream-create): the whole body, or
     * the piece a Content-Range header places ("bytes first-last/total").
     */
    private void stream(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/stream/".length());
        boolean known;
        synchronized (this) {
            known = data.streams.containsKey(id);
        }
        byte[] body = readAll(exchange.getRequestBody());
        if (!known || id.contains("/")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        long offset = 0;
        if (range != null && range.startsWith("bytes ") && !range.startsWith("bytes *"))
            offset = Long.parseLong(range.substring(6, range.indexOf('-')));
        try (RandomAccessFile file = new RandomAccessFile(streamFile(id), "rw")) {
            if (range == null)
                file.setLength(0);
            file.seek(offset);
            file.write(body);
        }
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    /** Gives a revision's bytes; a "Range: bytes=first-last" request gets that part (206, or 416 past the end). */
    private void blob(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/blob/".length());
        File file = blob(id);
        if (id.contains("/") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long length = file.length(), first = 0, last = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring(6).split("-", -1);
            first = Long.parseLong(ends[0]);
            if (!ends[1].isEmpty())
                last = Math.min(last, Long.parseLong(ends[1]));
            if (first >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(range != null ? 206 : 200, last - first + 1 > 0 ? last - first + 1 : -1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(first);
            byte[] buffer = new byte[64 * 1024];
            for (long left = last - first + 1; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0)
                    break;
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    String currentToken() {
        return token.get();
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String[]> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String tkn = exchange.getRequestHeaders().getFirst(ApiHeaders.ACCESS_TOKEN);
        synchronized (this) {
            CloudData.Session session = tkn == null ? null : data.sessions.get(tkn);
            boolean valid = session != null && session.validTo.after(new Date());
            token.set(valid ? tkn : null);
            account.set(valid ? data.accounts.get(session.accountId) : null);
        }
        byte[] body = commands.execute(Params.fromRequest(form)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String[] values : parseForm(query).values()) {
                for (String value : values) {
                    path += "/" + value;
                }
            }
        }
        File root = getDownloadsDir().getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            copy(in, out);
        }
    }

    static Map<String, String[]> parseForm(String text) {
        Map<String, List<String>> lists = new HashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            lists.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        Map<String, String[]> form = new HashMap<>();
        for (Map.Entry<String, List<String>> e : lists.entrySet()) {
            form.put(e.getKey(), e.getValue().toArray(new String[0]));
        }
        return form;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    /** For a try: {@code --port N} (default 8090), {@code --data FOLDER} (default cloud-data). */
    public static void main(String[] args) throws IOException {
        int port = 8090;
        File data = new File("cloud-data");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--port".equals(args[i]))
                port = Integer.parseInt(args[i + 1]);
            else if ("--data".equals(args[i]))
                data = new File(args[i + 1]);
        }
        CloudServer server = start(port, data.getAbsoluteFile());
        System.out.println("cloud stand-in server at " + server.getUrl() + ", data in " + data.getAbsolutePath()
                + ", downloads served from " + server.getDownloadsDir());
    }
}
