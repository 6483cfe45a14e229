/*
 * Turns a raw HTTP response body into a typed result and routes it by the server's code. The body
 * is read to a string and parsed with Gson as Resp wrapping T. Code 0 goes to onSuccess. Codes
 * 700, 701 and 3 open a login-expired dialog when the helper is a BaseActivity or BaseFragment.
 * Other codes, and exceptions mapped to messages, end in onError(int, String).
 */
package com.calneto.wyc.driver.net;

import android.os.Bundle;
import android.util.Log;

import cn.kt.baselib.activity.BaseActivity;
import cn.kt.baselib.fragment.BaseFragment;
import cn.kt.baselib.net.RequestHelper;

import com.calneto.wyc.driver.application.MApplication;
import com.calneto.wyc.driver.models.Resp;
import com.calneto.wyc.driver.ui.user.dialogs.LoginOverdueDialog;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

/**
 * 处理返回状态类
 */
public abstract class RespSubscriber<T> extends HttpSubscriber<ResponseBody> {

    private Gson mGson;
    private Type mType;

    public RespSubscriber(RequestHelper helper) {
        super(helper);
        mGson = new Gson();
        // getClass() is the runtime subclass, so an anonymous new RespSubscriber<User>(helper){}
        // yields User; a subclass with no type argument throws here.
        mType = getSuperclassTypeParameter(getClass());
    }

    public abstract void onSuccess(T t, String msg);


    @Override
    public void onError(Throwable e) {
        // Runs first, so the stack trace is printed and onRequestFinish is called before the
        // message is chosen.
        super.onError(e);
        // Exception types not listed below keep code -1 and the generic message; only ApiException
        // carries its own code and text.
        int errCode = -1;
        String errMsg = "请求出错！";

        if (e instanceof JsonSyntaxException) {
            errMsg = "数据解析出错！";
        } else if (e instanceof ConnectException) {
            errMsg = "网络异常，请检查您的网络状态！";
        } else if (e instanceof SocketTimeoutException) {
            errMsg = "网络异常，请检查您的网络状态！";
        } else if (e instanceof HttpException) {
            errMsg = "服务器异常，请稍后重试！";
        } else if (e instanceof ApiException) {
            errCode = ((ApiException) e).getCode();
            errMsg = e.getMessage();
        }
        onError(errCode, errMsg);
    }

    @Override
    public void onNext(ResponseBody responseBody) {
        // The helper is told the request finished before parsing starts, so it hears this even if
        // parsing fails.
        super.onNext(responseBody);
        if (responseBody == null) {
            onError(new ApiException(-1, "请求出错！"));
        } else {
            try {
                TypeToken<Resp> token = new TypeToken<Resp>() {};
                // Builds the full parameterized type, so Gson fills data with the right element
                // types; for example, T = List<Car> gives Resp<List<Car>>.
                TypeToken  tk = TypeToken.getParameterized(token.getType(), mType);
                String json = readStreamToString(responseBody.byteStream());
                Log.e("RespSubscriber", "1获取到的数据 == " + json);
                Log.e("RespSubscriber", "2 数据泛型 == " + tk.getType());
                // An empty body makes fromJson return null, and the NullPointerException that
                // follows is caught by the last catch, which gives the generic message.
                Resp<T> resp = mGson.fromJson(json, tk.getType());
                if (resp.getCode() == 0) {
                    onSuccess(resp.getData(), resp.getMsg());
                } else if (resp.getCode() == 700 ||
                        resp.getCode() == 3 ||
                        resp.getCode() == 701) {
                    Log.e("code = "+resp.getCode(), String.valueOf(resp.getMsg()));
                    // The application-wide flag keeps a second dialog from opening; it is set only
                    // when the dialog is actually shown.
                    if (!MApplication.Companion.isShowShouldLogin()) {
                        LoginOverdueDialog dialog = new LoginOverdueDialog();
                        // Code 3 gets no server message in its arguments.
                        if(resp.getCode()==701 || resp.getCode()==700) {
                            Bundle bundle = new Bundle();
                            bundle.putString("msg", resp.getMsg());
                            dialog.setArguments(bundle);
                        }
                        if (check()) {
                            if (reference.get() instanceof BaseActivity) {
                                MApplication.Companion.setShowShouldLogin(true);
                                BaseActivity activity = (BaseActivity) reference.get();
                                dialog.show(activity.getSupportFragmentManager(), "lod");
                            } else if (reference.get() instanceof BaseFragment) {
                                MApplication.Companion.setShowShouldLogin(true);
                                BaseFragment fragment = (BaseFragment) reference.get();
                                dialog.show(fragment.getChildFragmentManager(), "lod");
                            }
                        }
                    }
                } else {
                    onError(resp.getCode(), resp.getMsg() == null ? "请求出错！" : resp.getMsg());
                }
            } catch (JsonSyntaxException e) {
                // Each parse or read failure goes through onError(Throwable), which calls
                // onRequestFinish again and maps the exception to a message.
                onError(e);
                e.printStackTrace();
            } catch (JsonIOException e) {
                onError(e);
                e.printStackTrace();
            } catch (IOException e) {
                onError(e);
                e.printStackTrace();
            } catch (Exception e) {
                onError(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles every failure by default by showing errorMsg as a toast through the helper when
     * showToast allows it; subclasses may override this.
     */
    public void onError(int errorCode, String errorMsg) {
        if (showToast() && check() && reference.get() != null) {
            reference.get().errorToast(errorMsg);
        }
    }

    protected boolean showToast() {
        return true;
    }

    /*
     * 获取范型T的类型
     * */
    private static Type getSuperclassTypeParameter(Class<?> subclass) {
        // For class X extends RespSubscriber<User> this is RespSubscriber<User>; a plain Class
        // means the direct superclass received no type argument.
        Type superclass = subclass.getGenericSuperclass();
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        ParameterizedType parameterized = (ParameterizedType) superclass;
        return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
    }

    /**
     * 读取数据流
     *
     * @param is inputStream
     */
    public static String readStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
        } finally {
            // The stream is closed even when a read throws.
            is.close();
        }
        // The bytes are decoded with the platform default charset.
        String data = bos.toString();
        bos.close();
        return data;
    }
}
