package com.galsario.remote.session.file.transfer.local;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.os.EnvironmentCompat;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.filemanager.FileManagerJni;
import com.galsario.remote.filemanager.core.FileManager;
import com.galsario.remote.session.builder.state.ConnStateListener;
import com.galsario.remote.session.filetransfer.model.FileInfo;
import com.galsario.remote.session.filetransfer.operator.callback.SessionViewHost;
import com.galsario.remote.session.filetransfer.operator.executor.FileOperator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Browses this device's storage. Home lists the storage roots: the internal storage and each
 * mounted removable volume. Every operation answers the host before it returns.
 */
public class MediaSessionLoader implements FileOperator {
    private final Logger logger = LoggerFactory.getLogger("ST-FileTransfer");

    private SessionViewHost host;

    public MediaSessionLoader(ServerBean server) {
    }

    @Override
    public void load(SessionViewHost host, FileManager cacheStore, long sessionId) {
        this.host = host;
    }

    @Override
    public void listHome(FileInfo dir) {
        ArrayList<FileInfo> roots = new ArrayList<>();
        roots.add(entry(Environment.getExternalStorageDirectory())
                .setRoot(true).setStorageType(FileInfo.StorageType.INTERNAL).build());
        // The first app folder is on the internal storage; the others are at
        // <volume>/Android/data/<package>/files on removable volumes.
        File[] appFolders = ContextCompat.getExternalFilesDirs(host.getHostActivity(), null);
        for (int i = 1; i < appFolders.length; i++) {
            if (appFolders[i] != null
                    && Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(appFolders[i]))) {
                String path = appFolders[i].getPath();
                int end = path.indexOf("/Android/data/");
                roots.add(entry(new File(end > 0 ? path.substring(0, end) : path))
                        .setRoot(true).setStorageType(FileInfo.StorageType.SDCARD).build());
            }
        }
        host.onFileListLoaded(roots, true);
    }

    @Override
    public void listFolder(FileInfo dir) {
        File[] files = new File(dir.getPath()).listFiles();
        if (files == null) {
            logger.warn("cannot list {}", dir.getPath());
            finish(FileManagerJni.Operation.GET_FILE_LIST, FileManagerJni.ErrorCode.FM_ERR_NULLPATH);
            return;
        }
        ArrayList<FileInfo> list = new ArrayList<>();
        for (File file : files) {
            list.add(entry(file).build());
        }
        host.onFileListLoaded(list, false);
    }

    /**
     * Hands the host a view intent for the file through the app's FileProvider.
     */
    @Override
    public void openFile(FileInfo file) {
        Activity activity = host.getHostActivity();
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(file.getPath()));
        String name = file.getName();
        String type = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type != null ? type : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        host.openFile(intent);
    }

    @Override
    public void rename(FileInfo file, String newName) {
        File source = new File(file.getPath());
        finish(FileManagerJni.Operation.RENAME, source.renameTo(new File(source.getParentFile(), newName)));
    }

    @Override
    public void delete(List<FileInfo> files) {
        boolean deleted = true;
        for (FileInfo file : files) {
            deleted &= deleteTree(new File(file.getPath()));
        }
        finish(FileManagerJni.Operation.DELETE, deleted);
    }

    @Override
    public void createFolder(FileInfo folder) {
        finish(FileManagerJni.Operation.NEW, new File(folder.getPath()).mkdir());
    }

    private void finish(FileManagerJni.Operation operation, boolean success) {
        finish(operation, success ? FileManagerJni.ErrorCode.FM_ERR_NONE : FileManagerJni.ErrorCode.FM_ERR_FAILED);
    }

    private void finish(FileManagerJni.Operation operation, FileManagerJni.ErrorCode error) {
        host.onOperationStateChanged(ConnStateListener.Result.FINISH, error == FileManagerJni.ErrorCode.FM_ERR_NONE,
                operation, error);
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

    private static FileInfo.Builder entry(File file) {
        String[] children = file.list();
        return new FileInfo.Builder()
                .setLocation(FileInfo.FileLocation.LOCAL)
                .setServerType(FileInfo.ServerType.SERVER_DEFAUTLT)
                .setName(file.getName())
                .setPath(file.getPath())
                .setType(file.isDirectory() ? FileInfo.FileType.DIRECTORY : FileInfo.FileType.FILE)
                .setSize(file.length())
                .setModifiedTime(file.lastModified())
                .setChildCount(children == null ? 0 : children.length);
    }
}
