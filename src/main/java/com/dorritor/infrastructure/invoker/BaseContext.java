/*
 * Turns an HTTP request into a service call and turns the result back into a JSON string. onAction
 * reads the routing and session fields from the request parameters, and getSession builds the
 * ServiceSession from them. onActionSession then stores the session in SpringContext, splits the
 * "bean.method" name, parses the body and decrypts it if needed, and hands it to
 * InvokerHandlerExt. The result is normalized by toNormalJSONObject. Failures become
 * ServiceResponse failure objects whose text comes from getLastExceptionMessage, which follows the
 * detailException flag read once at class load.
 */
package com.dorritor.infrastructure.invoker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeWriter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.alibaba.fastjson.util.TypeUtils;
import com.dorritor.infrastructure.businessobject.ServiceResponse;
import com.dorritor.infrastructure.businessobject.ServiceSession;
import com.dorritor.infrastructure.exception.ServiceRuntimeException;
import com.dorritor.infrastructure.utils.tools.AESCBCUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

public class BaseContext {
    private static final Logger log = LoggerFactory.getLogger(BaseContext.class);
    /**
     * Separator placed before each stack frame in error text: an HTML line break, then indentation
     * and "at", so the message reads like a stack trace when shown in a browser.
     */
    private static final String CR = " <br>          at ";
    /**
     * Chooses between the full and the shortened stack trace in getLastExceptionMessage; it is set
     * only by the static initializer below.
     */
    private static boolean isDetailException = false;

    static {
        // Runs once, when the class is loaded. Full traces are enabled only if a web application
        // context is current at that moment and its servlet init parameter detailException equals
        // "true" in any letter case. If the class loads while no context is current, the flag
        // stays false for the life of the class.
        WebApplicationContext cont = ContextLoader.getCurrentWebApplicationContext();
        if (cont != null) {
            ServletContext sc = cont.getServletContext();
            if (sc != null) {
                if ("true".equalsIgnoreCase(sc.getInitParameter("detailException"))) {
                    isDetailException = true;
                }
            }
        }
    }

    /**
     * Builds the session from the encoded session parameter, or from the single fields when it is absent
     */
    public static ServiceSession getSession(String method, String session, String versionCode, String entId, String userId, String userName, String locale) {
        // When the session text is absent or blank, the session is built from the single fields.
        // Otherwise the session text alone decides, and entId, userId, userName and locale are
        // ignored.
        ServiceSession response = new ServiceSession();
        if (!StringUtils.hasText(session)) {
            // entId and userId must be decimal numbers when present, or Long.parseLong throws
            // NumberFormatException out of this method.
            if (StringUtils.hasText(entId)) {
                // 股东ID
                response.setEnt_id(Long.parseLong(entId));
            } else {
                // Without an entId both ids start at 0. A userId given on its own still overrides
                // user_id below, e.g. a blank entId with userId "7" gives ent_id 0 and user_id 7.
                response.setEnt_id(0L);
                response.setUser_id(0L);
            }
            if (StringUtils.hasText(userId)) {
                response.setUser_id(Long.parseLong(userId));
            }
            response.setUser_name(userName);
            response.setLocale(locale);

        } else if (session != null && !session.equals("")) {
            try {
                // The session parameter arrives as URL-encoded JSON; decoding turns e.g. %7B into
                // { before parsing.
                session = URLDecoder.decode(session, "utf-8");
            } catch (UnsupportedEncodingException e) {
                log.error("转换Session异常:{}", e.getMessage(), e);
                // Fallback session text with zero ids, so the parse below still yields an object.
                session = "{'ent_id':0,'user_id':0}";
            }
            // The fields of the decoded JSON are mapped by name onto ServiceSession.
            response = JSON.parseObject(session, ServiceSession.class);
        }

        return response;
    }

    /**
     * Wraps AESCBCUtils.decrypt so that any failure is logged and rethrown as
     * ServiceRuntimeException with the cause message appended. The source text is not returned on
     * failure.
     */
    public static String decrypt(String source, String encodingFormat, String encryptKey, String ivParameter) {
        String response = source;
        try {
            response = AESCBCUtils.decrypt(source, encodingFormat, encryptKey, ivParameter);
        } catch (Exception e) {
            log.error("AESCBCUtils.decrypt faiure：{}", e.getMessage(), e);
            throw new ServiceRuntimeException("解密失败:" + e.getMessage());
        }

        return response;
    }

