/*
 * Builds one process-wide ServiceApi the first time getInstance is called. It is backed by
 * Retrofit with an OkHttpClient whose timeouts are 5 seconds and whose interceptor adds fixed
 * headers and logs each request URL. Responses go through CustomGsonConverterFactory and come back
 * as RxJava 2 Flowables.
 */
package com.tutk.mediasdk.api;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import com.tutk.mediasdk.utils.LogUtils;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;

/**
 * api 服务的管理类，在 OkHttpClient 中添加 header 网络头信息，并输出请求的 url
 */
public final class ServiceManager {

  private ServiceManager() {
  }

  /**
   * 全局的 ServiceApi
   *@return ServiceApi
   */
  public static ServiceApi getInstance() {
    // Touching ServiceHolder triggers its class initialization, which the JVM runs once and
    // thread-safely; an exception there surfaces as ExceptionInInitializerError on that first
    // call.
    return ServiceHolder.instance;
  }

  private static final Interceptor INTERCEPTOR = new Interceptor() {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
      Request original = chain.request();
      Request.Builder request = original.newBuilder();
      // add header
      request.addHeader("authorization", "Bearer ");
      request.addHeader("Content-Type", "application/json");
      request.addHeader("Accept", "application/json");
      // Re-applies the original method and body, so the rebuilt request differs only in its
      // headers.
      request.method(original.method(), original.body());

      // Logged before proceeding, so the URL appears even when the call then fails.
      LogUtils.debug(" url = " + original.url().toString());

      return chain.proceed(request.build());
    }
  };

  /**
   * ServiceApi 实例独立的 Holder 类
   */
  private static final class ServiceHolder {

    private static final ServiceApi instance;

    static {

      instance = new Retrofit.Builder()
          .baseUrl(ApiHelp.MAIN_URL)
          .client(getOkHttpClientBuilder().build())
          .addConverterFactory(CustomGsonConverterFactory.create())
          .addCallAdapterFactory(RxJava2CallAdapterFactory
              .create())
          .build()
          .create(ServiceApi.class);
    }
  }

  /**
   * 超时均为 5 秒，并添加 header 拦截器
   *@return OkHttpClient 的 Builder
   */
  private static OkHttpClient.Builder getOkHttpClientBuilder() {

    OkHttpClient.Builder client = new OkHttpClient().newBuilder();
    client.readTimeout(5, TimeUnit.SECONDS)
        .connectTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .addInterceptor(INTERCEPTOR);
    return client;
  }
}
