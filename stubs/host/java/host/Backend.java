// Stand-in for the app's backend server (not available): a small NanoHTTPD server on loopback that
// keeps users, SMS codes, sessions and uploads in memory and answers {"code", "msg", "data"}.
// Run alone with: java host.Backend <port>
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Backend extends NanoHTTPD {
    private final SecureRandom random = new SecureRandom();
    private final File firmwareDir;
    public final Map<String, String> passwords = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, String> codes = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<>());
    /** One line per feedback, status upload and upgrade log, as printed. */
    public final List<String> records = Collections.synchronizedList(new ArrayList<>());
    /** Answer every /status with a failure while set (a server that refuses uploads). */
    public volatile boolean refuseStatus;
    /** Drop the connection in the middle of every firmware download while set. */
    public volatile boolean breakDownloads;
    /** Answer every firmware download with 404 while set. */
    public volatile boolean refuseDownloads;

    public Backend(int port, File firmwareDir) throws IOException {
        super("127.0.0.1", port);
        this.firmwareDir = firmwareDir;
        start(SOCKET_READ_TIMEOUT, true);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/host/firmware"));
        System.out.println("backend on " + backend.baseUrl());
        Thread.currentThread().join();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Map<String, String> params = session.getParms();
        String phone = sessions.get(String.valueOf(session.getHeaders().get("x-jwt")));
        try {
            // the body is read first, so a refused request leaves nothing on a kept-alive connection
            JSONObject body = Method.POST.equals(session.getMethod()) ? body(session) : null;
            switch (uri) {
                case "/app_user/sms": {
                    String number = params.get("phone");
                    String code = String.format("%06d", random.nextInt(1000000));
                    codes.put(number, code);
                    System.out.println("SMS to " + number + ": " + code);
                    return ok(null, openSession(number));
                }
                case "/app_user/sign_in": {
                    String username = params.get("username");
                    if (params.get("password") != null && params.get("password").equals(passwords.get(username))) {
                        return ok(null, openSession(username));
                    }
                    return fail(401, "用户名或密码错误");
                }
                default:
                    break;
            }
            if (uri.startsWith("/firmware/files/")) {
                File file = new File(firmwareDir, uri.substring("/firmware/files/".length()));
                if (!file.isFile() || refuseDownloads) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "文件不存在");
                }
                InputStream bytes = new FileInputStream(file);
                if (breakDownloads) {
                    bytes = new SequenceInputStream(new ByteArrayInputStream(new byte[8]), new InputStream() {
                        @Override
                        public int read() throws IOException {
                            throw new IOException("connection dropped");
                        }
                    });
                }
                return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", bytes, file.length());
            }
            if (phone == null) {
                return fail(401, "请先登录");
            }
            switch (uri) {
                case "/app_user/sms_sign_in":
                    if (!String.valueOf(params.get("captcha")).equals(codes.get(phone))) {
                        return fail(400, "验证码错误");
                    }
                    codes.remove(phone);
                    return ok(passwords.containsKey(phone), openSession(phone));
                case "/app_user/register":
                    passwords.put(phone, body.getString("password"));
                    return ok(null, null);
                case "/app_user/feedback":
                    return record("feedback", phone, body);
                case "/status":
                    if (refuseStatus) {
                        records.add("refused status " + phone);
                        return fail(503, "服务繁忙");
                    }
                    return record("status", phone, body);
                case "/firmware/upgrade_log":
                    return record("upgrade_log", phone, body);
                case "/firmware": {
                    File[] images = firmwareDir.listFiles((dir, name) -> name.endsWith(".bin"));
                    if (images == null || images.length == 0) {
                        return fail(404, "没有固件");
                    }
                    String name = images[0].getName();
                    Map<String, Object> data = new LinkedHashMap<>();
                    data.put("version", name.substring(0, name.length() - 4));
                    data.put("rawPath", baseUrl() + "/firmware/files/" + name);
                    return ok(data, null);
                }
                default:
                    return fail(404, "接口不存在");
            }
        } catch (IOException e) {
            return fail(500, "服务器错误");
        }
    }

    private String openSession(String phone) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, phone);
        return token;
    }

    /** The JSON body, read as UTF-8 whatever the content type says. */
    private JSONObject body(IHTTPSession session) throws IOException {
        byte[] bytes = new byte[Integer.parseInt(session.getHeaders().getOrDefault("content-length", "0"))];
        new DataInputStream(session.getInputStream()).readFully(bytes);
        return JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
    }

    private Response record(String kind, String phone, JSONObject body) {
        String line = kind + " " + phone + ": " + body.toJSONString();
        System.out.println(line);
        records.add(line);
        return ok(null, null);
    }

    private Response ok(Object data, String token) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("code", 200);
        json.put("msg", "success");
        json.put("data", data);
        Response response = newFixedLengthResponse(Response.Status.OK, "application/json", JSON.toJSONString(json, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue));
        if (token != null) {
            response.addHeader("X-JWT", token);
        }
        return response;
    }

    private Response fail(int code, String msg) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("code", code);
        json.put("msg", msg);
        json.put("data", null);
        return newFixedLengthResponse(Response.Status.OK, "application/json", JSON.toJSONString(json, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue));
    }
}