    /**
     * Same wrapping as decrypt, applied to AESCBCUtils.encrypt.
     */
    public static String encrypt(String source, String encodingFormat, String encryptKey, String ivParameter) {
        String response = source;
        try {
            response = AESCBCUtils.encrypt(source, encodingFormat, encryptKey, ivParameter);
        } catch (Exception e) {
            log.error("AESCBCUtils.encrypt faiure：{}", e.getMessage(), e);
            throw new ServiceRuntimeException("加密失败:" + e.getMessage());
        }

        return response;
    }

    /**
     * Parses the request parameters, decrypting them when they carry an "encrypt" field
     */
    private static JSONObject decrypt(ServiceSession session, String encrypt, String params) {
        // Parses the raw body into a JSONObject. The encrypt value passed in is overwritten, so
        // only the presence of an "encrypt" key in the body decides whether decryption happens.
        JSONObject response = JSON.parseObject(params);
        if (response.containsKey("encrypt")) {
            encrypt = "1";
        } else {
            encrypt = "0";
        }

        Boolean isEncrypt = TypeUtils.castToBoolean(encrypt);
        if (isEncrypt != null && isEncrypt.booleanValue()) {
            // The ciphertext is the string under "encrypt", decrypted with the encoding format,
            // key and IV carried by the session. The plaintext must itself be a JSON object, and
            // it replaces the whole body, so any keys sent beside "encrypt" are dropped.
            String source = response.getString("encrypt");
            String paramsValue = decrypt(source, session.getEncodingformat(), session.getEncryptKey(), session.getIvparameter());
            response = JSON.parseObject(paramsValue);
        }

        // Logs the body before and after decryption only when request.params.enabled equals
        // exactly "true".
        if ("true".equals(SpringContext.getEnvironmentVar("request.params.enabled"))) {
            log.info("---->decrypt:{} to {}", params, JSON.toJSONString(response, SerializerFeature.WriteDateUseDateFormat));
        }

        return response;
    }

    /**
     * Collects the routing and session fields from request parameters. menuCode and moduleCode are
     * set after getSession, so they apply whichever way the session was built. Returns the
     * session, the "bean.method" name and the raw encrypt parameter, in that order.
     */
    public static Triple<ServiceSession, String, String> getActionSession(HttpServletRequest request) {
        String method = request.getParameter("method");
        String session = request.getParameter("session");

        String ent_id = request.getParameter("ent_id");
        String user_id = request.getParameter("user_id");
        String user_name = request.getParameter("user_name");
        String menuCode = request.getParameter("menuCode");
        String moduleCode = request.getParameter("moduleCode");
        String versionCode = request.getParameter("versionCode");
        String encrypt = request.getParameter("encrypt");
        String locale = request.getParameter("locale");

        ServiceSession contextSession = getSession(method, session, versionCode, ent_id, user_id, user_name, locale);
        contextSession.setMenuCode(menuCode);
        contextSession.setModuleCode(moduleCode);

        return Triple.of(contextSession, method, encrypt);
    }

    public static String onAction(HttpServletRequest request, String params) {
        // getActionSession runs outside the error handling of onActionSession, so a non-numeric
        // ent_id or user_id, or unparsable session JSON, propagates to the caller instead of
        // becoming a failure response.
        Triple<ServiceSession, String, String> triple = getActionSession(request);
        ServiceSession session = triple.getLeft();
        String method = triple.getMiddle();
        String encrypt = triple.getRight();
        return onActionSession(request, params, session, method, encrypt);
    }

