/*
 * Wraps a file or byte array as a multipart part named pic and reports upload progress while
 * OkHttp writes it. The part built in either constructor wraps this object, so sending it calls
 * writeTo. writeTo copies the inner body through a counting ProgressSink, which passes a
 * percentage to the subscriber after each chunk. Length and content type come from the inner body.
 */
package com.tutk.mediasdk.api;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import java.io.File;
import java.io.IOException;

/**
 * 把进度通知到 Activity/Fragment，可以处理自己想要的逻辑
 *
 * @param <T> 范型
 */
public class UploadFileRequestBody<T> extends RequestBody {

  private RequestBody mRequestBody;
  private MultipartBody.Part mPart;
  private AbstractCustomSubscribe<T> mResponseSubscribe;

  public UploadFileRequestBody(AbstractCustomSubscribe<T> responseSubscribe, File file) {
    this.mRequestBody = RequestBody.create(MultipartBody.FORM, file);
    this.mResponseSubscribe = responseSubscribe;
    // Passing this rather than mRequestBody is what routes the upload through writeTo and its
    // progress counting.
    this.mPart = MultipartBody.Part.createFormData("pic", file.getName(), this);
  }

  public UploadFileRequestBody(AbstractCustomSubscribe<T> responseSubscribe, byte[] bytes, String name) {
    this.mRequestBody = RequestBody.create(MultipartBody.FORM, bytes);
    this.mResponseSubscribe = responseSubscribe;
    this.mPart = MultipartBody.Part.createFormData("pic", name, this);
  }

  @Override
  public long contentLength() throws IOException {
    return mRequestBody.contentLength();
  }

  @Override
  public MediaType contentType() {
    return mRequestBody.contentType();
  }

  public MultipartBody.Part getPart() {
    return mPart;
  }

  @Override
  public void writeTo(BufferedSink sink) throws IOException {
    ProgressSink progressSink = new ProgressSink(sink);
    BufferedSink bufferedSink = Okio.buffer(progressSink);

    //写入
    mRequestBody.writeTo(bufferedSink);
    //必须调用flush，否则最后一部分数据可能不会被写入
    bufferedSink.flush();
  }

  private final class ProgressSink extends ForwardingSink {

    /**
     * A new sink is made for each writeTo, so a repeated write counts from zero again.
     */
    private long bytesWritten = 0;

    ProgressSink(Sink delegate) {
      super(delegate);
    }

    @Override
    public void write(Buffer source, long byteCount) throws IOException {
      super.write(source, byteCount);//此处只负责统计信息，并不影响该有的写入

      bytesWritten += byteCount;

      if (mResponseSubscribe != null) {
        // Multiplying before dividing keeps integer precision: 1000 of 4000 bytes gives
        // 100*1000/4000 = 25.
        mResponseSubscribe.onProgressChange((int) (100 * bytesWritten / contentLength()));
      }

    }
  }
}
