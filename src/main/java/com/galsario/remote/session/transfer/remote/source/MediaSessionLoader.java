package com.galsario.remote.session.transfer.remote.source;

import com.galsario.remote.JNILib2;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.filemanager.FileManagerJni;
import com.galsario.remote.filemanager.core.FileManager;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.session.builder.state.ConnStateListener;
import com.galsario.remote.session.host.status.listener.HostListener;
import com.galsario.remote.session.filetransfer.model.FileInfo;
import com.galsario.remote.session.filetransfer.operator.callback.SessionViewHost;
import com.galsario.remote.session.history.FileSessionEvent;
import com.galsario.remote.session.history.SessionEvent;
import com.galsario.remote.session.history.SessionEventStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Browses the remote computer through the file-transfer session's file manager. Requests go out
 * at once; their answers come back from the service as HostListener events for this
 * session and are handed on to the host. Home lists the computer's drives and root links.
 * Renames, new folders and deletes go into the computer's file-transfer history.
 */
public class MediaSessionLoader implements TransferDataSource, HostListener {
    private final Logger logger = LoggerFactory.getLogger("ST-FileTransfer");

    private final ServerBean server;
    private SessionViewHost host;
    private FileManager fileManager;
    private long sessionId;
    /**
     * Remote files being fetched into the cache to be opened, by transfer id.
     */
    private final Map<Long, FileInfo> pendingOpens = new HashMap<>();
    /**
     * The started events of the operation waiting for its result.
     */
    private final List<FileSessionEvent> pendingEvents = new ArrayList<>();

    public MediaSessionLoader(ServerBean server) {
        this.server = server;
    }

    @Override
    public void load(SessionViewHost host, FileManager cacheStore, long sessionId) {
        this.host = host;
        this.fileManager = cacheStore;
        this.sessionId = sessionId;
    }

    @Override
    public HostListener getLoader() {
        return this;
    }

    @Override
    public void listHome(FileInfo dir) {
        fileManager.requestRoot();
    }

    @Override
    public void listFolder(FileInfo dir) {
        fileManager.list(dir.getPath());
    }

    /**
     * The file is first downloaded into the app's cache; once there it opens like a local file.
     */
    @Override
    public void openFile(FileInfo file) {
        File cacheDir = host.getHostActivity().getCacheDir();
        synchronized (pendingOpens) {
            long transferId = fileManager.download(file.getPath(), cacheDir.getPath(), file.getName());
            pendingOpens.put(transferId, new FileInfo.Builder()
                    .setLocation(FileInfo.FileLocation.LOCAL)
                    .setName(file.getName())
                    .setPath(new File(cacheDir, file.getName()).getPath())
                    .build());
        }
    }

    @Override
    public void rename(FileInfo file, String newName) {
        startEvent(FileSessionEvent.Operation.RENAME, file.getName(), newName);
        fileManager.rename(file.getPath(), newName);
    }

    @Override
    public void delete(List<FileInfo> files) {
        List<String> paths = new ArrayList<>();
        for (FileInfo file : files) {
            startEvent(FileSessionEvent.Operation.DELETE, file.getName(), null);
            paths.add(file.getPath());
        }
        fileManager.delete(paths);
    }

    @Override
    public void createFolder(FileInfo folder) {
        startEvent(FileSessionEvent.Operation.NEW, folder.getName(), null);
        fileManager.mkdir(folder.getPath());
    }

    @Override
    public long download(FileInfo localDir, FileInfo remoteFile, String name) {
        return fileManager.download(remoteFile.getPath(), localDir.getPath(), name);
    }

    @Override
    public long upload(FileInfo localFile, FileInfo remoteDir, String name) {
        return fileManager.upload(localFile.getPath(), remoteDir.getPath(), name);
    }

