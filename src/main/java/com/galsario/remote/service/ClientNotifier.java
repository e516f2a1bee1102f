/*
 * Keeps a single ongoing notification, id 1, in step with the client service's sessions. start
 * must run first: it stores the Service, gets the NotificationManager, creates channel "CH1" on
 * Android O and later, and prepares the PendingIntents and two builders. The show and count
 * methods reduce to two flags for updateNotification, which builds from one builder or from none.
 * A built notification goes through startForeground when a Service was given, otherwise through
 * the manager. Building none cancels it the same way.
 */
package com.galsario.remote.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.FileTransferActivity;
import com.galsario.remote.MainActivity;
import com.galsario.remote.session.SessionSingleActivity;
import com.galsario.remote.session.builder.Session.SESSION_TYPE;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientNotifier {
	private final Logger  log = LoggerFactory.getLogger("ST-Remote");
	
	/**
	 * Set in start and nulled by cancelAll; after that only the Service path can post or cancel.
	 */
	private NotificationManager notificationManager;
    /**
     * Opens either the session screen or the file transfer screen; updateNotification sets its
     * content intent again on every build, based on the session type.
     */
    private NotificationCompat.Builder desktopBuilder;
    /**
     * Its tap always opens MainActivity, set once in start.
     */
    private NotificationCompat.Builder activityBuilder;
    private PendingIntent sessionIntent;
    private PendingIntent fileTransferIntent;

	/**
	 * When non-null, showing and cancelling go through the service's foreground state instead of
	 * notificationManager.
	 */
	private Service service;

    
    /**
     * Must be called before any show method; until then both builders are null, so
     * updateNotification builds nothing and only cancels id 1.
     */
    public void start(Context context, Service service) {
    	this.service        = service;
    	this.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	// Notification channels exist only from Android O; both builders name "CH1".
    	// NotificationCompat ignores the channel id on older releases.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    		NotificationChannel channel = new NotificationChannel("CH1", context.getResources().getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT);
    		channel.setDescription(context.getResources().getString(R.string.channel_des));
    		notificationManager.createNotificationChannel(channel);
    	}
        Intent   activityIntent          = new Intent(context, MainActivity.class);
        activityIntent.setAction("android.intent.action.VIEW");
        
        Intent        desktopActivityIntent          = new Intent(context, SessionSingleActivity.class);
        desktopActivityIntent.setAction("android.intent.action.VIEW");
        
        Intent        closeServiceIntent     = new Intent(context, ClientService.class);
        closeServiceIntent.setAction("android.intent.action.DELETE");

        Intent fileTransferIntent = new Intent(context, FileTransferActivity.class);
        fileTransferIntent.setAction("android.intent.action.VIEW");
        
        // All four PendingIntents use request code 0, but each targets a different component, so
        // they stay separate.
        PendingIntent  activityPendingIntent = PendingIntent.getActivity(context, 0, activityIntent, 0);
        sessionIntent        = PendingIntent.getActivity(context, 0, desktopActivityIntent, 0);
        PendingIntent  servicePendingIntent  = PendingIntent.getService(context, 0, closeServiceIntent, 0);
        this.fileTransferIntent = PendingIntent.getActivity(context, 0, fileTransferIntent, 0);
        
        // No content intent is set here; updateNotification chooses it per build.
        desktopBuilder = new NotificationCompat.Builder(context, "CH1");
        desktopBuilder.setOngoing(true);
        desktopBuilder.setContentTitle(context.getString(R.string.app_name));
        desktopBuilder.setContentText(context.getString(R.string.notify_session_content));
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            desktopBuilder.setSmallIcon(R.drawable.icon_service_notifier);
        } else {
            desktopBuilder.setSmallIcon(R.drawable.icon_service_notifier);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	desktopBuilder.setPriority(Notification.PRIORITY_HIGH);
        }
        
        activityBuilder = new NotificationCompat.Builder(context, "CH1");
        activityBuilder.setContentIntent(activityPendingIntent);
        activityBuilder.setOngoing(true);
        activityBuilder.setContentTitle(context.getString(R.string.app_name));
        activityBuilder.setContentText(context.getString(R.string.notify_session_content));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	activityBuilder.setSmallIcon(R.drawable.icon_service_notifier);
        } else {
            activityBuilder.setSmallIcon(R.drawable.icon_service_notifier);
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	activityBuilder.setPriority(Notification.PRIORITY_HIGH);
        }
        
    }

    public void cancelAll() {
        if (notificationManager != null) {
        	notificationManager.cancelAll();
        	notificationManager = null;
        }
    }
    
    /**
     * With both flags false, updateNotification builds nothing and so removes notification 1; the
     * idle variant below does exactly the same.
     */
    void showSessionNotification(SESSION_TYPE type) {
    	updateNotification(false, false, type);
    }
    
    void showSessionNotificationIdle(SESSION_TYPE type) {
        updateNotification(false, false, type);
    }

    /**
     * Only the alert path uses desktopBuilder.
     */
    void showSessionNotificationAlert(SESSION_TYPE type) {
        updateNotification(true, false, type);
    }

    /**
     * The desktop and mobile variants both select activityBuilder, whose tap opens MainActivity.
     */
    void showSessionNotificationDesktop(SESSION_TYPE type) {
        updateNotification(false, true, type);
    }

    void showSessionNotificationMobile(SESSION_TYPE type) {
        updateNotification(false, true, type);
    }

    /**
     * A session count wins over an activity count. For example, (2, 1) gives the alert
     * notification, (2, 0) gives the MainActivity one, and (0, 0) cancels it.
     */
    void updateNotificationByCount(int activitySize, int sessionSize, SESSION_TYPE type) {
        if (activitySize > 0 || sessionSize > 0) {
            if (sessionSize > 0) {
                updateNotification(true, false, type);
            } else if (activitySize > 0) {
                updateNotification(false, true, type);
            } else {
                updateNotification(false, false, type);
            }
        } else {
            updateNotification(false, false, type);
        }
    }

    /**
     * If both flags are true, the desktop build overwrites the activity one, so the alert wins. A
     * null type or DESKTOP opens the session screen; any other type opens file transfer.
     */
    private void updateNotification(boolean isAlert, boolean isMobile, SESSION_TYPE type) {
        Notification notification = null;
    	if(isMobile && activityBuilder != null) {
            notification = activityBuilder.build();
        }
        if(isAlert && desktopBuilder != null) {
            if(type != null && type != SESSION_TYPE.DESKTOP) {
                desktopBuilder.setContentIntent(fileTransferIntent);
            } else {
                desktopBuilder.setContentIntent(sessionIntent);
            }
            notification = desktopBuilder.build();
        }

        if (notification != null) {
            showNotification(1, notification);
        } else {
            cancelNotification(1);
        }
    }

    /**
     * Calling startForeground again with the same id replaces the shown notification and keeps the
     * service in the foreground.
     */
    private void showNotification(int notId, Notification notification) {
        if (service != null) {
            service.startForeground(notId, notification);
        } else if (notificationManager != null) {
            notificationManager.notify(notId, notification);
        } 
    }

    /**
     * With a Service, stopForeground(true) removes the foreground notification whatever notId is.
     * Failures are logged, not rethrown.
     */
    protected void cancelNotification(int notId) {
        if (service != null) {
        	try {
                service.stopForeground(true);
            } catch (Exception e) {
            	log.warn("ClientNotifier cancel exception:\n", e);
        	}
        } else if (notificationManager != null) {
        	notificationManager.cancel(notId);
        } 
    }
}
