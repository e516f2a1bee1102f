package com.galsario.remote.filemanager.core;

import com.galsario.remote.JNILib2;
import com.galsario.remote.filemanager.FileManagerJni;
import com.galsario.remote.filemanager.callback.FileManagerCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native file engine of one file-transfer session. A local folder stands in for
 * the remote computer's disk: it lists, makes folders, renames, deletes and copies files there for
 * real, one request after another on its own thread, and reports each result through the
 * FileManagerCallback with the session id as connection id. A Windows computer's disk is drive "C:"
 * with '\\'-separated paths ("C:\\Users"); other computers' paths are '/'-separated from "/".
 */
public class FileManager {
    private static final int CHUNK = 64 * 1024;

    private final long connectionId;
    private final File root;
    private final FileManagerCallback callback;
    private final String separator;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicLong transferIds = new AtomicLong();
    private final Map<Long, Boolean> cancelled = new ConcurrentHashMap<>();

    public FileManager(long connectionId, File root, FileManagerCallback callback, boolean windows) {
        this.connectionId = connectionId;
        this.separator = windows ? "\\" : "/";
        this.root = root;
        this.callback = callback;
        root.mkdirs();
    }

    /**
     * The remote file for a remote path; a path that leaves the disk folder is refused.
     */
    private File remote(String path) throws IOException {
        File file = new File(root, path == null ? "" : path.replaceFirst("^C:", "").replace('\\', '/')).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath())) {
            throw new IOException("outside the disk: " + path);
        }
        return file;
    }

    private String join(String dir, String name) {
        return dir.endsWith(separator) ? dir + name : dir + separator + name;
    }

    private FileManagerJni.FileInfo info(String dir, File file) {
        FileManagerJni.FileInfo info = new FileManagerJni.FileInfo();
        info.name = file.getName();
        info.path = join(dir, file.getName());
        info.isDirectory = file.isDirectory();
        info.size = file.isDirectory() ? 0 : file.length();
        info.modifiedTime = file.lastModified();
        String[] children = file.list();
        info.childCount = children == null ? 0 : children.length;
        return info;
    }

    public void requestRoot() {
        worker.execute(() -> {
            FileManagerJni.RootHeader header = new FileManagerJni.RootHeader();
            header.path = "/";
            header.hostName = root.getName();
            FileManagerJni.DriveInfo drive = new FileManagerJni.DriveInfo();
            drive.name = root.getName();
            drive.path = separator.equals("/") ? "/" : "C:";
            drive.totalSize = root.getTotalSpace();
            drive.freeSize = root.getFreeSpace();
            callback.onRootInfo(connectionId, header, new FileManagerJni.RootLinkInfo[0],
                    new FileManagerJni.DriveInfo[]{drive});
        });
    }

    public void list(final String path) {
        worker.execute(() -> {
            File[] files = null;
            try {
                File dir = remote(path);
                files = dir.isDirectory() ? dir.listFiles() : null;
            } catch (IOException ignored) {
            }
            if (files == null) {
                callback.onOperationResult(connectionId, 0, FileManagerJni.Operation.GET_FILE_LIST,
                        FileManagerJni.ErrorCode.FM_ERR_NULLPATH);
                return;
            }
            List<FileManagerJni.FileInfo> infos = new ArrayList<>();
            for (File file : files) {
                infos.add(info(path, file));
            }
            FileManagerJni.FileInfoHeader header = new FileManagerJni.FileInfoHeader();
            header.path = path;
            header.count = infos.size();
            callback.onFileList(connectionId, header, infos.toArray(new FileManagerJni.FileInfo[0]));
        });
    }

    public void mkdir(final String path) {
        worker.execute(() -> {
            FileManagerJni.ErrorCode error;
            try {
                File dir = remote(path);
                error = dir.exists() ? FileManagerJni.ErrorCode.FM_ERR_FAILED
                        : dir.mkdir() ? FileManagerJni.ErrorCode.FM_ERR_NONE : FileManagerJni.ErrorCode.FM_ERR_FAILED;
            } catch (IOException e) {
                error = FileManagerJni.ErrorCode.FM_ERR_FAILED;
            }
            callback.onOperationResult(connectionId, 0, FileManagerJni.Operation.NEW, error);
        });
    }

    public void rename(final String path, final String newName) {
        worker.execute(() -> {
            FileManagerJni.ErrorCode error;
            try {
                File from = remote(path);
                File to = remote(join(path.substring(0, path.lastIndexOf(separator) + 1), newName));
                if (!from.exists()) {
                    error = FileManagerJni.ErrorCode.FM_ERR_NULLPATH;
                } else if (to.exists()) {
                    error = FileManagerJni.ErrorCode.FM_ERR_FAILED;
                } else {
                    error = from.renameTo(to) ? FileManagerJni.ErrorCode.FM_ERR_NONE : FileManagerJni.ErrorCode.FM_ERR_FAILED;
                }
            } catch (IOException e) {
                error = FileManagerJni.ErrorCode.FM_ERR_FAILED;
            }
            callback.onOperationResult(connectionId, 0, FileManagerJni.Operation.RENAME, error);
        });
    }

    public void delete(final List<String> paths) {
        final List<String> copy = new ArrayList<>(paths);
        worker.execute(() -> {
            FileManagerJni.ErrorCode error = FileManagerJni.ErrorCode.FM_ERR_NONE;
            for (String path : copy) {
                try {
                    File file = remote(path);
                    if (!file.exists()) {
                        error = FileManagerJni.ErrorCode.FM_ERR_NULLPATH;
                    } else if (!deleteTree(file)) {
                        error = FileManagerJni.ErrorCode.FM_ERR_FAILED;
                    }
                } catch (IOException e) {
                    error = FileManagerJni.ErrorCode.FM_ERR_FAILED;
                }
            }
            callback.onOperationResult(connectionId, 0, FileManagerJni.Operation.DELETE, error);
        });
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return file.delete();
    }

    /**
     * Copies a file of this device to the remote disk. Returns the transfer id.
     */
    public long upload(final String localPath, final String remoteDir, final String name) {
        final long id = transferIds.incrementAndGet();
        worker.execute(() -> {
            try {
                copy(id, localPath, new File(localPath), remote(join(remoteDir, name)));
            } catch (IOException e) {
                callback.onTransferFailed(connectionId, localPath, FileManagerJni.ErrorCode.FM_ERR_FAILED);
            }
        });
        return id;
    }

    /**
     * Copies a file of the remote disk to this device. Returns the transfer id.
     */
    public long download(final String remotePath, final String localDir, final String name) {
        final long id = transferIds.incrementAndGet();
        worker.execute(() -> {
            try {
                copy(id, remotePath, remote(remotePath), new File(localDir, name));
            } catch (IOException e) {
                callback.onTransferFailed(connectionId, remotePath, FileManagerJni.ErrorCode.FM_ERR_FAILED);
            }
        });
        return id;
    }

    public void cancel(long transferId) {
        cancelled.put(transferId, true);
    }

    private void copy(long id, String path, File from, File to) {
        callback.onTransferState(connectionId, id, JNILib2.TransferState.TRANSFER_START);
        FileManagerJni.ErrorCode error = null;
        if (!from.isFile()) {
            error = FileManagerJni.ErrorCode.FM_ERR_NULLPATH;
        } else {
            long total = from.length();
            long done = 0;
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[CHUNK];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (cancelled.remove(id) != null) {
                        error = FileManagerJni.ErrorCode.FM_ERR_CANCEL;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    callback.onTransferProgress(connectionId, path, done, total, id,
                            FileManagerJni.TransferStatus.FTC_TX_RUNNING);
                }
            } catch (IOException e) {
                error = FileManagerJni.ErrorCode.FM_ERR_FAILED;
            }
            if (error != null) {
                to.delete();
            }
        }
        if (error == null) {
            callback.onTransferFinished(connectionId, path);
        } else {
            callback.onTransferFailed(connectionId, path, error);
        }
        callback.onTransferState(connectionId, id, JNILib2.TransferState.TRANSFER_END);
    }

    public void release() {
        worker.shutdownNow();
    }
}
