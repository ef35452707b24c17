package com.tutk.mediasdk.api;

import c.c.b.e_2;
import c.c.b.t;

import h.d0;
import h.v;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import k.d_2;

import org.json.JSONException;
import org.json.JSONObject;

public final class GsonResponseBodyConverter<T> implements d_2<d0, T> {
    private final e_2 gson;
    private final t<T> adapter;

    GsonResponseBodyConverter(e_2 gson, t<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public T convert(d0 value) throws IOException {
        String responseString = value.z();
        int code = ApiHelp.HTTP_CODE_SERVER_JSON_ERROR;
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            if (!jsonObject.isNull(ApiHelp.JSON_CODE)) {
                code = jsonObject.getInt(ApiHelp.JSON_CODE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (code != ApiHelp.HTTP_CODE_OK && code != ApiHelp.HTTP_CODE_SUCCESS) {
            value.close();
            throw new ResultException(code, responseString);
        }
        v contentType = value.j();
        Charset charset = contentType != null ? contentType.b(StandardCharsets.UTF_8) : StandardCharsets.UTF_8;
        ByteArrayInputStream inputStream = new ByteArrayInputStream(responseString.getBytes());
        InputStreamReader reader = new InputStreamReader(inputStream, charset);
        c.c.b.y.a jsonReader = gson.j(reader);
        try {
            return adapter.b(jsonReader);
        } finally {
            value.close();
        }
    }
}
