/*
 * Browses one side of a file transfer, either the device's storage or a remote server, and lets
 * the user open, select, delete, rename, create and transfer files there. Navigation changes the
 * FileBrowser in pathState, and loadFiles then asks fileOperator for a listing. Results come back
 * through the SessionViewHost callbacks, which post messages to messageHandler; its callback fills
 * fileItems and then redraws the path bar and menus through refreshView. Selection runs through
 * SelectionController, which switches between a normal and a select mode. Delete, rename and
 * new-folder dialogs record pendingOperation before calling fileOperator, so the finish callback
 * can show the right result message.
 */
package com.galsario.remote;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.adapter.LocalFileAdapter;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.dialog.FileActionDialog;
import com.galsario.remote.dialog.FileConfirmDialog;
import com.galsario.remote.dialog.SortPopupWindow;
import com.galsario.remote.filelist.FileItem;
import com.galsario.remote.filemanager.FileManagerJni;
import com.galsario.remote.preference.AppPreferences;
import com.galsario.remote.preference.BackgroundFilePrefFragment;
import com.galsario.remote.preference.UserPrefs;
import com.galsario.remote.session.HistoryFragment;
import com.galsario.remote.session.SessionSingleActivity;
import com.galsario.remote.session.builder.FileTransferSession;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.session.history.SessionEvent;
import com.galsario.remote.session.filetransfer.model.FileInfo;
import com.galsario.remote.session.filetransfer.model.TransferItem;
import com.galsario.remote.session.filetransfer.operator.callback.SessionViewHost;
import com.galsario.remote.session.filetransfer.operator.executor.FileOperator;
import com.galsario.remote.session.transfer.remote.source.TransferDataSource;
import com.galsario.remote.session.builder.state.ConnStateListener;
import com.galsario.remote.utils.FileNameResolver;
import com.galsario.remote.utils.FileSortComparator;
import com.galsario.remote.utils.KeepNameResolver;
import com.galsario.remote.utils.NumberedNameResolver;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves either the local or the remote side, chosen by the local flag. Until
 * fileOperator is assigned from outside, loadFiles only stops the refresh spinner, so no listing
 * is requested.
 */
