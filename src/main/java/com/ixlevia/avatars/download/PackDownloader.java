/*
 * Runs pack downloads on a fixed-size thread pool, with at most one pending or running task per
 * pack id, tracked in a map of Futures. Each task removes its own entry when it finishes. A task
 * builds a zip URL from the package path and a randomly chosen CDN base, then fetches it with a
 * shared OkHttp client. That client's interceptor wraps the body so reads report progress. The
 * task checks the length against the expected archive size and unpacks into the storage root. The
 * DownloadListener hears from the worker thread: started, progress percentages, then success or
 * error.
 */
package com.ixlevia.avatars.download;

import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.data.PackageSizes;
import com.ixlevia.avatars.data.PackageInfo;
import com.ixlevia.avatars.data.PackageRepository;
import com.ixlevia.avatars.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class PackDownloader {
    private OkHttpClient client;
    private BlockingQueue<Runnable> queue;
    private ThreadPoolExecutor executor;
    /**
     * Keyed by pack id; an entry exists from submission until the task's finally block removes it.
     */
    private ConcurrentHashMap<Integer, Future> futures;
    private DownloadListener listener;

    public PackDownloader(final DownloadListener listener) {
        this.listener = listener;

        {
            // Only in-flight percentages are forwarded. The end-of-stream read is dropped, since
            // completion is reported by onSuccess.
            final ProgressListener progressListener = new ProgressListener() {
                @Override
                public void onProgress(int packId, int progress, boolean done) {
                    if (!done) {
                        listener.onProgress(packId, progress);
                    }
                }
            };
            futures = new ConcurrentHashMap<>();
            client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            // Every request on this client must carry a numeric packId header.
                            // DownloadTask sets it, and without it parseInt fails.
                            int packId = Integer.parseInt(chain.request().header("packId"));
                            Response response = chain.proceed(chain.request());
                            // Swapping the body means progress is counted as the unzipper consumes
                            // bytes, not when the response headers arrive.
                            return response.newBuilder().body(new ProgressResponseBody(packId, response.body(), progressListener)).build();
                        }
                    })
                    .build();
        }

        // Pool size is twice the core count plus one, capped at 10: 4 cores give 9 threads, and 8
        // cores give 17, cut to 10.
        int cores = Runtime.getRuntime().availableProcessors();
        cores = cores * 2 + 1;
        if (cores > 10) {
            cores = 10;
        }
        queue = new LinkedBlockingQueue<>();
        // Core and maximum sizes are equal and the queue is unbounded, so extra downloads wait in
        // the queue instead of being rejected.
        executor = new ThreadPoolExecutor(cores, cores, 20L, TimeUnit.MILLISECONDS, queue);
    }

    /**
     * A request for a pack whose task is still pending or running is ignored, and the new task
     * object is discarded.
     */
    public void download(int packId) {
        DownloadTask task = new DownloadTask(client, packId);
        if (!isDownloading(packId)) {
            Future future = executor.submit(task);
            futures.put(packId, future);
        }
    }

    /**
     * An entry whose Future has completed still counts as not downloading, because isDone is
     * checked as well.
     */
    public boolean isDownloading(int packId) {
        Future task = futures.get(packId);
        return task != null && !task.isDone();
    }

    private class DownloadTask implements Runnable {

        private final OkHttpClient client;
        private int packId;

        /**
         * equals and hashCode compare only packId, so two tasks for the same pack are equal
         * whatever their client.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DownloadTask that = (DownloadTask) o;

            return packId == that.packId;

        }

        @Override
        public int hashCode() {
            return packId;
        }

        DownloadTask(OkHttpClient client, int packageId) {
            this.client = client;
            this.packId = packageId;
        }

        @Override
        public void run() {
            InputStream inputStream = null;
            Response response = null;
            final PackageInfo packInfo = PackageRepository.getInstance().getPackage(packId);
            final String basePart = packInfo.getUrl();
            final String[] baseUrls = CdnUrls.getBaseUrls();
            // Absolute URLs from the package are used as they are; relative paths are appended to
            // each of the three CDN bases.
            final String[] urlsPart = basePart.startsWith("http") ? new String[]{basePart} : new String[]{
                    baseUrls[0] + basePart,
                    baseUrls[1] + basePart,
                    baseUrls[2] + basePart
            };
            // The index is the absolute value of a time-seeded random int modulo the slot count.
            // For example, nextInt -7 gives -7 % 3 = -1, abs 1, so the second base is used.
            String url = urlsPart.length > 1
                    ? urlsPart[Math.abs(new Random(System.currentTimeMillis()).nextInt() % urlsPart.length)]
                    : urlsPart[0];
            // ".zip" is always appended, to absolute URLs as well.
            url += ".zip";
            Request request = new Request.Builder()
                    .header("packId", String.valueOf(packId))
                    .url(url)
                    .build();
            listener.onStarted(packId);
            try {
                response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    String root = FileUtils.getStorageRoot(AvatarsApplication.getInstance());
                    if (!root.endsWith(File.separator)) {
                        root += File.separator;
                    }
                    PackageInfo info = PackageRepository.getInstance().getPackage(packId);
                    new File(root).mkdirs();
                    ResponseBody body = response.body();
                    // A body whose declared length differs from the size in PackageSizes is
                    // rejected before unpacking. An unknown length (-1) also fails, and the
                    // generic catch reports it with status -1.
                    if (PackageSizes.getInstance().getArchiveSize(packId) != body.contentLength()) {
                        throw new Exception("Parse error in unpack files");
                    }
                    inputStream = body.byteStream();
                    ZipUnpacker unpacker = new ZipUnpacker(root, inputStream);
                    int receivedBytes = unpacker.unpack();
                    // The package is marked installed only after every entry is written. A failure
                    // partway through leaves it not installed, but files already extracted stay on
                    // disk.
                    info.setPackagePath(root);
                    info.setReceivedBytes(receivedBytes);
                    info.setInstalled(true);
                    PackageRepository.storeFullPackage(info);
                    listener.onSuccess(packId);
                } else {
                    // Non-2xx responses report the HTTP status and reason phrase without writing
                    // to storage.
                    listener.onError(packId, response.code(), response.message());
                }
            } catch (IOException e) {
                // Uses the HTTP status when the response was unsuccessful, otherwise -1 with the
                // exception text. Storage info is appended in both cases.
                String message = null;
                int status = -1;
                if (response != null && !response.isSuccessful()) {
                    status = response.code();
                    message = response.message();
                } else {
                    message = e.toString();
                }
                message += FileUtils.getStorageInfo();
                listener.onError(packId, status, message);
            } catch (Exception e) {
                String message = e.toString() + FileUtils.getStorageInfo();
                listener.onError(packId, -1, message);
            } finally {
                if (response != null) {
                    response.close();
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                futures.remove(packId);
            }
        }
    }

    /**
     * Wraps a response body so that every read through source() reports cumulative progress for
     * its pack id.
     */
    private static class ProgressResponseBody extends ResponseBody {

        private final int packId;
        private final ResponseBody body;
        private final ProgressListener listener;
        private BufferedSource source;

        ProgressResponseBody(int packId, ResponseBody responseBody, ProgressListener listener) {
            this.packId = packId;
            this.body = responseBody;
            this.listener = listener;
        }

        private Source wrapSource(Source source) {
            return new ForwardingSource(source) {
                long bytesRead = 0;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long currentRead = super.read(sink, byteCount);
                    bytesRead += (currentRead != -1 ? currentRead : 0);
                    // Percentage of the declared length read so far. For example, 512 of 2048
                    // bytes gives 25.
                    int progress = (int) (((double) bytesRead / body.contentLength()) * 100);
                    // done is true only on the end-of-stream read, which returns -1 and adds
                    // nothing to the count.
                    listener.onProgress(packId, progress, currentRead == -1);
                    return currentRead;
                }
            };
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The wrapped source is built once and cached, so byteStream and repeated source calls
            // share one byte counter.
            if (source == null) {
                source = Okio.buffer(wrapSource(body.source()));
            }
            return source;
        }

        @Override
        public void close() {
            super.close();
        }
    }

    /**
     * All callbacks are called on pool threads, not the main thread.
     */
    public interface DownloadListener {
        public void onStarted(int packId);

        public void onProgress(int packId, int value);

        public void onError(int packId, int status, String message);

        public void onSuccess(int packId);
    }

    interface ProgressListener {
        void onProgress(int packId, int progress, boolean done);
    }
}
