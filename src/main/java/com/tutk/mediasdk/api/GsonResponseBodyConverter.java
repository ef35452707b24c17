/*
 * Turns a response body into T, first checking the body's "code" field: only 0 or 1 reach the Gson
 * adapter, and any other result becomes a ResultException that subscribers receive in onError.
 */
package com.tutk.mediasdk.api;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import okhttp3.ResponseBody;
import okhttp3.MediaType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import retrofit2.Converter;

import org.json.JSONException;
import org.json.JSONObject;

public final class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private final Gson gson;
    private final TypeAdapter<T> adapter;

    GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        // string() consumes the whole body, so the JSON is parsed later from this copy.
        String responseString = value.string();
        // Starts as -1000, so a body that isn't a JSON object or has a missing or null "code"
        // fails too; e.g. {"code":-1108,"msg":"…"} throws ResultException(-1108, body).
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
        MediaType contentType = value.contentType();
        // The string is turned back into bytes with the same charset the reader then uses,
        // defaulting to UTF-8.
        Charset charset = contentType != null ? contentType.charset(StandardCharsets.UTF_8) : StandardCharsets.UTF_8;
        ByteArrayInputStream inputStream = new ByteArrayInputStream(responseString.getBytes(charset));
        InputStreamReader reader = new InputStreamReader(inputStream, charset);
        com.google.gson.stream.JsonReader jsonReader = gson.newJsonReader(reader);
        try {
            return adapter.read(jsonReader);
        } finally {
            value.close();
        }
    }
}
