/*
 * Adds a Bearer token from MMKV to every request, then logs how long GET and POST calls took, with
 * the URL, any POST parameters and the formatted response body. Other methods pass through
 * unlogged. A failure while logging is printed and the response is still returned.
 */
package com.calneto.wyc.driver.net;

import android.util.Log;

import com.calneto.wyc.driver.utils.JsonLogUtils;
import com.tencent.mmkv.MMKV;

import java.io.IOException;
import java.net.URLDecoder;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

/*
此拦截器用于网络请求的打印记录
*/
public class LoggingInterceptor implements Interceptor {

    public LoggingInterceptor() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Timing covers only chain.proceed; for example 12,500,000 ns between the two readings
        // logs as 12.500000ms.
        long startTime = System.nanoTime();
        String token = MMKV.defaultMMKV().decodeString("user_token", "");
        // addHeader appends, so a request that already has Authorization carries both values.
        Request authorizedRequest = request.newBuilder().addHeader("Authorization","Bearer " + token).build();
        Response response = chain.proceed(authorizedRequest);
        long endTime = System.nanoTime();
        try {
            // peekBody copies up to 1 MiB without consuming the body, so the caller can still read
            // the full response.
            ResponseBody responseBody = response.peekBody(1024 * 1024);
            if (request.method().equals("GET")){
                Log.e("HttpMethods", String.format("接收响应: 请求方式  %s    %n" +
                        "%s %n" +
                        "返回json:【 %s 】" + "%fms", request.method(), response.request().url(), JsonLogUtils.format(responseBody.string()), (endTime - startTime) / 1e6d));
            } else if (request.method().equals("POST")){
                StringBuilder sb=new StringBuilder();
                RequestBody requestBody = request.body();
                // Form fields are rebuilt from their encoded names and values, e.g. a=1 and b=2
                // give ?a=1&b=2.
                if (requestBody instanceof FormBody){
                    sb.append("?");
                    for (int i = 0; i < ((FormBody)requestBody).size(); i++) {
                        if (i == 0) {
                            sb.append(((FormBody)requestBody).encodedName(i) + "=" + ((FormBody)requestBody).encodedValue(i));
                        } else {
                            sb.append("&" + ((FormBody)requestBody).encodedName(i) + "=" + ((FormBody)requestBody).encodedValue(i));
                        }
                    }
                }else{
                    // Any other body, such as JSON, is copied into a buffer and logged as UTF-8
                    // text.
                    Buffer buffer = new Buffer();
                    requestBody.writeTo(buffer);
                    sb.append("?" + buffer.readUtf8());
                }
                // The query is URL-decoded for reading; a stray % makes decode throw, which the
                // catch absorbs.
                Log.e("HttpMethods", String.format("接收响应: 请求方式  %s    %n" +
                        " %s %n" +
                        "返回json:【 %s 】" + "%fms", request.method(), response.request().url() + URLDecoder.decode(sb.toString(), "UTF-8"), JsonLogUtils.format(responseBody.string()), (endTime - startTime) / 1e6d));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }
}
