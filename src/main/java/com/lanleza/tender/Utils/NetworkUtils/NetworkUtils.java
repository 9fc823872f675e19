/*
 * Sends the app's HTTP requests to one base address and turns every reply into a four-key map. GET
 * and POST use a GetType or PostType constant to pick query parameters or JSON body fields from
 * the caller's map, attach the x-jwt token where that type needs it, read the body, and judge the
 * outcome by the JSON "code" field. The private result method packages each outcome as state,
 * x_jwt, msg and data. The base address is read once, when the class loads, from the system
 * property tender.baseUrl or else from Constants.BASE_URL.
 */
package com.lanleza.tender.Utils.NetworkUtils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.github.kevinsawicki.http.HttpRequest;
import com.lanleza.tender.Constans.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtils {

    //单例模式
    private static NetworkUtils sharedInstance = null;

    /**
     * Lazily creates the shared instance; the lock is taken on every call, so two threads racing
     * on first use still get the same object.
     */
    public static NetworkUtils getInstance() {
        synchronized (NetworkUtils.class) {
            if (sharedInstance == null) {
                sharedInstance = new NetworkUtils();
            }
        }
        return sharedInstance;
    }

    //基准地址（系统属性 tender.baseUrl 可指向其他服务器）
    private static final String BASE_URL = System.getProperty("tender.baseUrl", Constants.BASE_URL);

    /**
     * Builds a GET URL for the given type from keys in map, sends it and returns the map from
     * result. The map must hold every key the type reads; a missing key throws
     * NullPointerException from toString, and neither catch block handles it.
     */
    public Map<String, Object> GET(@GetType.GetTypeDef int type, @NonNull String path, @NonNull Map<String, Object> map) {
        // Stays empty for a type outside the four constants, because the default branch sets
        // nothing.
        String url = "";

        switch (type) {
            case GetType.GET_TYPE_SMS:     //获取验证码
                // Uri.encode percent-escapes the value so characters in it can't break the query;
                // for example "a+b c" becomes "a%2Bb%20c".
                url = BASE_URL + path + "?phone=" + Uri.encode(map.get("phoneNumber").toString());
                break;
            case GetType.GET_TYPE_SMS_SIGN_IN:     //使用验证码登录
                url = BASE_URL + path + "?captcha=" + Uri.encode(map.get("verification").toString());
                break;
            case GetType.GET_TYPE_SIGN_IN:     //登录
                // Username and password both go into the query string, each encoded separately and
                // joined with '&'.
                url = BASE_URL + path + "?username=" + Uri.encode(map.get("phoneNumber").toString()) + "&password=" + Uri.encode(map.get("password").toString());
                break;
            case GetType.GET_TYPE_FIRMWARE:     //获取固件
                // The firmware request carries no query parameters; only the path is appended.
                url = BASE_URL + path;
                break;
            default:
                break;
        }

        try {
            HttpRequest httpRequest = HttpRequest.get(url);

            // Only GET_TYPE_SMS_SIGN_IN and GET_TYPE_FIRMWARE attach the token, so map needs
            // "x_jwt" only for those two. GET_TYPE_SMS and GET_TYPE_SIGN_IN go out without an
            // x-jwt header.
            if (type != GetType.GET_TYPE_SMS) {
                //获取验证码不需要 x-jwt 字段
                //登录不需要 x-jwt 字段
                switch (type) {
                    case GetType.GET_TYPE_SMS_SIGN_IN:
                    case GetType.GET_TYPE_FIRMWARE:{
                        String x_jwt = map.get("x_jwt").toString();
                        httpRequest.header("x-jwt", x_jwt);
                        break;
                    }
                    default:
                        break;
                }
            }

            // 1000 * 10 ms is a 10-second connect limit. It must be set before body() below, which
            // opens the connection and reads the whole response.
            httpRequest.connectTimeout(1000 * 10);     //设置请求时间
            String body = httpRequest.body();

            try {
                // The outcome is decided by the "code" field inside the JSON body, not by the HTTP
                // status line. A body that isn't JSON, or lacks "code" or "msg" (or "data" on
                // success), raises JSONException and ends as state "error".
                JSONObject jsonObject = new JSONObject(body);

                //服务器返回的状态码
                int code = jsonObject.getInt("code");

                switch (code) {
                    case 200: {
                        // The token comes back as a response header, looked up under the key
                        // spelled exactly "X-JWT".
                        Map<String, List<String>> headers = httpRequest.headers();

                        if (headers.containsKey("X-JWT")) {
                            //获取到请求头
                            String xJwt = headers.get("X-JWT").toString();

                            //判断字符串是否等于空字符串
                            if (xJwt.equals("")) {
                                //返回计算成功和可以后续处理http响应内容
                                return result("success", "no_x_jwt", jsonObject.get("msg").toString(), jsonObject.get("data").toString());
                            } else {
                                // The header value is a List rendered by toString, e.g.
                                // "[abc.def]". Dropping the first and last characters strips the
                                // brackets and leaves "abc.def", which is returned under x_jwt.
                                String x_jwt = TextUtils.substring(xJwt, 1, xJwt.length() - 1);

                                //返回计算成功和可以后续处理http响应内容
                                return result("success", x_jwt, jsonObject.get("msg").toString(), jsonObject.get("data").toString());
                            }
                        } else {
                            //返回计算成功和可以后续处理http响应内容
                            return result("success", "no_x_jwt", jsonObject.get("msg").toString(), jsonObject.get("data").toString());
                        }
                    }
                    // A code of 404 in the body gives "failure" with the placeholder msg and data,
                    // ignoring any msg the server sent.
                    case 404: {
                        return result("failure", "no_x_jwt", "error_message", "no_data");
                    }
                    // Any other code is a failure. The server's msg is passed on only when it has
                    // no whitespace, isn't empty and isn't the text "null"; otherwise msg becomes
                    // "error_message". For example, "token expired" contains a space and is
                    // replaced, while "expired" is passed on.
                    default: {
                        Log.i("温柔体贴", "GET ### msg: " + jsonObject.get("msg").toString());

                        String message = jsonObject.get("msg").toString();

                        if (containSpace(message)) {
                            Log.i("温柔体贴", "包含空格");
                            return result("failure", "no_x_jwt", "error_message", "no_data");
                        } else if (message == null) {
                            return result("failure", "no_x_jwt", "error_message", "no_data");
                        } else if (message.equals("")) {
                            return result("failure", "no_x_jwt", "error_message", "no_data");
                        } else if (message.equals("null")) {
                            return result("failure", "no_x_jwt", "error_message", "no_data");
                        } else {
                            return result("failure", "no_x_jwt", jsonObject.get("msg").toString(), "no_data");
                        }
                    }
                }
            } catch (JSONException e) {
                // Parse failures print a stack trace and return state "error". That state differs
                // from "failure", which means the server answered with a code other than 200.
                e.printStackTrace();
                return result("error", "no_x_jwt", "error_message", "no_data");
            }

        } catch (HttpRequest.HttpRequestException exception) {
            // HttpRequestException wraps connection and read errors, timeouts included; the caller
            // gets the same error map as for unparsable JSON.
            exception.printStackTrace();
            //返回计算失败和可以后续处理http响应内容
            return result("error", "no_x_jwt", "error_message", "no_data");
        }
    }

    /**
     * Builds a JSON body from the map fields that postType needs, posts it with the x-jwt token
     * and returns the same four-key map as GET. Body values are copied as objects, so a missing
     * key puts null into paramsMap instead of throwing; "x_jwt", however, must be present.
     */
    public Map<String, Object> POST(@PostType.PostTypeDef int postType, @NonNull String postUrl, @NonNull Map<String, Object> map) {
        //构造 Body 对象
        Map<String, Object> paramsMap = new HashMap<>();

        // Left empty for a postType outside the six constants.
        String url = "";

        switch (postType) {
            case PostType.POST_TYPE_REGISTER:
                url = BASE_URL + postUrl;
                paramsMap.put("password", map.get("password"));
                break;
            case PostType.POST_TYPE_STATUS:
                url = BASE_URL + postUrl;
                // POST_TYPE_STATUS and POST_TYPE_STATUS_BY_FAILURE send the same four fields and
                // differ only in the path the caller passes.
                paramsMap.put("lastUpdateTime", map.get("lastUpdateTime"));
                paramsMap.put("lat", map.get("lat"));
                paramsMap.put("lng", map.get("lng"));
                paramsMap.put("temperature", map.get("temperature"));
                break;
            case PostType.POST_TYPE_STATUS_WARNING:
                url = BASE_URL + postUrl;
                // The warning variant adds isAlarm to the four status fields.
                paramsMap.put("isAlarm", map.get("isAlarm"));
                paramsMap.put("lastUpdateTime", map.get("lastUpdateTime"));
                paramsMap.put("lat", map.get("lat"));
                paramsMap.put("lng", map.get("lng"));
                paramsMap.put("temperature", map.get("temperature"));
                break;
            case PostType.POST_TYPE_FEEDBACK:
                url = BASE_URL + postUrl;
                paramsMap.put("feedback", map.get("feedback"));
                break;
            case PostType.POST_TYPE_FIRMWARE_UPGRADE_LOG:
                url = BASE_URL + postUrl;
                paramsMap.put("status", map.get("status"));
                paramsMap.put("version", map.get("version"));
                paramsMap.put("log", map.get("log"));
                break;
            case PostType.POST_TYPE_STATUS_BY_FAILURE:
                url = BASE_URL + postUrl;
                paramsMap.put("lastUpdateTime", map.get("lastUpdateTime"));
                paramsMap.put("lat", map.get("lat"));
                paramsMap.put("lng", map.get("lng"));
                paramsMap.put("temperature", map.get("temperature"));
                break;
            default:
                break;
        }

        try {
            HttpRequest request = HttpRequest.post(url);

            // The condition lists all six PostType constants, so every declared post type sends
            // the token and map must carry "x_jwt".
            if (postType == PostType.POST_TYPE_REGISTER ||    /* 注册 */
                    postType == PostType.POST_TYPE_STATUS ||    /* 上传数据 */
                    postType == PostType.POST_TYPE_STATUS_WARNING ||    /* 温度报警 */
                    postType == PostType.POST_TYPE_FEEDBACK ||    /* 反馈 */
                    postType == PostType.POST_TYPE_FIRMWARE_UPGRADE_LOG ||    /* 上传固件更新日志 */
                    postType == PostType.POST_TYPE_STATUS_BY_FAILURE       /* 异常情况 */) {
                String x_jwt = map.get("x_jwt").toString();
                request.header("x-jwt", x_jwt);
            }


            // The timeout and headers have to be set before send(), which opens the connection and
            // starts writing the body.
            request.connectTimeout(1000 * 10);      //设置超时时间
            request.contentType("application/json");
            request.accept("application/json");
            // fastjson turns paramsMap into a JSON object keyed by the field names chosen above,
            // e.g. {"feedback":...} for POST_TYPE_FEEDBACK.
            request.send(JSON.toJSONString(paramsMap));     //JSON 序列化
            // Reading the body finishes the request. The reply is then handled as in GET: the JSON
            // "code" field selects success, 404 or another failure.
            String body = request.body();

            try {
                JSONObject jsonObject = new JSONObject(body);

                //服务器返回的状态码
                int code = jsonObject.getInt("code");

                switch (code) {
                    case 200: {
                        Map<String, List<String>> headers = request.headers();

                        if (headers.containsKey("X-JWT")) {
                            String xJwt = headers.get("X-JWT").toString();

                            //判断字符串是否等于空字符串
                            if (xJwt.equals("")) {
                                return result("success", "no_x_jwt", jsonObject.get("msg").toString(), jsonObject.get("data").toString());
                            } else {
                                // Strips the brackets that List.toString adds around the header
                                // value, as in GET.
                                String x_jwt = TextUtils.substring(xJwt, 1, xJwt.length() - 1);
                                return result("success", x_jwt, jsonObject.get("msg").toString(), jsonObject.get("data").toString());
                            }
                        } else {
                            return result("success", "no_x_jwt", jsonObject.get("msg").toString(), jsonObject.get("data").toString());
                        }
                    }
                    case 404: {
                        return result("failure", "no_x_jwt", "error_message", "no_data");
                    }
                    default: {
                        Log.i("温柔体贴", "POST ### msg: " + jsonObject.get("msg").toString());

                        String message = jsonObject.get("msg").toString();

                        // Uses the same message filter as GET: a message that has whitespace, is
                        // empty or is the text "null" becomes "error_message".
                        if (containSpace(message)) {
                            Log.i("温柔体贴", "包含空格");
                            return result("failure", "no_x_jwt", "error_message", "no_data");
                        } else if (message == null) {
                            return result("failure", "no_x_jwt", "error_message", "no_data");
                        } else if (message.equals("")) {
                            return result("failure", "no_x_jwt", "error_message", "no_data");
                        } else if (message.equals("null")) {
                            return result("failure", "no_x_jwt", "error_message", "no_data");
                        } else {
                            return result("failure", "no_x_jwt", jsonObject.get("msg").toString(), "no_data");
                        }
                    }
                }
            } catch (JSONException e) {
                // Unlike GET, neither catch block here prints the exception; both return state
                // "error".
                return result("error", "no_x_jwt", "error_message", "no_data");
            }

        } catch (HttpRequest.HttpRequestException exception) {
            return result("error", "no_x_jwt", "error_message", "no_data");
        }
    }

    /**
     * 解析http响应内容
     *
     * @param state http 响应状态
     * @param x_jwt http 响应头
     * @param msg 服务器返回的错误信息
     * @param data http 响应主体
     * */
    private Map<String, Object> result(@NonNull String state, @NonNull String x_jwt, @NonNull String msg, @Nullable String data) {
        // Every return in GET and POST goes through here, so callers can read the keys state,
        // x_jwt, msg and data. State is "success", "failure" or "error", and x_jwt is "no_x_jwt"
        // when no token came back.
        Map<String, Object> responseResult = new HashMap<>();

        //服务器返回的结果
        responseResult.put("state", state);
        //http 响应头
        responseResult.put("x_jwt", x_jwt);
        //服务器返回的错误信息
        responseResult.put("msg", msg);
        //http 响应主体内容
        responseResult.put("data", data);

        return responseResult;
    }

    /**
     * 检测服务器返回的错误信息是否包含空格
     *
     * @param inputStr 后台返回的错误信息
     * */
    private boolean containSpace(CharSequence inputStr) {
        // Matches whitespace anywhere in the text, tabs and newlines included; "" and "ok" both
        // give false. The pattern is compiled anew on each call.
        Matcher matcher = Pattern.compile("\\s+").matcher(inputStr);
        return matcher.find();
    }
}