    @Override
    public void onRootInfo(long connectionId, FileManagerJni.RootHeader root, FileManagerJni.RootLinkInfo[] links,
                           FileManagerJni.DriveInfo[] drives) {
        if (connectionId != sessionId) {
            return;
        }
        ArrayList<FileInfo> roots = new ArrayList<>();
        for (FileManagerJni.DriveInfo drive : drives) {
            roots.add(remoteEntry(drive.name, drive.path, FileInfo.FileType.DIRECTORY, 0, 0).setRoot(true).build());
        }
        for (FileManagerJni.RootLinkInfo link : links) {
            roots.add(remoteEntry(link.name, link.path, FileInfo.FileType.LINK, 0, 0).setRoot(true).build());
        }
        host.onFileListLoaded(roots, true);
    }

    @Override
    public void onRootLinkFiles(long connectionId, FileManagerJni.RootLinkHeader root, FileManagerJni.FileInfo[] files) {
        if (connectionId == sessionId) {
            host.onFileListLoaded(toFileInfos(files), false);
        }
    }

    @Override
    public void onFileList(long connectionId, FileManagerJni.FileInfoHeader header, FileManagerJni.FileInfo[] files) {
        if (connectionId == sessionId) {
            host.onFileListLoaded(toFileInfos(files), false);
        }
    }

    @Override
    public void onOperationResult(long connectionId, long transferId, FileManagerJni.Operation operation, FileManagerJni.ErrorCode error) {
        if (connectionId != sessionId) {
            return;
        }
        boolean success = error == FileManagerJni.ErrorCode.FM_ERR_NONE;
        if (operation != FileManagerJni.Operation.GET_FILE_LIST) {
            synchronized (pendingEvents) {
                for (FileSessionEvent started : pendingEvents) {
                    addEvent(new FileSessionEvent(started.getOperation(),
                            success ? SessionEvent.Action.SUCCESS : SessionEvent.Action.FAILED,
                            started.getItemName(), started.getNewName()));
                }
                pendingEvents.clear();
            }
        }
        host.onOperationStateChanged(ConnStateListener.Result.FINISH, success, operation, error);
    }

    @Override
    public void onError(long connectionId, int error) {
        logger.warn("file manager error, id:{} error:{}", connectionId, error);
    }

    @Override
    public void onTransferState(long connectionId, long transferId, JNILib2.TransferState status) {
        if (connectionId != sessionId) {
            return;
        }
        final FileInfo localCopy;
        synchronized (pendingOpens) {
            localCopy = status == JNILib2.TransferState.TRANSFER_END ? pendingOpens.remove(transferId) : null;
        }
        // A failed copy leaves no file behind.
        if (localCopy != null && new File(localCopy.getPath()).exists()) {
            final com.galsario.remote.session.file.transfer.local.MediaSessionLoader opener =
                    new com.galsario.remote.session.file.transfer.local.MediaSessionLoader(server);
            opener.load(host, null, 0L);
            host.getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    opener.openFile(localCopy);
                }
            });
        }
    }

    private void startEvent(FileSessionEvent.Operation operation, String itemName, String newName) {
        FileSessionEvent started = new FileSessionEvent(operation, SessionEvent.Action.START, itemName, newName);
        synchronized (pendingEvents) {
            pendingEvents.add(started);
        }
        addEvent(started);
    }

    private void addEvent(SessionEvent event) {
        SessionEventStore.getInstance().add(server.getMacUid(), Session.SESSION_TYPE.FILE_TRANSFER, event);
    }

    private ArrayList<FileInfo> toFileInfos(FileManagerJni.FileInfo[] files) {
        ArrayList<FileInfo> list = new ArrayList<>();
        for (FileManagerJni.FileInfo file : files) {
            list.add(remoteEntry(file.name, file.path,
                    file.isDirectory ? FileInfo.FileType.DIRECTORY : FileInfo.FileType.FILE,
                    file.size, file.modifiedTime).build());
        }
        return list;
    }

    private FileInfo.Builder remoteEntry(String name, String path, FileInfo.FileType type, long size, long modifiedTime) {
        return new FileInfo.Builder()
                .setLocation(FileInfo.FileLocation.REMOTE)
                .setServerType(server.macServerType == 5 ? FileInfo.ServerType.SERVER_WINDOW : FileInfo.ServerType.SERVER_DEFAUTLT)
                .setName(name)
                .setPath(path)
                .setType(type)
                .setSize(size)
                .setModifiedTime(modifiedTime);
    }
}