    /**
     * Dispatches the request to the bean method named by "bean.method" and returns the JSON result
     */
    public static String onActionSession(HttpServletRequest request, String params, ServiceSession session, String method, String encrypt) {
        // Stores the session and removes pageno and pageSize in SpringContext before dispatch.
        // Every outcome below, errors included, is returned as a JSON string rather than thrown.
        try {
            // Set the current Session session
            SpringContext.putSession(session);

            // Remove pageno
            SpringContext.removePageno();
            // Remove pageSize
            SpringContext.removePageSize();

            // The request address is rebuilt only for the log line; the query string is appended
            // when present.
            String requestURL = request.getScheme() + "://" +
                    request.getServerName() +
                    ":" +
                    request.getServerPort() +
                    request.getServletPath();

            if (request.getQueryString() != null) {
                requestURL += "?" + request.getQueryString();
            }
            log.info("请求地址:{} 请求参数:{}", requestURL, params);

            String beanName = null;
            String methodName = null;
            if (StringUtils.hasText(method)) {
                // Splits at the last dot, so "order.service.query" gives bean "order.service" and
                // method "query". A name with no dot (index -1) or only a leading dot (index 0)
                // gets the "10000" mapping error below.
                int index = method.lastIndexOf(".");
                if (index > 0) {
                    // Split method properties
                    beanName = method.substring(0, index);
                    methodName = method.substring(index + 1);

                    // component is the same "bean.method" text again, and it is what
                    // InvokerHandlerExt.invoke receives together with the parsed body.
                    String component = String.format("%1$s.%2$s", beanName, methodName);
                    log.debug("请求方法为:{}", component);

                    JSONObject paramsObject = decrypt(session, encrypt, params);

                    InvokerHandlerExt invoker = SpringContext.getBean(InvokerHandlerExt.class);
                    Object response = invoker.invoke(component, paramsObject);
                    // The result is normalized before serialization: longs become strings, float
                    // artefacts are rounded, and "true"/"false" strings become booleans.
                    return JSON.toJSONString(toNormalJSONObject(response));
                } else {
                    // These failure responses keep the request session, unlike those built in the
                    // catch blocks, which pass null.
                    ServiceResponse response = ServiceResponse.buildFailure(session, "10000", "请求映射方法错误");
                    return JSON.toJSONString(response);
                }
            } else {
                ServiceResponse response = ServiceResponse.buildFailure(session, "10000", "未找到请求映射方法");
                return JSON.toJSONString(response);
            }

        } catch (IllegalArgumentException e) {
            log.error(e.getMessage(), e);
            // Invalid arguments are logged and answered with code 10000 and their plain message.
            return JSON.toJSONString(ServiceResponse.buildFailure(null, "10000", e.getMessage()));
        } catch (ServiceRuntimeException ex) {
            // Service exceptions carry their own code and message into the response and are not
            // logged here.
            return JSON.toJSONString(ServiceResponse.buildFailure(null, ex.getCode(), ex.getMessage()));
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            // Any other exception is logged and answered with code 10000 and the root-cause text
            // from getLastExceptionMessage.
            return JSON.toJSONString(ServiceResponse.buildFailure(null, "10000", getLastExceptionMessage(ex)));
        }
    }

    /**
     * 取异常信息
     *
     * @param e Exception
     * @return String
     */
    public static String getLastExceptionMessage(Exception e) {
        return getLastExceptionMessage(e, isDetailException);
    }

    /**
     * Message of the root cause with either the full stack trace or only the frames around the first matching frame
     */
    protected static String getLastExceptionMessage(Exception e, boolean all) {
        // Picks the exception to report. For InvocationTargetException it is the direct target.
        // Otherwise it is the deepest cause, e.g. e caused by A caused by B reports B, and an e
        // with no cause reports e itself.
        Throwable t = e;
        if (!(e instanceof InvocationTargetException)) {
            do {
                t = t.getCause();
            } while (t != null && t.getCause() != null);
            if (t == null) t = e;
        } else {
            t = ((InvocationTargetException) e).getTargetException();
        }

        // The text starts with the class name and message; the top frame is always added when any
        // frames exist.
        String errmsg = t.getClass().getName() + ": " + t.getMessage();
        StackTraceElement[] stes = t.getStackTrace();
        if (stes != null && stes.length > 0) {
            errmsg += CR + stes[0].toString();
            // Shortened form: finds the first frame below the top whose text contains the fixed
            // package prefix, and shows it with the frame just above it. E.g. frames [a, b, c, d]
            // with c matching give a, "...", b, c. If b matches, i is 1 and only a and b appear.
            // If nothing matches, only a is shown.
            if (all == false) {
                String privmsg = null;
                String currmsg = null;
                for (int i = 1; i < stes.length; i++) {
                    privmsg = stes[i - 1].toString();
                    if (stes[i].toString().indexOf("com.efuture.omd") >= 0) {
                        if (i == 1) privmsg = null;
                        currmsg = stes[i].toString();
                        break;
                    }
                }

                if (currmsg != null) {
                    if (privmsg != null) errmsg += CR + "..." + CR + privmsg;
                    errmsg += CR + currmsg;
                }
            } else {
                // Full form: every remaining frame, each preceded by CR.
                StringBuffer sb = new StringBuffer();
                for (int i = 1; i < stes.length; i++)
                    sb.append(CR + stes[i].toString());
                errmsg += sb.toString();
            }
        }
        return errmsg;
    }

