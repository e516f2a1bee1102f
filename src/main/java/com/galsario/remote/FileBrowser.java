/*
 * Keeps navigation state for a remote file browser: the path requested next, the path actually
 * shown, and a history stack of shown paths. enterFolder, markRefresh, navigateParent and
 * navigateBack each set requestPath and record a lastAction. setCurrentPath records the shown path
 * and pushes it onto history, while revertPath drops a pending request back to the shown folder.
 * Parent steps convert Windows separators so java.io.File can split the path, and an optional
 * PathFilter can stop upward navigation at chosen paths.
 */
package com.galsario.remote;

import android.text.TextUtils;

import com.galsario.remote.session.filetransfer.model.FileInfo;

import java.io.File;
import java.io.Serializable;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileBrowser implements Serializable {
    private final Logger LOG = LoggerFactory.getLogger("ST-FileTransfer");
    private String requestPath;
    private String currentPath;
    private String rootPath;
    private String lastPath;
    private String internalRoot;
    private String externalRoot;
    /**
     * Only SERVER_WINDOW changes behaviour here: it switches separator conversion on and turns the
     * top of a path into a home step.
     */
    private FileInfo.ServerType serverType = FileInfo.ServerType.SERVER_DEFAUTLT;
    private PathFilter pathFilter;
    /**
     * Shown paths with the newest on top. navigateBack reads it and clearPath empties it.
     */
    private Stack<String> history = new Stack<>();
    /**
     * Null until the first call that sets an action.
     */
    private NavigationAction lastAction;

    public String getCurrentPath() {
        return currentPath;
    }

    public void setCurrentPath(String path) {
        currentPath = path;
        setLastAction(NavigationAction.NONE);

        // Pushes only a non-empty path that differs from the top of the stack, so setting "/a"
        // twice in a row leaves a single "/a" entry.
        if (!TextUtils.isEmpty(currentPath) && (history.isEmpty() || !history.peek().equals(currentPath))) {
            history.push(currentPath);
        }
    }

    public String getRequestPath() {
        return requestPath;
    }

    /**
     * Sets only the request. currentPath and history change later, through setCurrentPath.
     */
    public void enterFolder(String path) {
        setLastAction(NavigationAction.NEXT);
        requestPath = path;
    }

    /**
     * Requests the folder that is already shown.
     */
    public void markRefresh() {
        setLastAction(NavigationAction.REFRESH);
        requestPath = currentPath;
    }

    /**
     * A listing that failed leaves the shown folder in place, so the request falls back to it.
     */
    public void revertPath() {
        requestPath = currentPath;
    }

    public void addInternalRoot(String path) {
        internalRoot = path;
    }

    public String getInternalRoot() {
        return internalRoot;
    }

    public void addExternalRoot(String path) {
        externalRoot = path;
    }

    public String getExternalRoot() {
        return externalRoot;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String path) {
        rootPath = path;
    }

    public String getLastPath() {
        return lastPath;
    }

    public void setLastPath(String lastPath) {
        this.lastPath = lastPath;
    }

    public void setPathFilter(PathFilter filter) {
        pathFilter = filter;
    }

    public PathFilter getPathFilter() {
        return pathFilter;
    }

    public void setServerType(FileInfo.ServerType type) {
        serverType = type;
    }

    public NavigationAction getLastAction() {
        return lastAction;
    }

    public void setLastAction(NavigationAction lastAction) {
        this.lastAction = lastAction;
    }

    public void resetNavigation() {
        setLastAction(NavigationAction.NONE);
    }

    public enum NavigationResult {
        NONE, PATH_HOME, PATH_PARENT, PATH_BACK, SYSTEM_BACK
    }

    public enum NavigationAction {
        NONE, NEXT, PARENT, INPUT, BACK, REFRESH
    }

    /**
     * Example on Windows: "C:\a\b" becomes "C:/a/b", File gives "C:/a", which converts back to
     * "C:\a", and the result is PATH_PARENT. "C:" has no parent, so Windows returns PATH_HOME
     * while other server types return NONE.
     */
    public NavigationResult navigateParent() {
        setLastAction(NavigationAction.NONE);
        if (TextUtils.isEmpty(requestPath)) {
            if (serverType == FileInfo.ServerType.SERVER_WINDOW) {
                return NavigationResult.PATH_HOME;
            } else {
                return NavigationResult.NONE;
            }
        }

        // A path the filter rejects is treated as having nowhere to go, and requestPath is left
        // unchanged.
        if (pathFilter != null && !pathFilter.accept(requestPath)) {
            return NavigationResult.NONE;
        }

        try {
            String parent;
            String askPath = requestPath;

            // Windows paths use '\', convert so File can split them
            if (serverType == FileInfo.ServerType.SERVER_WINDOW) {
                askPath = askPath.replace("\\", "/");
            }

            parent = new File(askPath).getParent();

            if (!TextUtils.isEmpty(parent)) {
                if (serverType == FileInfo.ServerType.SERVER_WINDOW) {
                    parent = parent.replace("/", "\\");
                }
            }

            if (!TextUtils.isEmpty(parent)) {
                requestPath = parent;
                setLastAction(NavigationAction.PARENT);
                return NavigationResult.PATH_PARENT;
            } else {
                if (serverType == FileInfo.ServerType.SERVER_WINDOW) {
                    return NavigationResult.PATH_HOME;
                } else {
                    return NavigationResult.NONE;
                }
            }
        } catch (Exception exception) {
            LOG.warn("changeRequestPathToParent error {}: \n", exception);
        }

        return NavigationResult.NONE;
    }

    /**
     * Runs the same checks as navigateParent without changing state. Unlike it, an empty request
     * path gives false even on Windows.
     */
    public boolean hasParent() {
        if (TextUtils.isEmpty(requestPath)) {
            return false;
        }

        if (pathFilter != null && !pathFilter.accept(requestPath)) {
            return false;
        }

        try {
            String parent;
            String askPath = requestPath;

            if (serverType == FileInfo.ServerType.SERVER_WINDOW) {
                askPath = askPath.replace("\\", "/");
            }

            parent = new File(askPath).getParent();

            if (!TextUtils.isEmpty(parent)) {
                if (serverType == FileInfo.ServerType.SERVER_WINDOW) {
                    parent = parent.replace("/", "\\");
                }
            }

            if (!TextUtils.isEmpty(parent)) {
                return true;
            } else {
                if (serverType == FileInfo.ServerType.SERVER_WINDOW) {
                    return true;
                }
            }
        } catch (Exception exception) {
            LOG.warn("changeRequestPathToParent error {}: \n", exception);
        }

        return false;
    }

    /**
     * Example: with history [/a, /a/b] and currentPath /a/b, it pops /a/b, requests /a and returns
     * PATH_BACK. /a stays on the stack, and setCurrentPath("/a") then skips it as a duplicate, so
     * the next back step pops it and returns PATH_HOME.
     */
    public NavigationResult navigateBack() {
        setLastAction(NavigationAction.NONE);
        // With no history at all, back is handed to the system.
        if (history.isEmpty()) {
            return NavigationResult.SYSTEM_BACK;
        }

        // pop up the top if it is current one
        if (history.peek().equals(currentPath)) {
            history.pop();
        }

        if (history.isEmpty()) {
            return NavigationResult.PATH_HOME;
        }

        requestPath = history.peek();
        setLastAction(NavigationAction.BACK);
        return NavigationResult.PATH_BACK;
    }

    /**
     * Resets both paths to empty rather than null and empties history, so the next navigateBack
     * returns SYSTEM_BACK. lastAction, the roots and the filter are kept.
     */
    public void clearPath() {
        requestPath = "";
        currentPath = "";
        history.clear();
    }
}
