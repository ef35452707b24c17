package com.tutk.mediasdk.api;

import c.c.b.e_2;
import c.c.b.t;

import h.b0;
import h.v;

import i.c_2;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import k.d_2;

public final class GsonRequestBodyConverter<T> implements d_2<T, b0> {

    private static final v MEDIA_TYPE = v.c("application/json; charset=UTF-8");

    private final e_2 gson;
    private final t<T> adapter;

    GsonRequestBodyConverter(e_2 gson, t<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public b0 convert(T value) throws IOException {
        c_2 buffer = new c_2();
        Writer writer = new OutputStreamWriter(buffer.O(), StandardCharsets.UTF_8);
        c.c.b.y.c_2 jsonWriter = gson.k(writer);
        adapter.d(jsonWriter, value);
        jsonWriter.close();
        return b0.create(MEDIA_TYPE, buffer.Z());
    }
}
