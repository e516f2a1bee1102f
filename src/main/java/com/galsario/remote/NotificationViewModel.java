/*
 * Exposes the display notifications from PortalNotifications as LiveData. They are loaded once
 * when the model is built, and the UI can then remove entries one at a time, with each removal
 * republished to observers.
 */
package com.galsario.remote;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.galsario.fulong.json.FulongNotificationJson;

import java.util.List;

public class NotificationViewModel extends AndroidViewModel {
    /**
     * Has no value at all when nothing was loaded, so observers get no callback until a value is
     * set.
     */
    private MutableLiveData<List<FulongNotificationJson>> notifications = new MutableLiveData<>();

    public NotificationViewModel(Application application) {
        super(application);
        List<FulongNotificationJson> fulongNotifications = PortalNotifications.getDisplayNotifications(false);
        // A null or empty result leaves the LiveData unset instead of holding an empty list.
        if (fulongNotifications != null && fulongNotifications.size() > 0) {
            notifications.setValue(fulongNotifications);
        }
    }

    public LiveData<List<FulongNotificationJson>> getNotifications() {
        return notifications;
    }

    public void removeNotification(FulongNotificationJson notification) {
        if (notifications != null) {
            List<FulongNotificationJson> currentNotifications = notifications.getValue();
            if (null != currentNotifications && currentNotifications.size()>0) {
                // Removes the entry from the list object the LiveData already holds, then sets
                // that same list again so that observers are told. setValue must run on the main
                // thread.
                currentNotifications.remove(notification);
                notifications.setValue(currentNotifications);
            }
        }
    }
}
