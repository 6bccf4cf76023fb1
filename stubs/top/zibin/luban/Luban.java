// Stand-in for Luban (top.zibin.luban), which no registry here serves: re-encodes the loaded JPEG
// with Bitmap.compress at the set quality into the target folder, off the main thread, and reports
// on the main thread as Luban does. Files no larger than ignoreBy KB are handed back unchanged.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Luban {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private File file;
        private int ignoreByKb = 100;
        private int quality = 60;
        private String targetDir;
        private OnCompressListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder load(File file) {
            this.file = file;
            return this;
        }

        public Builder ignoreBy(int size) {
            this.ignoreByKb = size;
            return this;
        }

        public Builder setQuality(int quality) {
            this.quality = quality;
            return this;
        }

        public Builder setTargetDir(String targetDir) {
            this.targetDir = targetDir;
            return this;
        }

        public Builder setCompressListener(OnCompressListener listener) {
            this.listener = listener;
            return this;
        }

        public void launch() {
            Handler main = new Handler(Looper.getMainLooper());
            final File source = file;
            final OnCompressListener l = listener;
            if (l != null) {
                main.post(l::onStart);
            }
            EXECUTOR.execute(() -> {
                try {
                    File result = compress(source);
                    if (l != null) {
                        main.post(() -> l.onSuccess(result));
                    }
                } catch (Exception e) {
                    if (l != null) {
                        main.post(() -> l.onError(e));
                    }
                }
            });
        }

        private File compress(File source) throws IOException {
            if (source == null || !source.isFile()) {
                throw new IOException("file not found: " + source);
            }
            if (source.length() <= ignoreByKb * 1024L) {
                return source;
            }
            // Decodes the whole image at full size, with no downsampling and no rotation, unlike
            // Luban, which picks a sample size from the image's width and height and turns the
            // picture by its JPEG orientation tag before encoding.
            Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
            if (bitmap == null) {
                throw new IOException("not an image: " + source);
            }
            File dir = targetDir != null ? new File(targetDir) : context.getCacheDir();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            File out = new File(dir, System.currentTimeMillis() + (int) (Math.random() * 1000) + ".jpg");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos)) {
                    throw new IOException("compress failed: " + source);
                }
            } finally {
                bitmap.recycle();
            }
            return out;
        }
    }
}
