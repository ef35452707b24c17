package com.tutk.mediasdk.api;

import h.b0;
import h.v;
import h.w;

import i.c_2;
import i.d_2;
import i.g_2;
import i.l;
import i.r;

import java.io.File;
import java.io.IOException;

/**
 * 把进度通知到 Activity/Fragment，可以处理自己想要的逻辑
 *
 * @param <T> 范型
 */
public class UploadFileRequestBody<T> extends b0 {

  /**
   * The real body; this class wraps it only to count the bytes written.
   */
  private b0 mRequestBody;
  private w.b_2 mPart;
  private AbstractCustomSubscribe<T> mResponseSubscribe;

  public UploadFileRequestBody(AbstractCustomSubscribe<T> responseSubscribe, File file) {
    this.mRequestBody = b0.create(w.f, file);
    this.mResponseSubscribe = responseSubscribe;
    // The part is built around this wrapper rather than the inner body, so progress is only
    // counted when the wrapper is written.
    this.mPart = w.b_2.b("pic", file.getName(), this);
  }

  public UploadFileRequestBody(AbstractCustomSubscribe<T> responseSubscribe, byte[] bytes, String name) {
    this.mRequestBody = b0.create(w.f, bytes);
    this.mResponseSubscribe = responseSubscribe;
    this.mPart = w.b_2.b("pic", name, this);
  }

  /**
   * Delegates so the reported length and content type match the real body.
   */
  @Override
  public long contentLength() throws IOException {
    return mRequestBody.contentLength();
  }

  @Override
  public v contentType() {
    return mRequestBody.contentType();
  }

  public w.b_2 getPart() {
    return mPart;
  }

  @Override
  public void writeTo(d_2 sink) throws IOException {
    // The wrapper sink counts bytes before passing them on to the actual sink.
    ProgressSink progressSink = new ProgressSink(sink);
    d_2 bufferedSink = l.a(progressSink);

    //写入
    mRequestBody.writeTo(bufferedSink);
    //必须调用flush，否则最后一部分数据可能不会被写入
    bufferedSink.flush();
  }

  private final class ProgressSink extends g_2 {

    private long bytesWritten = 0;

    ProgressSink(r delegate) {
      super(delegate);
    }

    @Override
    public void g(c_2 source, long byteCount) throws IOException {
      // Written before counting, so the progress never runs ahead of the data actually written.
      super.g(source, byteCount);//此处只负责统计信息，并不影响该有的写入

      bytesWritten += byteCount;

      if (mResponseSubscribe != null) {
        // Percentage of bytes written; 50 000 of 200 000 gives 25. Multiplying before dividing
        // keeps the precision, but a length of zero would throw, and a length of -1 (unknown)
        // gives a negative value.
        mResponseSubscribe.onProgressChange((int) (100 * bytesWritten / contentLength()));
      }

    }
  }
}