public class FileBrowserFragment extends Fragment implements View.OnClickListener, FileTransferActivity.BackPressHandler
        , FileTransferActivity.TransferStarter, LocalFileAdapter.OnFileSelectionListener, LocalFileAdapter.OnItemClickListener
        , SortPopupWindow.SortListener, SessionViewHost {
    /**
     * Every instance logs under the same named logger, so local and remote messages share one log
     * tag.
     */
    private final Logger logger = LoggerFactory.getLogger("ST-FileTransfer");
    /**
     * Bundle key under which pathState is saved in onSaveInstanceState and read back in onCreate.
     */
    private final String stateKey = "MANGER";

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView fileList;
    /**
     * Built in initViews over the fileItems list itself, so when the message handler replaces the
     * contents of fileItems, the adapter sees the new entries.
     */
    LocalFileAdapter fileListAdapter;
    /**
     * Backing list for the adapter. After each successful listing it is cleared and refilled in
     * place, and getFileNames reads it to give dialogs and name resolvers the names in the current
     * folder.
     */
    private final ArrayList<FileItem> fileItems = new ArrayList<>();
    /**
     * Created in initViews. onFilesChanged rebuilds it from the adapter's selection flags, and the
     * mode onEnter methods and the operation result handler clear it. Rename acts on its first
     * element only.
     */
    private ArrayList<FileInfo> selectedFiles;
    private ImageButton backButton;
    private ImageButton homeButton;
    private CheckBox selectAllBox;
    private TextView pathText1;
    private TextView pathText2;
    private TextView pathText3;
    private ImageView pathSymbol1;
    private ImageView pathSymbol2;
    private ImageView pathSymbol3;
    private ViewGroup pathBarContainer;
    private SelectionController selectionController;

    private ActionModeCallback actionModeCallback;
    private ActionMode actionMode;

    private Menu optionsMenu;
    private Menu actionMenu;
    private SortPopupWindow sortPopup;
    /**
     * One-shot flag that makes the select-all checkbox listener ignore the next change event, so
     * clearing the box from code does not deselect every item.
     */
    private boolean suppressCheckChange = false;
    private boolean hasPendingBack = false;
    /**
     * Passed to handleBack; while true, handleBackPress returns false without asking the selection
     * controller.
     */
    private boolean backBlocked = false;
    /**
     * Tracks whether the last select-all action selected every item. Both the action-bar toggle
     * and the checkbox keep it up to date.
     */
    private boolean allSelected = false;
    /**
     * The request now outstanding on fileOperator. onOperationStateChanged reads this value, not
     * its own operation argument, to choose a result message; after a result is shown it goes back
     * to NONE.
     */
    private FileManagerJni.Operation pendingOperation = FileManagerJni.Operation.NONE;

    private UserPrefs settings;

    /**
     * Read through isSelecting and written only by setSelectionHidden, which receives the remote
     * flag of each loaded list. While it is true, long press, the home button, edit mode and the
     * new-folder and sort menu items do nothing or stay hidden.
     */
    private boolean selecting = true;
    /**
     * Chooses the layout, the FileInfo location, how the path bar splits paths, and whether
     * startTransfer downloads or uploads. onCreate and onCreateView read it, so it must be set
     * first.
     */
    private boolean local = true;
    /**
     * While true, the folder and menu actions are hidden, file taps do not open files, and
     * refreshView tells the host whether transfers are allowed.
     */
    boolean busy = false;

    /**
     * Set by finishActionMode and consumed once by refreshMode. While it is set, the current mode
     * object is kept, but the selection UI is still updated.
     */
    boolean skipNextUpdate = false;
    /**
     * The remote flag of the last loaded list. When true, refreshView shows the list as a set of
     * roots under a title instead of a folder path.
     */
    private boolean remoteRefresh = false;

    /**
     * Read from the fragment arguments. Its macServerType picks the path style, and it supplies
     * the id for the history screen and the extra for the remote session screen.
     */
    protected ServerBean server;
    /**
     * Starts as UNINIT and changes only through setConnectState. On the remote side the refresh
     * item needs CONNECT_SUCCESS; the minimize and remote-session items are shown only once the
     * state allows.
     */
    protected FileTransferActivity.ConnectState connectionState = FileTransferActivity.ConnectState.UNINIT;

    /**
     * Holds the requested and current paths, the navigation history, the storage roots and the
     * last navigation action. It is saved across recreation under stateKey.
     */
    private FileBrowser pathState = new FileBrowser();

    /**
     * file operator executor instances
     */
    FileOperator fileOperator;
    /**
     * Assigned by startTransfer. Once it is non-null, onPause also drops any messages still queued
     * on messageHandler.
     */
    private FileTransferSession transferSession;

    /**
     * The attached activity, seen through its callback interface. It receives selection counts,
     * the transfer enable state and path, and back navigation.
     */
    private StreamerCallback host;
    /**
     * Cleared in onDetach; host keeps its reference.
     */
    private FileTransferActivity activity;

    /**
     * Consulted in startTransfer for the auto-rename setting.
     */
    private AppPreferences preferences;

    /**
     * Returns the hosting activity for SessionViewHost users. Fragment.getActivity returns null
     * while the fragment is detached.
     */
    @Override
    public Activity getHostActivity() {
        return super.getActivity();
    }

    /**
     * Contextual action bar shown in selection mode. Its menu is kept in actionMenu so that
     * updateSelectionUi can enable rename and delete as the selection changes.
     */
    class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.localfile_frag_action_mode_menu, menu);
            actionMenu = menu;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // While a listing is loading, the list and selection are about to be replaced, so
            // action items are ignored.
            if (refreshLayout.isRefreshing()) {
                return false;
            }
            switch (item.getItemId()) {
                case R.id.action_menu_delete:
                    showDeleteDialog(false, null);
                    break;
                case R.id.action_menu_rename:
                    showRenameDialog(false, null);
                    break;
                case R.id.action_menu_select_all:
                    // toggle the selection of all items
                    fileListAdapter.selectAll(!isAllSelected());
                    fileListAdapter.notifyDataSetChanged();
                    // allSelected is read before it is flipped. For example, if it is false,
                    // selectAll(true) runs and the flag becomes true, so the next tap calls
                    // selectAll(false).
                    setAllSelected(!allSelected);
                    break;
                default:
                    break;
            }
            return false;
        }

        /**
         * Runs whenever the action mode ends. exitSelection goes through refreshMode(false), so
         * normal mode is entered and the selection cleared unless finishActionMode(true) set
         * skipNextUpdate.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // same as the cancel mode
            selectionController.exitSelection();

        }
    }


    /**
     * The order matters. Preferences and the account come first; the user settings need the
     * account; the server comes from the arguments; saved path state and dialog listeners are
     * restored. The Windows path style is set last, and for a remote instance it reads server,
     * which must therefore have been passed in.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionModeCallback = new ActionModeCallback();
        preferences = new AppPreferences(getActivity());
        final AccountItem accountItem = ((RemoteApp) getActivity().getApplication()).getAccountInfo();
        // Without an account, the app logs out, this activity is finished, and the exception stops
        // creation before settings is built from a null account.
        if (accountItem == null) {
            ((RemoteApp) getActivity().getApplicationContext()).logoutAndRestart(false, true, false);
            getActivity().finish();
            throw new IllegalStateException("accountItem is null, activity should finish");
        }
        settings = new UserPrefs(getActivity().getApplicationContext(), accountItem);
        final Bundle args = getArguments();
        if (args!= null)
            server = (ServerBean) args.getSerializable(ServerBean.class.getSimpleName());

        if (savedInstanceState != null) {
            // A missing saved entry falls back to a fresh FileBrowser, so pathState is never null.
            pathState = (FileBrowser) savedInstanceState.getSerializable(stateKey);
            if (pathState == null) {
                pathState = new FileBrowser();
            }
            // Dialogs brought back by the FragmentManager are new instances, so the listeners that
            // the show dialog methods set are attached to them again here.
            restoreDialogListeners(savedInstanceState);
        }
        // server type 5 uses windows style paths
        if (!isLocal() && server.macServerType == 5)
            pathState.setServerType(FileInfo.ServerType.SERVER_WINDOW);

    }

    /**
     * inflate UI
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
        // The layout depends on the local flag. Options menu participation is switched on before
        // the views are built.
        logger.trace("");
        View view = layoutInflater.inflate(isLocal() ? R.layout.fragment_main_local_file : R.layout.fragment_main_remote_file, container, false);
        setHasOptionsMenu(true);
        initViews(view);
        return view;
    }

    /**
     * The context must be a FileTransferActivity, because the cast throws otherwise. It becomes
     * both activity and host, and this fragment registers as the activity's transfer starter.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (FileTransferActivity) context;
        this.host = activity;
        activity.setTransferStarter(this);
    }

    @Override
    public void onDetach() {
        // Only activity is dropped; host keeps its reference.
        super.onDetach();
        this.activity = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save path state
        outState.putSerializable(stateKey, pathState);
    }

    void setSelectionController(SelectionController controller) {
        this.selectionController = controller;
    }

    void setLocal(boolean local) {
        this.local = local;
    }

    boolean isLocal() {
        return local;
    }

    void setBusy(boolean busy) {
        this.busy = busy;
    }

    boolean isBusy() {
        return busy;
    }

    /**
     * Wraps each FileInfo in a new FileItem in the same order; an empty list gives an empty
     * result.
     */
    ArrayList<FileItem> toFileItems(List<FileInfo> files) {
        ArrayList<FileItem> items = new ArrayList<>();
        for (FileInfo s : files) {
            items.add(new FileItem(s));
        }
        return items;
    }

    /**
     * selected files
     *
     * @return selected files
     */
    public ArrayList<FileInfo> getSelectedFiles() {
        // Returns the live field, so callers see later changes made by onFilesChanged and by
        // clearing.
        return selectedFiles;
    }

    /**
     * Called after a successful listing, so the requested path becomes the current one first. It
     * then sets menu items and header views for either the root list or a folder, redraws the path
     * bar, and re-sorts the adapter with the saved sort type and order.
     */
    void refreshView() {
        pathState.setCurrentPath(pathState.getRequestPath());

        if (optionsMenu != null) {
            MenuItem menuRefresh = optionsMenu.findItem(R.id.menu_refresh);
            // The refresh item is only ever turned on here, never hidden. For example, a remote
            // side that is connected and not busy shows it again.
            if (!menuRefresh.isVisible()) {
                if (isLocal()) {
                    menuRefresh.setVisible(!isBusy());
                } else {
                    menuRefresh.setVisible(connectionState == FileTransferActivity.ConnectState.CONNECT_SUCCESS && !isBusy());
                }
            }
        }

        if (remoteRefresh) {
            // Each entry of a local root list is a storage root. Internal entries go in as an
            // excluded path and the internal root; all others go in as an excluded name and an
            // external root.
            if (isLocal()) {
                // register every listed storage root in the path filter and path state
                PathFilter filter = pathState.getPathFilter();
                // A filter is created only if pathState has none, and the excluding calls run only
                // when the filter is an ExcludingPathFilter.
                if (filter == null) {
                    filter = new ExcludingPathFilter();
                    pathState.setPathFilter(filter);
                }

                for (FileItem item : fileItems) {
                    FileInfo fileInfo = item.getEntry();
                    if (FileInfo.StorageType.INTERNAL == fileInfo.getStorageType()) {
                        if (filter instanceof ExcludingPathFilter) {
                            ((ExcludingPathFilter) filter).setExcludedPath(fileInfo.getPath());
                        }
                        pathState.addInternalRoot(fileInfo.getPath());
                    } else {
                        if (filter instanceof ExcludingPathFilter) {
                            ((ExcludingPathFilter) filter).setExcludedName(fileInfo.getPath());
                        }
                        pathState.addExternalRoot(fileInfo.getPath());
                    }
                }
            }

            // The root list has no folder to show, so the path bar shows only the page title, back
            // and home are hidden, and the folder menu items are hidden.
            pathText1.setText(getString(R.string.main_page_title));
            pathText1.setVisibility(View.VISIBLE);
            pathText2.setVisibility(View.GONE);
            pathText3.setVisibility(View.GONE);
            pathSymbol1.setVisibility(View.GONE);
            pathSymbol2.setVisibility(View.GONE);
            pathSymbol3.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
            homeButton.setVisibility(View.GONE);
            if (optionsMenu != null) {
                optionsMenu.findItem(R.id.menu_new_folder).setVisible(false);
                optionsMenu.findItem(R.id.menu_edit_mode).setVisible(false);
                optionsMenu.findItem(R.id.menu_sort).setVisible(false);
            }

            // While busy and visible, the host disables transfers at the root list. Inside a
            // folder it enables them and is given the current folder path.
            if (isBusy() && !isHidden()) {
                host.setTransferEnabled(false);
            }
        } else {
            // Back shows only when pathState reports a parent; home always shows inside a folder.
            backButton.setVisibility(pathState.hasParent() ? View.VISIBLE : View.GONE);
            homeButton.setVisibility(View.VISIBLE);
            if (optionsMenu != null) {
                optionsMenu.findItem(R.id.menu_new_folder).setVisible(!isBusy());
                optionsMenu.findItem(R.id.menu_edit_mode).setVisible(!isBusy());
                optionsMenu.findItem(R.id.menu_sort).setVisible(!isBusy());
            }

            if (isBusy() && !isHidden())
            {
                host.setTransferEnabled(true);
                host.setCurrentPath(pathState.getCurrentPath());
            }
        }

        // An empty current path leaves the path bar as it was.
        if (!TextUtils.isEmpty(pathState.getCurrentPath()))
        {
            updatePathBar(pathState.getCurrentPath());
        }

        ArrayList<FileItem> items = new ArrayList<>();
        for (FileItem item: fileItems) {
            items.add(item);
        }

        // The saved sort is applied to every fresh listing, as onSortChanged does after a sort
        // change.
        final FileSortComparator.SortType sortType = settings.getFileSortType();
        final FileSortComparator.SortOrder sortOrder = settings.getFileSortOrder();

        fileListAdapter.setComparator(new FileSortComparator(sortType, sortOrder));
        fileListAdapter.sortFiles();
    }

    /**
     * Tag changes need no action here.
     */
    @Override
    public void onTagChanged(String tag) {}

    /**
     * Posts the list to messageHandler so that fileItems and the views change on the handler's
     * thread; msg.obj true marks a successful load. The cast requires files to be an ArrayList.
     */
    @Override
    public void onFileListLoaded(List<FileInfo> files, boolean remote) {
        // Both flags are set before posting, so refreshView on the handler thread sees the kind of
        // list that was loaded.
        setSelectionHidden(remote);
        remoteRefresh = remote;
        Message msg = messageHandler.obtainMessage(FILE_LIST_UPDATE_NOTIFY);

        Bundle data = new Bundle();
        data.putSerializable("filesList", (ArrayList<FileInfo>) files);
        msg.setData(data);
        msg.obj = true;
        msg.sendToTarget();

    }

    /**
     * Only a FINISH state while the fragment is shown is handled. New, delete and rename post a
     * toast message whose text depends on success. A failed listing posts a list update with obj
     * false. A successful listing falls through to default and returns, because onFileListLoaded
     * already posted the list.
     */
    @Override
    public void onOperationStateChanged(ConnStateListener.Result state, Boolean success, FileManagerJni.Operation operation, FileManagerJni.ErrorCode errorCode) {
        if (ConnStateListener.Result.FINISH == state && !isHidden()) {
            final FileManagerJni.Operation op = getPendingOperation();
            final int msgType;
            final String msgStr;

            switch (op) {
                case NEW:
                    msgType = FILE_OPERATION_RESULT;
                    msgStr = getString(success ? R.string.file_create_succeed : R.string.file_create_failed);
                    break;
                case DELETE:
                    msgType = FILE_OPERATION_RESULT;
                    msgStr = getString(success ? R.string.file_delete_succeed : R.string.file_delete_failed);
                    break;
                case RENAME:
                    msgType = FILE_OPERATION_RESULT;
                    msgStr = getString(success ? R.string.file_rename_succeed : R.string.file_rename_failed);
                    break;
                case GET_FILE_LIST:
                    if (!success) {
                        msgType = FILE_LIST_UPDATE_NOTIFY;
                        msgStr = "";
                        break;
                    }
                // GET_FILE_LIST with success reaches here through fall-through and is ignored.
                default:
                    //not relevant operation
                    return;
            }

            final Message msg = messageHandler.obtainMessage(msgType);
            // For a failed listing, obj false sends the handler down its error branch, and arg1
            // carries the error code ordinal for it to compare.
            if (msgType == FILE_LIST_UPDATE_NOTIFY) {
                msg.obj = false;
                msg.arg1 = errorCode.ordinal();
            }
            final Bundle data = new Bundle();
            data.putString(OPERATION_RESULT_KEY, msgStr);
            msg.setData(data);
            msg.sendToTarget();

        }
    }

    /**
     * Message codes for messageHandler: a list result, a create, delete or rename result, and a
     * reload of the requested path.
     */
    final static int FILE_LIST_UPDATE_NOTIFY = 1;
    final static int FILE_OPERATION_RESULT = 2;
    final static int NAVIGATE_TO_ROOT = 3;

    final static String OPERATION_RESULT_KEY = "OPERATION_RESULT_KEY";
    /**
     * Runs on messageHandler's thread and performs every UI change that follows an asynchronous
     * result. Each message is reported as handled.
     */
    final private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case FILE_OPERATION_RESULT:
                    // create, delete or rename operation return
                    String message = msg.getData().getString(OPERATION_RESULT_KEY);
                    // After a create, delete or rename, the message is shown, the selection and
                    // counts are reset, pending is cleared, and the requested folder is listed
                    // again.
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    selectedFiles.clear();
                    updateSelectionUi();
                    setPendingOperation(FileManagerJni.Operation.NONE);
                    pathState.markRefresh();
                    FileBrowserFragment.this.loadFiles(false);
                    break;
                case FILE_LIST_UPDATE_NOTIFY:
                    // loading file list return
                    // if path is null return need to request to give default path
                    List<FileInfo> x = (List<FileInfo>) msg.getData().getSerializable("filesList");
                    // Failure messages carry no list, so fileItems keeps its old entries in that
                    // case.
                    if (x != null) {
                        fileItems.clear();
                        fileItems.addAll(FileBrowserFragment.this.toFileItems(x));
                    }
                    refreshLayout.setRefreshing(false);

                    // On success the view is rebuilt. On failure the path change is undone. A
                    // null-path error after REFRESH, PARENT or BACK reloads from home; after any
                    // other action except NONE it reloads the reverted path; after NONE nothing is
                    // reloaded. Other errors only mark a refresh and revert once more.
                    if ((Boolean) msg.obj) {
                        refreshView();
                    } else {
                        pathState.revertPath();
                        if (msg.arg1 == FileManagerJni.ErrorCode.FM_ERR_NULLPATH.ordinal()) {
                            if (pathState.getLastAction() == FileBrowser.NavigationAction.REFRESH || pathState.getLastAction() == FileBrowser.NavigationAction.PARENT || pathState.getLastAction() == FileBrowser.NavigationAction.BACK) {
                                FileBrowserFragment.this.loadFiles(true);
                            } else if (pathState.getLastAction() != FileBrowser.NavigationAction.NONE){
                                pathState.markRefresh();
                                FileBrowserFragment.this.loadFiles(false);
                            }
                        } else // other errors
                        {
                            pathState.markRefresh();
                            pathState.revertPath();
                        }
                    }
                    break;
                // Lists the requested path again, the same as a manual refresh.
                case NAVIGATE_TO_ROOT:
                    pathState.markRefresh();
                    FileBrowserFragment.this.loadFiles(false);
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Created without an explicit looper, so it runs on the looper of the thread that builds the
     * fragment.
     */
    final private Handler messageHandler = new Handler(messageCallback);

    /**
     * If no installed activity can handle the intent, a toast is shown instead of the exception
     * propagating.
     */
    @Override
    public void openFile(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(getActivity(), getString(R.string.no_open_file_activity_found), Toast.LENGTH_SHORT).show();
        }
    }

    private void setPendingOperation(FileManagerJni.Operation op) {
        pendingOperation = op;
    }

    private FileManagerJni.Operation getPendingOperation() {
        return pendingOperation;
    }

    private boolean isSelecting() {
        return selecting;
    }

    /**
     * Stores its argument in selecting, the flag that isSelecting reads.
     */
    private void setSelectionHidden(boolean hidden) {
        this.selecting = hidden;
    }

    /**
     * Wires the views, the refresh gesture, the adapter and the listeners. The SelectionController
     * is created last because its constructor enters normal mode, whose onEnter uses the adapter,
     * selectedFiles, the select-all box, the path bar and host, and all of these must exist by
     * then.
     */
    private void initViews(View view) {
        sortPopup = new SortPopupWindow(getActivity(), settings);
        sortPopup.setSortListener(this);
        sortPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_window));

        pathBarContainer = view.findViewById(R.id.path_bar_container);
        fileList = view.findViewById(R.id.file_view);

        backButton = view.findViewById(R.id.dir_back);
        homeButton = view.findViewById(R.id.dir_home);
        homeButton.setOnClickListener(this);

        selectAllBox = view.findViewById(R.id.select_all_cb);
        pathText1 = view.findViewById(R.id.path_text1);
        pathText2 = view.findViewById(R.id.path_text2);
        pathText3 = view.findViewById(R.id.path_text3);

        pathSymbol1 = view.findViewById(R.id.path_symbol_1);
        pathSymbol2 = view.findViewById(R.id.path_symbol_2);
        pathSymbol3 = view.findViewById(R.id.path_symbol_3);

        refreshLayout = view.findViewById(R.id.refresh);
        refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark,
                R.color.colorPrimaryDark);
        // A swipe reloads the requested path, not the home folder.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pathState.markRefresh();
                FileBrowserFragment.this.loadFiles(false);
            }
        });
        pathText2.setOnClickListener(this);
        pathText3.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // set up file recycler view
        fileListAdapter = new LocalFileAdapter(getActivity(), fileItems);
        fileListAdapter.setItemClickListener(this);
        fileList.setAdapter(fileListAdapter);
        fileList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Must exist before the SelectionController is built and before any selection callback
        // arrives.
        selectedFiles = new ArrayList<>();

        fileListAdapter.setItemClickListener(this);
        fileListAdapter.setSelectionListener(this);
        // Only long presses are taken from this touch listener; plain taps reach onItemClick
        // through the adapter's listener.
        fileList.addOnItemTouchListener(new RecyclerItemTouchListener(getContext(), fileList,
                new RecyclerItemTouchListener.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        // long click enters selection mode
                        if (!isSelecting() && !isBusy()) {
                            selectionController.onItemLongClick(view);
                        }
                    }
                }));

        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Consumes the suppression set by onFileCheckedChanged, so unchecking the box from
                // code leaves the item selections alone.
                if (suppressCheckChange) {
                    suppressCheckChange = false;
                    return;
                }

                // select the all checkbox will trigger select all action through adapter
                fileListAdapter.selectAll(isChecked);
                fileListAdapter.notifyDataSetChanged();
                setAllSelected(isChecked);
                // Resets the flag so that a stale value cannot swallow a later user change.
                suppressCheckChange = false;
            }
        });

        setSelectionController(new SelectionController());

    }

    /**
     * Keeps the menu for later visibility updates and applies the current busy, selection and
     * connection state to it at once.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        logger.trace("");
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.local_file_option_menu, menu);
        optionsMenu = menu;
        updateMenu();
    }

    /**
     * Each menu action is handled here, and the result of the superclass method is always
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                host.goBack();
                break;
            case R.id.menu_close:
                ((FileTransferActivity)getActivity()).exitSession();
                break;
            case R.id.menu_minimize:
                getActivity().finish();
                break;
            case R.id.menu_settings: {
                // Settings and history are added into the content container under a tag; an
                // existing tagged fragment means the screen is already open, so nothing is added.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                BackgroundFilePrefFragment fragment = (BackgroundFilePrefFragment) fm.findFragmentByTag("SETTING");
                if (fragment != null)
                    break;

                fragment = new BackgroundFilePrefFragment();
                View conetntView = getActivity().findViewById(R.id.content);
                conetntView.setVisibility(View.VISIBLE);
                fragment.setActionModeView(conetntView);
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.content, fragment, "SETTING");
                ft.commit();
                break;
            }
            // The sort popup is anchored to the tab layout, moved right by its width and up by its
            // height.
            case R.id.menu_sort:
                sortPopup.showAsDropDown(getActivity().findViewById(R.id.tab_layout),
                        getActivity().findViewById(R.id.tab_layout).getWidth(),
                        -getActivity().findViewById(R.id.tab_layout).getHeight());
                break;
            case R.id.menu_new_folder:
                // invoke add folder modal dialog
                showNewFolderDialog();
                break;
            case R.id.menu_edit_mode:
                // Edit mode is offered only while isSelecting is false. In normal mode onSelectAll
                // opens the action bar and select mode without selecting any item.
                if (!isSelecting())
                    selectionController.onSelectAll();

                break;
            case R.id.menu_refresh: {
                pathState.markRefresh();
                loadFiles(false);
                break;
            }
            case R.id.menu_remote_session: {
                final Intent intent = new Intent(getActivity(), SessionSingleActivity.class);
                final Bundle data = new Bundle();
                // The server is stored under its canonical class name, and this activity then
                // finishes.
                data.putSerializable(ServerBean.class.getCanonicalName(), server);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.putExtras(data);
                startActivity(intent);
                getActivity().finish();
                break;
            }
            case R.id.menu_history : {
                // History needs a server id, so without a server the item does nothing.
                if (server != null)
                {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    HistoryFragment fragment = (HistoryFragment) fm.findFragmentByTag("HISTORY");
                    if (fragment != null)
                        break;

                    fragment = new HistoryFragment();
                    final Bundle args = new Bundle();
                    args.putString("uuid", server.getMacUid());
                    args.putInt("type", Session.SESSION_TYPE.FILE_TRANSFER.ordinal());

                    View conetntView = getActivity().findViewById(R.id.content);
                    conetntView.setVisibility(View.VISIBLE);
                    fragment.setActionModeView(conetntView);

                    fragment.setArguments(args);
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(R.id.content, fragment, "HISTORY");
                    ft.commit();
                }
                break;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isAllSelected() {
        return allSelected;
    }

    private void setAllSelected(boolean selected) {
        this.allSelected = selected;
    }

    /**
     * Returns false, so the back press is not consumed, when backBlocked is set; otherwise the
     * current selection mode decides.
     */
    @Override
    public boolean handleBackPress() {
        return handleBack(backBlocked);
    }

    /**
     * Queues one transfer per item in the activity's transfer list into the current folder on this
     * side. The local side is the destination, so it downloads; the remote side uploads. Each
     * destination name comes from the resolver, given the file's name and the names already listed
     * here. The host is told once after every item has been added.
     */
    @Override
    public void startTransfer(String tgtDir, TransferDataSource executor, FileTransferSession session) {
        transferSession = session;
        // tgtDir is current path in target
        FileInfo target = new FileInfo.Builder()
                .setLocation(isLocal() ? FileInfo.FileLocation.LOCAL : FileInfo.FileLocation.REMOTE)
                .setPath(tgtDir)
                .setServerType(isLocal() ? FileInfo.ServerType.SERVER_DEFAUTLT : (server.macServerType == 5 ? FileInfo.ServerType.SERVER_WINDOW : FileInfo.ServerType.SERVER_DEFAUTLT))
                .build();

        // Folder names are taken once before the loop and not extended as names are resolved for
        // this batch.
        ArrayList<FileInfo> files = ((FileTransferActivity) getActivity()).getTransferItems();

        ArrayList<String> fileNameList = getFileNames();
        FileNameResolver resolver;
        // With auto-rename on, a NumberedNameResolver is used; otherwise a KeepNameResolver is
        // used.
        if (preferences.isAutoRenameEnabled(getContext())) {
            // pick how names that already exist in the target are handled
            resolver = new NumberedNameResolver();
        } else {
            resolver = new KeepNameResolver();
        }

        if (isLocal()) {
            for (FileInfo file : files) {
                TransferItem transferItem = new TransferItem(
                        executor.download(target, file, resolver.resolveName(file.getName(), fileNameList)),
                        file,
                        target,
                        SessionEvent.EventType.FILE_DOWN
                );
                transferSession.getJniClient().addTransfer(transferItem);
            }
        } else {
            for (FileInfo file : files) {
                TransferItem transferItem = new TransferItem(
                        executor.upload(file, target, resolver.resolveName(file.getName(), fileNameList)),
                        file,
                        target,
                        SessionEvent.EventType.FILE_UPLOAD
                );
                transferSession.getJniClient().addTransfer(transferItem);
            }
        }
        host.onTransferStarted();
    }

    /**
     * A blocked back returns false so the activity handles it itself.
     */
    private boolean handleBack(final boolean blocked) {
        if (blocked)
            return false;

        return selectionController.onBackPressed();
    }

    /**
     * true enters select mode and false normal mode, unless skipNextUpdate is set.
     */
    public void setShowSelection(boolean enabled) {
        selectionController.refreshMode(enabled);
    }

    /**
     * Rows send two kinds of click. The more button opens a delete or rename popup for that one
     * file; a tap on the row goes to the selection controller. Both are ignored while a listing is
     * loading.
     */
    @Override
    public void onItemClick(View view) {
        // item click use view id
        switch (view.getId()) {
            case R.id.file_action_more:
                // prevent action when refresh
                if (refreshLayout.isRefreshing())
                    return;

                // The view's tag holds the FileItem, so the popup acts on that row's file.
                final FileInfo file = ((FileItem) view.getTag()).getEntry();
                final PopupMenu popupMenu = new PopupMenu(getContext(), view);
                popupMenu.inflate(R.menu.file_action_more_menu);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.more_delete:
                                showDeleteDialog(true, file);
                                break;
                            case R.id.more_rename:
                                showRenameDialog(true, file);
                                break;
                        }
                        return true;
                    }
                });
                popupMenu.show();
                break;
            case R.id.local_file_item_container:
                // prevent action when refresh
                if (refreshLayout.isRefreshing())
                    return;
                selectionController.onItemClick(view);
                break;
        }
    }

    /**
     * reload the file list, from the home folder when goHome is set
     */
    void loadFiles(boolean goHome) {

        // Without an operator the spinner is stopped and nothing is requested. Otherwise the
        // spinner is shown until the handler receives a result. A request path that is not empty,
        // without goHome, lists that folder. With goHome the path is cleared and the home listing
        // is asked for; an empty request path also asks for home, with no clearing.
        if (fileOperator == null) {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            return;
        }

        if (!refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
        }

        // The server type follows the same rule as onCreate, so paths on a Windows-style server
        // are described the same way.
        FileInfo.Builder builder = new FileInfo.Builder()
                .setLocation(isLocal() ? FileInfo.FileLocation.LOCAL : FileInfo.FileLocation.REMOTE)
                .setServerType(isLocal() ? FileInfo.ServerType.SERVER_DEFAUTLT : (server.macServerType == 5 ? FileInfo.ServerType.SERVER_WINDOW : FileInfo.ServerType.SERVER_DEFAUTLT));
        if (!TextUtils.isEmpty(pathState.getRequestPath()) && !goHome) {
            builder.setPath(pathState.getRequestPath());
            openFolderInfo(builder.build());
        } else {
            if (goHome)
                pathState.clearPath();
            openFolder(builder.build());
        }
    }

    /**
     * Asks for the home listing and records GET_FILE_LIST so a failure is turned into a list
     * update message.
     */
    void openFolder(FileInfo dstDir) {
        if (fileOperator != null) {
            fileOperator.listHome(dstDir);
            setPendingOperation(FileManagerJni.Operation.GET_FILE_LIST);
        }
    }

    /**
     * Lists the folder named by dstDir's path and records GET_FILE_LIST in the same way.
     */
    void openFolderInfo(FileInfo dstDir) {
        if (fileOperator != null) {
            fileOperator.listFolder(dstDir);
            setPendingOperation(FileManagerJni.Operation.GET_FILE_LIST);
        }
    }

    /**
     * show the last three path parts and the root in the path bar
     */
    void updatePathBar(final String fullPath) {
        // Shows up to three of the deepest path parts, the deepest in pathText1, with the root
        // label in the next free slot. It reads server even on the local side, so server must be
        // set. For example, local root "/r" and path "/r/a/b" give "a/b/", which splits into two
        // parts, so pathText1 shows "b", pathText2 shows "a" and pathText3 shows the storage
        // label.
        final boolean isWindows = server.macServerType == 5;
        String pathSplitter;

        // split takes a regex, so the remote Windows splitter is written as an escaped backslash;
        // the local side and other servers split on "/".
        if (!isLocal() && isWindows) {
            pathSplitter = "\\\\";
        } else {
            pathSplitter = "/";
        }

        // Appending the splitter means the root itself becomes root plus splitter. After the root
        // is cut off, that leaves an empty string, which splits to one empty part and shows just
        // the root.
        final String fullPathForSplit = fullPath + pathSplitter;

        // current page root path
        String rootPath;
        // current path mapping on root path
        String currentPath;

        if (isLocal()) {
            // The internal root decides the label; any other local path is shown as removable
            // storage, measured from the external root.
            boolean inInternal = fullPathForSplit.startsWith(pathState.getInternalRoot());
            rootPath = inInternal ? getString(R.string.internal_storage) : getString(R.string.removable_storage);
            // skip splitter char
            int wordCount = (inInternal ? pathState.getInternalRoot() : pathState.getExternalRoot()).length() + 1;
            // The root length plus one also skips the splitter after the root.
            currentPath = fullPathForSplit.substring(wordCount);
        } else {
            // The first segment of the request path is the remote root. For "/home/u" it is empty,
            // so "home/u/" remains, and the label becomes the splitter "/" itself.
            String[] rootPaths = pathState.getRequestPath().split(pathSplitter);
            rootPath = rootPaths.length > 0 ? rootPaths[0] : "";
            currentPath = fullPathForSplit.substring(rootPath.length() + 1);

            if (TextUtils.isEmpty(rootPath)) {
                rootPath = pathSplitter;
            }
        }


        String[] paths = currentPath.split(pathSplitter);

        // Empty when the remaining text is only splitters, for example "/" split on "/"; only the
        // root is shown then.
        if (paths.length == 0) {
            pathText1.setText(rootPath);
            pathText1.setVisibility(View.VISIBLE);
            pathText2.setVisibility(View.GONE);
            pathText3.setVisibility(View.GONE);

            pathSymbol1.setVisibility(View.VISIBLE);
            pathSymbol2.setVisibility(View.GONE);
            pathSymbol3.setVisibility(View.GONE);
        } else if (paths.length == 1) {
            if (paths[0].isEmpty()) {
                pathText1.setText(rootPath);
                pathText1.setVisibility(View.VISIBLE);
                pathText2.setVisibility(View.GONE);
                pathText3.setVisibility(View.GONE);

                pathSymbol1.setVisibility(View.VISIBLE);
                pathSymbol2.setVisibility(View.GONE);
                pathSymbol3.setVisibility(View.GONE);
            } else {
                pathText1.setText(paths[0]);
                pathText2.setText(rootPath);
                pathText1.setVisibility(View.VISIBLE);
                pathText2.setVisibility(View.VISIBLE);
                pathText3.setVisibility(View.GONE);

                pathSymbol1.setVisibility(View.VISIBLE);
                pathSymbol2.setVisibility(View.VISIBLE);
                pathSymbol3.setVisibility(View.GONE);
            }
        } else if (paths.length == 2) {
            pathText1.setText(paths[1]);
            pathText2.setText(paths[0]);
            pathText3.setText(rootPath);
            pathText1.setVisibility(View.VISIBLE);
            pathText2.setVisibility(View.VISIBLE);
            pathText3.setVisibility(View.VISIBLE);

            pathSymbol1.setVisibility(View.VISIBLE);
            pathSymbol2.setVisibility(View.VISIBLE);
            pathSymbol3.setVisibility(View.VISIBLE);
        } else {
            // From three parts upward, only the deepest three are shown and the root label is left
            // out.
            pathText1.setText(paths[paths.length - 1]);
            pathText2.setText(paths[paths.length - 2]);
            pathText3.setText(paths[paths.length - 3]);
            pathText1.setVisibility(View.VISIBLE);
            pathText2.setVisibility(View.VISIBLE);
            pathText3.setVisibility(View.VISIBLE);

            pathSymbol1.setVisibility(View.VISIBLE);
            pathSymbol2.setVisibility(View.VISIBLE);
            pathSymbol3.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Called with true by select mode: the bar gets the highlight color and every navigation
     * control is disabled. With false it is gray and usable again.
     */
    private void setPathBarEnabled(boolean enabled) {
        pathBarContainer.setBackgroundColor(enabled ? 0xFFFFFF00 : getResources().getColor(R.color.lighter_gray));
        homeButton.setEnabled(!enabled);
        pathText1.setEnabled(!enabled);
        pathText2.setEnabled(!enabled);
        pathText3.setEnabled(!enabled);
        backButton.setEnabled(!enabled);
        pathSymbol1.setEnabled(!enabled);
        pathSymbol2.setEnabled(!enabled);
        pathSymbol3.setEnabled(!enabled);
    }

    // click event happen in path bar
    @Override
    public void onClick(View view) {
        // Path bar taps are ignored while a listing loads. pathText2 is one level up and pathText3
        // two levels up; back loads the parent, or home when navigateParent answers PATH_HOME.
        if (refreshLayout.isRefreshing())
            return;

        switch (view.getId()) {
            case R.id.dir_home:
                if (!isSelecting()) {
                    FileBrowserFragment.this.loadFiles(true);
                }
                break;
            case R.id.path_text2: {
                // go up one level
                FileBrowser.NavigationResult result = pathState.navigateParent();
                if (result == FileBrowser.NavigationResult.PATH_PARENT) {
                    FileBrowserFragment.this.loadFiles(false);
                }
                break;
            }
            // The && skips the second step when the first does not return PATH_PARENT, and the
            // list loads only when both steps return it.
            case R.id.path_text3: {
                // go up two levels
                if (pathState.navigateParent() == FileBrowser.NavigationResult.PATH_PARENT
                        && pathState.navigateParent() == FileBrowser.NavigationResult.PATH_PARENT) {
                    FileBrowserFragment.this.loadFiles(false);
                }
                break;
            }
            case R.id.dir_back: {
                FileBrowser.NavigationResult result = pathState.navigateParent();
                if (result == FileBrowser.NavigationResult.PATH_PARENT) {
                    FileBrowserFragment.this.loadFiles(false);
                } else if (result == FileBrowser.NavigationResult.PATH_HOME) {
                    FileBrowserFragment.this.loadFiles(true);
                }
                break;
            }
            default:
                break;
        }
    }

    // selection file renaming logic
    private void renameItem(String newName, FileInfo file) {
        // Sends the rename for one file; the caller has already set pendingOperation to RENAME.
        fileOperator.rename(file, newName);
    }

    /**
     * Renames only the first selected file, and does nothing when the selection is empty.
     */
    private void renameSelected(String newName) {
        if (selectedFiles.size() > 0) {
            final FileInfo file = selectedFiles.get(0);
            fileOperator.rename(file, newName);
        }
    }

    /**
     * Builds the confirm dialog's texts. For a single-file action it also carries the file under
     * FileInfoBase, which selects the onConfirm overload that receives a file. If a dialog with
     * this tag already exists, no second one is opened.
     */
    private void showDeleteDialog(final boolean isSingleFileAction, final FileInfo file) {
        final Bundle bundle = new Bundle();
        final String title = getString(R.string.file_delete_title);
        final String message = getString(R.string.file_delete_message);
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("PositiveButton", getString(R.string.ok_button));
        bundle.putString("NegativeButton", getString(R.string.cancel_button));
        bundle.putBoolean("isSingleFileAction", isSingleFileAction);
        if (isSingleFileAction)
            bundle.putSerializable("FileInfoBase", file);

        logger.trace("");
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FileConfirmDialog fragment = (FileConfirmDialog) fm.findFragmentByTag("DeleteConfirmFragmentTag");
        if (fragment != null)
            return;

        fragment = new FileConfirmDialog();
        fragment.setArguments(bundle);
        fragment.setCancelable(false);
        fragment.setConfirmListener(deleteListener);
        fragment.setNegativeListener(deleteCancelListener);
        showDialog(fragment, "DeleteConfirmFragmentTag");
    }

    /**
     * Renames either the given file or the first selected one, so a batch rename needs a non-empty
     * selection. The old name, the directory flag and the current folder's names go into the
     * arguments for the dialog's checks.
     */
    private void showRenameDialog(final boolean isSingleFileAction, final FileInfo file) {
        final Bundle bundle = new Bundle();
        final String title = getString(R.string.file_rename_title);
        final FileActionDialog.FileActionType actionType = FileActionDialog.FileActionType.RENAME_FILE;
        bundle.putInt("type", actionType.ordinal());
        bundle.putString("title", title);
        bundle.putString("PositiveButton", getString(R.string.ok_button));
        bundle.putString("NegativeButton", getString(R.string.cancel_button));
        FileInfo target = isSingleFileAction ? file : selectedFiles.get(0);
        bundle.putBoolean("isSingleFileAction", isSingleFileAction);
        if (isSingleFileAction)
            bundle.putSerializable("FileInfoBase", file);
        bundle.putString("oldname", target.getName());
        bundle.putBoolean("isDirectory", FileInfo.FileType.DIRECTORY == target.getType());
        bundle.putStringArrayList("NameList", getFileNames());
        logger.trace("");
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FileActionDialog fragment = (FileActionDialog) fm.findFragmentByTag("RenameConfirmFragmentTag");
        if (fragment != null)
            return;

        fragment = new FileActionDialog();
        fragment.setArguments(bundle);
        fragment.setCancelable(false);
        fragment.setActionListener(renameListener);
        fragment.setNegativeListener(renameCancelListener);
        showDialog(fragment, "RenameConfirmFragmentTag");
    }

    /**
     * Offers a default name and the current names so the dialog can detect clashes; only a confirm
     * listener is attached.
     */
    private void showNewFolderDialog() {
        final Bundle bundle = new Bundle();
        final String title = getString(R.string.new_folder_title);
        final FileActionDialog.FileActionType actionType = FileActionDialog.FileActionType.CREATE_FILE;
        bundle.putInt("type", actionType.ordinal());
        bundle.putString("title", title);
        bundle.putString("PositiveButton", getString(R.string.ok_button));
        bundle.putString("NegativeButton", getString(R.string.cancel_button));
        bundle.putString("oldname", "New Folder");
        bundle.putBoolean("isDirectory", true);
        bundle.putBoolean("isSingleFileAction", false);
        bundle.putStringArrayList("NameList", getFileNames());
        logger.trace("");
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FileActionDialog fragment = (FileActionDialog) fm.findFragmentByTag("NewFolderFragmentTag");
        if (fragment != null)
            return;

        fragment = new FileActionDialog();
        fragment.setArguments(bundle);
        fragment.setCancelable(false);
        fragment.setActionListener(newFolderListener);
        showDialog(fragment, "NewFolderFragmentTag");
    }

    /**
     * Checks the tag again before showing, so one dialog per tag is shown. If show throws, the
     * trace is printed and the dialog is simply not shown.
     */
    private void showDialog(DialogFragment fragment, String tag) {
        logger.trace("tag:{}", tag);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        DialogFragment compareFragment = (DialogFragment) fm.findFragmentByTag(tag);
        if (compareFragment != null) {
            logger.trace("tag:{} already in stack", tag);
            return;
        }
        try {
            fragment.show(fm, tag);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unchecking an item while everything is selected clears the select-all box.
     * suppressCheckChange is set to whether the box was checked, because only then does
     * setChecked(false) fire the listener, which would otherwise deselect every item.
     */
    @Override
    public void onFileCheckedChanged(FileItem file, boolean isChecked) {
        if (!isChecked) {
            if (isAllSelected()) {
                suppressCheckChange = selectAllBox.isChecked();
                selectAllBox.setChecked(false);
                setAllSelected(false);
            }
        }
    }

    /**
     * Rebuilds selectedFiles from the adapter's current selection flags, then refreshes the action
     * buttons and the host's count.
     */
    @Override
    public void onFilesChanged(ArrayList<FileItem> files) {
        selectedFiles.clear();
        for (FileItem file : files) {
            if (file.isSelected())
                selectedFiles.add(file.getEntry());
        }
        updateSelectionUi();

    }

    /**
     * Rename is enabled for exactly one selected file and delete for one or more. For example,
     * with two selected, only delete is enabled.
     */
    private void updateSelectionUi() {
        if (actionMenu != null) {
            actionMenu.findItem(R.id.action_menu_rename).setEnabled(selectedFiles.size()==1);
            actionMenu.findItem(R.id.action_menu_delete).setEnabled(selectedFiles.size()>0);
        }

        host.setSelectedCount(
                selectedFiles.size()
        );
    }

    @Override
    public void onResume() {
        logger.trace("");
        super.onResume();
    }

    @Override
    public void onPause() {
        logger.trace("");
        super.onPause();
        // Queued results are dropped on pause only after startTransfer has set a session.
        if (transferSession != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * invoke when ui visibility change
     *
     * @param hidden
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        // When shown again, a busy fragment reloads its folder. It also registers again as the
        // transfer starter, because the activity keeps only the last one registered.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // reload the file list while busy
            if (isBusy()) {
                FileBrowserFragment.this.loadFiles(false);
            }

            // register as transfer starter again
            if (getActivity() != null) {
                ((FileTransferActivity) getActivity()).setTransferStarter(this);
            }
        }
    }

    /**
     * Folder actions need normal mode and no busy state. Minimize is touched only when connected,
     * and the remote-session item only outside CONNECTING and UNINIT; otherwise these keep their
     * inflated visibility.
     */
    private void updateMenu() {
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.menu_new_folder).setVisible(!isSelecting() && !isBusy());
            optionsMenu.findItem(R.id.menu_edit_mode).setVisible(!isSelecting() && !isBusy());
            optionsMenu.findItem(R.id.menu_sort).setVisible(!isSelecting() && !isBusy());
            optionsMenu.findItem(R.id.menu_settings).setVisible(!isBusy());
            if (isLocal()) {
                optionsMenu.findItem(R.id.menu_refresh).setVisible(!isBusy());
            } else {
                optionsMenu.findItem(R.id.menu_refresh).setVisible(connectionState == FileTransferActivity.ConnectState.CONNECT_SUCCESS && !isBusy());
            }
            if (connectionState == FileTransferActivity.ConnectState.CONNECT_SUCCESS) {
                optionsMenu.findItem(R.id.menu_minimize).setVisible(!isBusy());
            }
            optionsMenu.findItem(R.id.menu_close).setVisible(!isBusy());

            if (connectionState != FileTransferActivity.ConnectState.CONNECTING && connectionState != FileTransferActivity.ConnectState.UNINIT) {
                optionsMenu.findItem(R.id.menu_remote_session).setVisible(!isBusy());
            }

            optionsMenu.findItem(R.id.menu_history).setVisible(!isBusy());
        }

    }

    /**
     * Re-sorts the current list with the type and order that the popup saved in settings.
     */
    @Override
    public void onSortChanged() {
        final FileSortComparator.SortType sortType = settings.getFileSortType();
        final FileSortComparator.SortOrder sortOrder = settings.getFileSortOrder();

        fileListAdapter.setComparator(new FileSortComparator(sortType, sortOrder));
        fileListAdapter.sortFiles();
    }

    /**
     * Names of the entries now listed, in list order; duplicates are kept.
     */
    private ArrayList<String> getFileNames() {
        ArrayList<String> fileNames = new ArrayList<>();
        for (FileItem file : fileItems) {
            fileNames.add(file.getEntry().getName());
        }
        return fileNames;
    }

    /**
     * Does nothing without an action mode. With true, the exit triggered by finish keeps the
     * current mode object for one refresh.
     */
    void finishActionMode(boolean blockedBack) {
        if (actionMode != null) {
            // keeps the current selection mode on the next refresh
            skipNextUpdate = blockedBack;
            actionMode.finish();
        }
    }

    void startActionMode() {
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
    }

    /**
     * Stores the state and can only make items visible; updateMenu applies the full rules.
     */
    public void setConnectState(FileTransferActivity.ConnectState state) {
        this.connectionState = state;

        if (optionsMenu != null) {
            if (state == FileTransferActivity.ConnectState.CONNECT_SUCCESS) {
                optionsMenu.findItem(R.id.menu_minimize).setVisible(!isBusy());
            }

            if (connectionState != FileTransferActivity.ConnectState.CONNECTING && connectionState != FileTransferActivity.ConnectState.UNINIT) {
                optionsMenu.findItem(R.id.menu_remote_session).setVisible(!isBusy());
            }
        }
    }

    /**
     * Looks up each dialog tag that the show methods use and attaches the matching listeners. The
     * new-folder dialog has no negative listener to restore.
     */
    private void restoreDialogListeners(Bundle savedInstanceState) {
        logger.trace("");
        if (savedInstanceState == null)
            return;

        FragmentManager fm = getFragmentManager();
        DialogFragment fragment = (DialogFragment) fm.findFragmentByTag("DeleteConfirmFragmentTag");
        if (fragment != null) {
            ((FileConfirmDialog) fragment).setConfirmListener(deleteListener);
            ((FileConfirmDialog) fragment).setNegativeListener(deleteCancelListener);
        }

        fragment = (DialogFragment) fm.findFragmentByTag("RenameConfirmFragmentTag");
        if (fragment != null) {
            ((FileActionDialog) fragment).setActionListener(renameListener);
            ((FileActionDialog) fragment).setNegativeListener(renameCancelListener);
        }

        fragment = (DialogFragment) fm.findFragmentByTag("NewFolderFragmentTag");
        if (fragment != null) {
            ((FileActionDialog) fragment).setActionListener(newFolderListener);
        }
    }

    // common logic of item clicks, long clicks, select all and back press
    private class SelectionController {

        /**
         * Default behaviour for a mode: every action is ignored and back is reported as consumed.
         */
        private abstract class ModeBase
        {
            void onSelectAll() {}
            void onItemClick(View view) {}
            void onItemLongClick(View view) {}
            boolean onBackPressed() {
                return true;
            }
            void onEnter() {}
        }

        /**
         * Browsing mode: taps open files or enter folders, and a long press or edit mode starts
         * selection.
         */
        private class NormalMode extends ModeBase
        {
            @Override
            void onItemClick(View view) {
                FileInfo file = ((FileItem) view.getTag()).getEntry();
                // A file tap while busy does nothing. Any entry that is not a FILE is entered as a
                // folder, and a root entry first clears the path so it starts a new one.
                if (FileInfo.FileType.FILE == file.getType() && !FileBrowserFragment.this.isBusy()) {
                    // file open operation
                    FileBrowserFragment.this.fileOperator.openFile(file);
                } else if (FileInfo.FileType.FILE != file.getType()) {
                    // move into the folder
                    if (file.isRoot())
                        pathState.clearPath();
                    pathState.enterFolder(file.getPath());
                    FileBrowserFragment.this.loadFiles(false);
                }
            }

            /**
             * The mode switch must come before the checkbox is ticked, because SelectMode.onEnter
             * clears every selection; the pressed row is then ticked and starts selected.
             */
            @Override
            void onItemLongClick(View view) {
                actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(actionModeCallback);

                refreshMode(true);

                CheckBox checkBox = view.findViewById(R.id.item_select);
                if (checkBox != null) {
                    checkBox.setChecked(true);
                }
            }

            /**
             * Opens the action bar and select mode with nothing selected.
             */
            @Override
            void onSelectAll() {
                actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(actionModeCallback);

                refreshMode(true);
            }

            @Override
            boolean onBackPressed() {
                // go up a folder, or leave when no folder is left
                final FileBrowser.NavigationResult result = pathState.navigateBack();

                // Any result other than SYSTEM_BACK reloads, from home on PATH_HOME. At
                // SYSTEM_BACK, a fragment that is not busy returns false so the activity leaves; a
                // busy one asks host to go back and consumes the press.
                if (result != FileBrowser.NavigationResult.SYSTEM_BACK)
                    FileBrowserFragment.this.loadFiles(result == FileBrowser.NavigationResult.PATH_HOME);
                else {
                    if (!isBusy()) {
                        return false;
                    }
                    host.goBack();
                }
                return true;
            }

            @Override
            void onEnter() {
                // Turns off checkboxes in the adapter, clears the selection and the select-all
                // box, and restores the path bar and the host's normal mode.
                fileListAdapter.setSelectionMode(false);
                fileListAdapter.notifyDataSetChanged();
                selectedFiles.clear();
                fileListAdapter.selectAll(false);
                // selection ui need to hide
                selectAllBox.setChecked(false);
                setPathBarEnabled(false);
                host.setSelectionMode(false);
            }
        }

        /**
         * Selection mode: taps toggle checkboxes, and long press and select all are ignored.
         */
        private class SelectMode extends ModeBase
        {
            /**
             * Toggles the row's checkbox; a row without one is left alone.
             */
            @Override
            void onItemClick(View view) {
                CheckBox checkBox = view.findViewById(R.id.item_select);
                if (checkBox != null) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            }
            @Override
            void onItemLongClick(View view) {}
            @Override
            void onSelectAll() {}
            /**
             * Back leaves selection mode and is always consumed.
             */
            @Override
            boolean onBackPressed() {
                refreshMode(false);
                return true;
            }
            /**
             * Shows checkboxes with nothing selected, resets the select-all state, and disables
             * the path bar so navigation cannot change the folder during selection.
             */
            @Override
            void onEnter() {
                fileListAdapter.setSelectionMode(true);
                fileListAdapter.notifyDataSetChanged();
                selectedFiles.clear();
                fileListAdapter.selectAll(false);
                selectAllBox.setChecked(false);
                setAllSelected(false);
                setPathBarEnabled(true);
                host.setSelectionMode(true);
            }
        }

        /**
         * The controller routes each call to the active mode; the mode is replaced only through
         * setMode, which runs the new mode's onEnter.
         */
        private ModeBase currentMode;

        /**
         * Starts in normal mode, which resets the adapter and header on creation.
         */
        SelectionController()
        {
            setMode(new NormalMode());
        }

        /**
         * Builds a fresh mode object each time, so onEnter always resets the selection.
         */
        private void setMode(boolean selectMode) {
            setMode(selectMode?new SelectMode():new NormalMode());
        }

        private void setMode(ModeBase mode) {
            currentMode = mode;
            mode.onEnter();
        }

        /**
         * A pending skipNextUpdate keeps the current mode once, but the buttons and count are
         * refreshed either way and the flag is then cleared.
         */
        private void refreshMode(boolean enabled) {
            if (!skipNextUpdate) {
                setMode(enabled);
            }
            updateSelectionUi();
            skipNextUpdate = false;
        }

        private void onItemClick(View view) {
            currentMode.onItemClick(view);
        }

        private void onItemLongClick(View view) {
            currentMode.onItemLongClick(view);
        }

        private void onSelectAll() {
            currentMode.onSelectAll();
        }

        private boolean onBackPressed() {
            return currentMode.onBackPressed();
        }

        private void exitSelection() {
            refreshMode(false);
        }

    }

    // user interaction logic handle
    // send operation request here

    private FileConfirmDialog.ConfirmListener deleteListener = new FileConfirmDialog.ConfirmListener() {
        // Batch delete: pending is set to DELETE first so the finish callback picks the delete
        // message, and a copy of the selection is sent.
        @Override
        public void onConfirm(DialogInterface dialogInterface, int id) {
            // batch delete without file as parameter
            setPendingOperation(FileManagerJni.Operation.DELETE);

            List<FileInfo> list = new ArrayList<>();
            list.addAll(selectedFiles);
            fileOperator.delete(list);
        }

        // Single-row delete from the more popup sends just that file.
        @Override
        public void onConfirm(DialogInterface dialogInterface, int id, FileInfo selectedFile) {
            // single item delete need to pass file as parameter
            setPendingOperation(FileManagerJni.Operation.DELETE);
            List<FileInfo> list = new ArrayList<>();
            list.add(selectedFile);
            fileOperator.delete(list);
        }
    };

    /**
     * Cancelling a delete needs no action.
     */
    private DialogInterface.OnClickListener deleteCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {

        }
    };


    /**
     * Reads the new name from the dialog's text field with surrounding spaces trimmed; the dialog
     * must be an AppCompat AlertDialog for the cast to succeed.
     */
    private FileActionDialog.ActionListener renameListener = new FileActionDialog.ActionListener() {
        // Batch rename, which acts on the first selected file.
        @Override
        public void onConfirm(DialogInterface dialogInterface, int id) {
            setPendingOperation(FileManagerJni.Operation.RENAME);
            EditText editText = ((androidx.appcompat.app.AlertDialog) dialogInterface).findViewById(R.id.file_new_name);
            String newName = editText.getText().toString().trim();
            renameSelected(newName);
        }

        // Rename from the more popup, acting on the file the dialog carried.
        @Override
        public void onConfirm(DialogInterface dialogInterface, int id, FileInfo selectedFile) {
            setPendingOperation(FileManagerJni.Operation.RENAME);
            EditText editText = ((androidx.appcompat.app.AlertDialog) dialogInterface).findViewById(R.id.file_new_name);
            String newName = editText.getText().toString().trim();
            renameItem(newName, selectedFile);
        }
    };

    /**
     * Cancelling a rename needs no action.
     */
    private DialogInterface.OnClickListener renameCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {

        }
    };

    /**
     * Creates a folder named by the dialog inside the requested folder.
     */
    private FileActionDialog.ActionListener newFolderListener = new FileActionDialog.ActionListener() {
        @Override
        public void onConfirm(DialogInterface dialogInterface, int id) {
            setPendingOperation(FileManagerJni.Operation.NEW);
            EditText editText = ((androidx.appcompat.app.AlertDialog) dialogInterface).findViewById(R.id.file_new_name);
            String newName = editText.getText().toString().trim();
            // A Windows-style remote server joins with one backslash and all others with "/". For
            // example, "/sdcard/Download" and "Photos" become "/sdcard/Download/Photos".
            FileInfo.ServerType type = FileInfo.ServerType.SERVER_DEFAUTLT;
            String separator = "/";
            if (!isLocal() && server.macServerType == 5) {
                type = FileInfo.ServerType.SERVER_WINDOW;
                separator = "\\";
            }

            // Only location, path and server type are set; the template names the folder to
            // create.
            FileInfo template = new FileInfo.Builder()
                    .setLocation(isLocal() ? FileInfo.FileLocation.LOCAL : FileInfo.FileLocation.REMOTE)
                    .setPath(pathState.getRequestPath() + separator + newName)
                    .setServerType(type)
                    .build();
            fileOperator.createFolder(template);
        }

        @Override
        public void onConfirm(DialogInterface dialogInterface, int id, FileInfo selectedFile) {
            // not in use
        }
    };

}