    /**
     * Convert the incoming data into JSON type
     *
     * @param data
     * @return
     */
    public static Object toNormalJSONObject(Object data) {
        // Same normalization with no per-field formats, so every date is written as yyyy-MM-dd
        // HH:mm:ss.
        return toNormalJSONObject(data, null);
    }

    public static final String toJSONStringWithDateFormat(Object object, String dateFormat, SerializerFeature... features) {
        SerializeWriter out = new SerializeWriter();
        try {

            // Sets fastjson's static default date format, which stays in effect for every later
            // serialization in the process, then serializes with dates written in that format.
            JSON.DEFFAULT_DATE_FORMAT = dateFormat;
            return JSON.toJSONString(object, SerializerFeature.WriteDateUseDateFormat);
        } finally {
            out.close();
        }
    }

    /**
     * Convert the incoming data into JSON type Processing floating point precision issues
     *
     * @param data
     * @return
     */
    public static Object toNormalJSONObject(Object data, Map<String, Object> config) {
        JSONObject jsondata = null;
        // A JSONObject is normalized in place without re-serializing; anything else is
        // round-tripped through JSON text into a new JSONObject.
        if ((data instanceof JSONObject)) {
            jsondata = (JSONObject) data;
        } else {
            try {
                if (config == null || config.size() < 1) {
                    jsondata = JSON.parseObject(toJSONStringWithDateFormat(data, "yyyy-MM-dd HH:mm:ss"));
                } else {
                    // config maps a field name to a SimpleDateFormat pattern, e.g. {"createTime":
                    // "yyyy-MM-dd"}. The filter formats values under those names. A value under
                    // such a name that DateFormat cannot format makes format throw, which lands in
                    // the catch below.
                    final Map<String, DateFormat> params = new HashMap<>();
                    Set<String> keySet = config.keySet();
                    for (String field : keySet) {
                        DateFormat format = new SimpleDateFormat(config.get(field).toString());
                        params.put(field, format);
                    }

                    jsondata = JSON.parseObject(JSON.toJSONString(data, new ValueFilter() {
                        public Object process(Object object, String name, Object value) {
                            if (params.containsKey(name)) {
                                DateFormat format = params.get(name);
                                return format.format(value);
                            }

                            return value;
                        }
                    }, SerializerFeature.WriteDateUseDateFormat));
                }

            } catch (Exception ex) {
                // Any serialization or parsing failure returns the input unchanged and
                // unnormalized.
                return data;
            }
        }

        // E.g. a null input serializes to "null" and parses back to null.
        if (jsondata == null) {
            // null结果原样返回
            return data;
        }
        // Rewrites the value of each top-level key in place. put only replaces existing keys, so
        // the key set does not change during the loop.
        Set<String> keys = jsondata.keySet();
        for (String key : keys) {
            if (jsondata.get(key) instanceof Long) {
                // Long to string
                jsondata.put(key, String.valueOf(jsondata.getLong(key)));
            } else if (jsondata.get(key) instanceof Double || jsondata.get(key) instanceof Float || jsondata.get(key) instanceof BigDecimal) {
                //  Special handling of values ending in 99999 or 00001
                String strValue = jsondata.getString(key);
                int index = strValue.indexOf('.');
                // Only decimals whose text ends in 99999 or 00001 and has at least six digits
                // after the point are corrected by one unit of their last place. E.g.
                // "0.052289999" has nine decimals, so 0.000000001 is added to give about 0.05229.
                // "1.2300001" has seven, so 0.0000001 is subtracted to give about 1.23. The result
                // is stored as a double even when the input was a BigDecimal.
                if (index >= 0 && (strValue.endsWith("99999") || strValue.endsWith("00001"))) {
                    String xiaoShuValue = strValue.substring(index + 1);
                    if (!"".equals(xiaoShuValue) && xiaoShuValue.length() >= 6) {
                        // 处理0.05229读出0.052289999这个数据
                        StringBuilder sb = new StringBuilder();
                        sb.append("0.");
                        // Builds the unit of the last place: "0.", then one zero fewer than the
                        // decimal count, then "1".
                        for (int i = 0; i < (xiaoShuValue.length() - 1); i++) {
                            sb.append("0");
                        }
                        sb.append("1");
                        double value;
                        if (strValue.endsWith("99999")) {
                            // add one unit of the last decimal place
                            value = Double.parseDouble(strValue) + Double.parseDouble(sb.toString());
                        } else {
                            // subtract one unit of the last decimal place
                            value = Double.parseDouble(strValue) - Double.parseDouble(sb.toString());
                        }
                        jsondata.put(key, value);
                    }
                }
            } else if (jsondata.get(key) instanceof JSONObject) {
                // Recursive processing
                jsondata.put(key, toNormalJSONObject(jsondata.getJSONObject(key)));
            } else if (jsondata.get(key) instanceof JSONArray) {
                // Recursive array processing
                JSONArray array = jsondata.getJSONArray(key);
                // Array elements get the same treatment as top-level values, except that arrays
                // nested in arrays are left as they are.
                for (int i = 0; i < array.size(); i++) {
                    Object o = array.get(i);
                    if (o instanceof Long) {
                        array.set(i, String.valueOf(o));
                    } else if (o instanceof Double || o instanceof Float || o instanceof BigDecimal) {
                        //  Special handling of float type values ending in 99999 or 00001
                        String strValue = o.toString();
                        int index = strValue.indexOf('.');
                        if (index >= 0 && (strValue.endsWith("99999") || strValue.endsWith("00001"))) {
                            String xiaoShuValue = strValue.substring(index + 1);
                            if (!"".equals(xiaoShuValue) && xiaoShuValue.length() >= 6) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("0.");
                                for (int j = 0; j < (xiaoShuValue.length() - 1); j++) {
                                    sb.append("0");
                                }
                                sb.append("1");

                                double value;
                                if (strValue.endsWith("99999")) {
                                    // add one unit of the last decimal place
                                    value = Double.parseDouble(strValue) + Double.parseDouble(sb.toString());
                                } else {
                                    // subtract one unit of the last decimal place
                                    value = Double.parseDouble(strValue) - Double.parseDouble(sb.toString());
                                }
                                array.set(i, value);
                            }
                        }
                    } else if (o instanceof String) {
                        if (o.equals("true") || o.equals("false")) {
                            // Convert the string of true or false to a boolean value
                            array.set(i, TypeUtils.castToBoolean(o));
                        }
                    } else if (o instanceof JSONObject) {
                        array.set(i, toNormalJSONObject(o));
                    }
                }
            } else if (jsondata.get(key) instanceof String) {
                // Only the exact lowercase strings are converted, here and in arrays, so "TRUE"
                // stays text.
                if (jsondata.get(key).equals("true") || jsondata.get(key).equals("false")) {
                    // Convert the string of true or false to a boolean value
                    jsondata.put(key, TypeUtils.castToBoolean(jsondata.get(key)));
                }
            }
        }
        return jsondata;
    }

    /**
     * Determines whether a given key exists in the string array
     *
     * @param array      String array
     * @param key        Key to be found
     * @param ignoreCase Whether to ignore case
     * @return
     */
    public static boolean stringArrayContainsKey(String[] array, String key, boolean ignoreCase) {
        // A null array yields false. key must be non-null when the array has elements, since its
        // equals or equalsIgnoreCase is called.
        if (array == null) return false;
        for (String k : array) {
            if (ignoreCase) {
                if (key.equalsIgnoreCase(k)) return true;
            } else {
                if (key.equals(k)) return true;
            }
        }
        return false;
    }

    public static String builderContentDispositionFileName(HttpHeaders headers, String filename) {
        String contentDisposition = "attachment;";
        try {
            // getRequestHeader returns a list of values, so browser holds the list's text, e.g.
            // "[... Firefox ...]", and the lowercase search runs on that text.
            String browser = (headers.getRequestHeader("User-Agent").toString());
            // Firefox gets the extended filename* form with an explicit UTF-8 charset; other
            // browsers get plain filename=. Both use URLEncoder, which turns spaces into +, e.g.
            // "a b.txt" gives filename=a+b.txt.
            if (browser != null && browser.toLowerCase().indexOf("firefox") > 0) {
                contentDisposition += "filename*=UTF-8''" + URLEncoder.encode(filename, "UTF-8");
            } else {
                contentDisposition += "filename=" + URLEncoder.encode(filename, "UTF-8");
            }
        } catch (Exception ex) {
            // Any exception while reading the header or encoding falls back to the raw, unencoded
            // filename.
            contentDisposition += "filename=" + filename;
        }
        return contentDisposition;
    }

    public static <T> List<T> toList(List<Map<String, Object>> dataList, Class<T> clazz) {
        List<T> response = new ArrayList<T>();
        for (Map<String, Object> itemRow : dataList) {
            // Each map becomes a new bean via fastjson's TypeUtils.castToJavaBean, in input order;
            // dataList must be non-null.
            T value = TypeUtils.castToJavaBean(itemRow, clazz);
            response.add(value);
        }

        return response;
    }
}
