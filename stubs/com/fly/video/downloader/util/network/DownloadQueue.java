// Stand-in for the video downloader library's DownloadQueue: downloads its entries one after
// another on a worker thread and reports progress and results on the main thread.
package com.fly.video.downloader.util.network;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadQueue {
    public interface QueueListener {
        /** All entries ended; canceled holds the hashes of those that were canceled. */
        void onQueueDownloaded(DownloadQueue queue, ArrayList<String> canceled);

        void onQueueProgress(DownloadQueue queue, long loaded, long total);

        void onDownloaded(String hash, Downloader downloader);

        void onDownloadProgress(String hash, Downloader downloader, long loaded, long total);

        void onDownloadCanceled(String hash, Downloader downloader);

        void onDownloadError(String hash, Downloader downloader, Exception e);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedHashMap<String, Downloader> entries = new LinkedHashMap<>();
    private QueueListener listener;
    private Worker worker;

    public synchronized void setQueueListener(QueueListener listener) {
        this.listener = listener;
    }

    /** Adds a download under its key; a later add with the same key replaces it. */
    public synchronized void add(String hash, Downloader downloader) {
        entries.put(hash, downloader);
    }

    /** Drops every entry and cancels the download that is running. */
    public synchronized void clear() {
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
        entries.clear();
    }

    /** Starts downloading the entries added so far. Throws if the queue is already running. */
    public synchronized void start() throws Exception {
        if (worker != null && worker.isAlive()) {
            throw new IllegalStateException("the queue is already running");
        }
        worker = new Worker(new LinkedHashMap<>(entries), listener);
        entries.clear();
        worker.start();
    }

    private class Worker extends Thread {
        private final Map<String, Downloader> jobs;
        private final QueueListener to;
        private volatile boolean stopped;
        private Downloader current;

        Worker(Map<String, Downloader> jobs, QueueListener to) {
            super("DownloadQueue");
            this.jobs = jobs;
            this.to = to;
        }

        synchronized void cancel() {
            stopped = true;
            if (current != null) {
                current.canceled = true;
            }
        }

        @Override
        public void run() {
            final ArrayList<String> canceled = new ArrayList<>();
            final long[] done = {0, 0};
            for (final Map.Entry<String, Downloader> e : jobs.entrySet()) {
                final String hash = e.getKey();
                final Downloader d = e.getValue();
                synchronized (this) {
                    if (stopped) {
                        break;
                    }
                    current = d;
                    d.canceled = false;
                }
                final long[] last = {0};
                try {
                    d.download(new Downloader.Progress() {
                        @Override
                        public void onProgress(final long loaded, final long total) {
                            long now = SystemClock.uptimeMillis();
                            if (now - last[0] < 200 && loaded != total) {
                                return;
                            }
                            last[0] = now;
                            final long sum = done[0] + loaded;
                            final long all = total < 0 ? -1 : done[1] + total;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    to.onDownloadProgress(hash, d, loaded, total);
                                    to.onQueueProgress(DownloadQueue.this, sum, all);
                                }
                            });
                        }
                    });
                    done[0] += d.getFile().length();
                    done[1] += d.getFile().length();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            to.onDownloaded(hash, d);
                        }
                    });
                } catch (InterruptedIOException x) {
                    canceled.add(hash);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            to.onDownloadCanceled(hash, d);
                        }
                    });
                } catch (final Exception x) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            to.onDownloadError(hash, d, x);
                        }
                    });
                }
            }
            if (!stopped) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        to.onQueueDownloaded(DownloadQueue.this, canceled);
                    }
                });
            }
        }

        private void post(Runnable r) {
            if (to != null) {
                handler.post(r);
            }
        }
    }
}
