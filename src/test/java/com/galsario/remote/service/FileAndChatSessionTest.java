package com.galsario.remote.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galsario.remote.JNILib2;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.filemanager.FileManagerJni;
import com.galsario.remote.session.builder.FileTransferSession;
import com.galsario.remote.session.builder.ReceiverSessionA;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.session.filetransfer.model.FileInfo;
import com.galsario.remote.session.filetransfer.model.TransferItem;
import com.galsario.remote.session.filetransfer.model.TransferProgressModel;
import com.galsario.remote.session.history.FileSessionEvent;
import com.galsario.remote.session.history.SessionEvent;
import com.galsario.remote.session.history.SessionEventStore;
import com.galsario.remote.session.host.status.listener.HostListener;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The file-transfer and chat connectors reach their sessions as the desktop one does; the file
 * session works on the remote disk through the file engine.
 */
@RunWith(RobolectricTestRunner.class)
public class FileAndChatSessionTest extends EngineTestBase {
    private final List<String> listed = new CopyOnWriteArrayList<>();

    private Session connect(Session.SESSION_TYPE type) throws Exception {
        signIn("alice@example.com", "alice-pass", true);
        bindService();
        long id = proxy.connectSession(computer("c-101"),
                new SessionConfig.SessionConfigBuilder().setSessionType(type).build());
        idleUntil(() -> phases.contains("FINISH"));
        return proxy.getSession(id);
    }

    @Test
    public void fileSessionListsTheRemoteDiskAndUploadsAFile() throws Exception {
        File disk = new File(app.getFilesDir(), "remote-disk");
        disk.mkdirs();
        Files.write(new File(disk, "report.txt").toPath(), new byte[]{1, 2, 3});
        File local = new File(app.getCacheDir(), "photo.jpg");
        Files.write(local.toPath(), new byte[70000]);

        FileTransferSession session = (FileTransferSession) connect(Session.SESSION_TYPE.FILE_TRANSFER);
        proxy.registerHostListener(new Listing());
        session.getCacheStore().list("/");
        idleUntil(() -> listed.contains("/report.txt"));

        TransferProgressModel model = session.getJniClient();
        FileInfo file = new FileInfo.Builder().setPath(local.getPath()).setSize(local.length()).build();
        FileInfo target = new FileInfo.Builder().setPath("/").setLocation(FileInfo.FileLocation.REMOTE).build();
        model.addTransfer(new TransferItem(session.getCacheStore().upload(local.getPath(), "/", "photo.jpg"), file, target,
                SessionEvent.EventType.FILE_UPLOAD));
        idleUntil(() -> model.getRemaining() == 0);

        assertEquals(FileManagerJni.TransferStatus.FTC_TX_FINISH, model.getItems().get(0).getStatus());
        assertEquals(100f, model.getPercent(), 0.01f);
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(disk, "photo.jpg").toPath()));
        List<SessionEvent> history = SessionEventStore.getInstance().getEvents("c-101", Session.SESSION_TYPE.FILE_TRANSFER);
        SessionEvent last = history.get(history.size() - 1);
        assertEquals(SessionEvent.Action.SUCCESS, last.getAction());
        assertEquals("photo.jpg", ((FileSessionEvent) last).getFileName());
    }

    @Test
    public void chatConnectorReachesAChatSession() throws Exception {
        Session session = connect(Session.SESSION_TYPE.CHAT);

        assertTrue(session instanceof ReceiverSessionA);
        assertEquals(Session.SESSION_TYPE.CHAT, session.sessionType);
    }

    private class Listing implements HostListener {
        @Override
        public void onRootInfo(long connectionId, FileManagerJni.RootHeader root, FileManagerJni.RootLinkInfo[] links,
                               FileManagerJni.DriveInfo[] drives) {
        }

        @Override
        public void onRootLinkFiles(long connectionId, FileManagerJni.RootLinkHeader root, FileManagerJni.FileInfo[] files) {
        }

        @Override
        public void onFileList(long connectionId, FileManagerJni.FileInfoHeader header, FileManagerJni.FileInfo[] files) {
            for (FileManagerJni.FileInfo file : files) {
                listed.add(file.path);
            }
        }

        @Override
        public void onOperationResult(long connectionId, long transferId, FileManagerJni.Operation operation,
                                      FileManagerJni.ErrorCode error) {
        }

        @Override
        public void onError(long connectionId, int error) {
        }

        @Override
        public void onTransferState(long connectionId, long transferId, JNILib2.TransferState status) {
        }
    }
}
