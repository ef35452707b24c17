package com.tutk.mediasdk.api;

import c.c.b.e_2;
import c.c.b.t;
import c.c.b.x.a;

import h.b0;
import h.d0;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import k.d_2;
import k.l;

public class CustomGsonConverterFactory extends d_2.a {


    /**
     * Create an instance using a default Gson instance for conversion. Encoding to JSON and
     * decoding from JSON (when no charset is specified by a header) will use UTF-8.
     */
    public static CustomGsonConverterFactory create() {
        return create(new e_2());
    }

    /**
     * Create an instance using {@code gson} for conversion. Encoding to JSON and
     * decoding from JSON (when no charset is specified by a header) will use UTF-8.
     */
    public static CustomGsonConverterFactory create(e_2 gson) {
        return new CustomGsonConverterFactory(gson);
    }

    private final e_2 gson;

    private CustomGsonConverterFactory(e_2 gson) {
        if (gson == null) throw new NullPointerException("gson == null");
        this.gson = gson;
    }

    @Override
    public d_2<?, b0> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, l retrofit) {
        t<?> adapter = gson.f(a.b(type));
        return new GsonRequestBodyConverter<>(gson, adapter);
    }

    @Override
    public d_2<d0, ?> responseBodyConverter(Type type, Annotation[] annotations, l retrofit) {
        t<?> adapter = gson.f(a.b(type));
        return new GsonResponseBodyConverter<>(gson, adapter);
    }
}
