package com.tutk.mediasdk.api;

import c.d.a.a.a.g_2;

import com.tutk.mediasdk.utils.LogUtils;

import h.a0;
import h.c0;
import h.u;
import h.x;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import k.l;

/**
 * api 服务的管理类，在 OkHttpClient 中添加 header 网络头信息，并输出请求的 url
 */
public final class ServiceManager {

  /**
   * Not instantiable; access goes through getInstance().
   */
  private ServiceManager() {
  }

  /**
   * 全局的 ServiceApi
   *@return ServiceApi
   */
  public static ServiceApi getInstance() {
    // The holder class is only loaded on first call, so the client is built lazily and exactly
    // once, thread-safe by class-loading rules.
    return ServiceHolder.instance;
  }

  /**
   * Runs on every request, adds fixed headers and logs the URL.
   */
  private static final u INTERCEPTOR = new u() {
    @Override
    public c0 a(u.a chain) throws IOException {
      a0 original = chain.c();
      a0.a request = original.g();
      // add header
      request.a("authorization", "Bearer ");
      request.a("Content-Type", "application/json");
      request.a("Accept", "application/json");
      // Re-applies the original method and body so the rebuilt request keeps them.
      request.e(original.f(), original.a());

      LogUtils.debug(" url = " + original.h().toString());

      return chain.b(request.b());
    }
  };

  /**
   * ServiceApi 实例独立的 Holder 类
   */
  private static final class ServiceHolder {

    private static final ServiceApi instance;

    static {

      // Built once inside the static initializer; a failure here surfaces as an
      // ExceptionInInitializerError on first access.
      instance = new l.b_2()
          .c("https://api.service.example")
          .g(getOkHttpClientBuilder().b())
          .b(CustomGsonConverterFactory.create())
          .a(g_2
              .d())
          .e()
          .d(ServiceApi.class);
    }
  }

  /**
   * 超时均为 5 秒，并添加 header 拦截器
   *@return OkHttpClient 的 Builder
   */
  private static x.b_2 getOkHttpClientBuilder() {

    // The connect, read and write timeouts are each 5 seconds.
    x.b_2 client = new x().s();
    client.d(5, TimeUnit.SECONDS)
        .c(5, TimeUnit.SECONDS)
        .e(5, TimeUnit.SECONDS)
        .a(INTERCEPTOR);
    return client;
  }
}
