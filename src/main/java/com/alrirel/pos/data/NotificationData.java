/*
 * Builds a notification from a string map by parsing the timestamp and type, then formats both for
 * display.
 */
package com.alrirel.pos.data;

import com.flexi.pos.steward.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationData {

    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationData.class);

    public String title;

    public String message;

    public long timestamp;

    public int type;

    public boolean ack;

    public String getTimeString() {
        // Formats with the default locale's date and time style, so a timestamp left at 0 shows
        // the epoch start.
        return DateFormat.getDateTimeInstance().format(new Date(timestamp));
    }

    /**
     * Types 1, 2 and 3 map to the warning, alert and error strings. Any other value, including the
     * default 0, shows as info.
     */
    public int getTypeResId() {
        switch (type) {
            case 1:
                return R.string.notification_warning;
            case 2:
                return R.string.notification_alert;
            case 3:
                return R.string.notification_error;
            default:
                return R.string.notification_info;
        }
    }

    /**
     * Bad numbers never throw: a missing or unparseable timestamp or type is logged and left at 0,
     * so the result shows as info with the epoch time. title and message are null when their keys
     * are absent.
     */
    public static NotificationData fromMap(Map<String, String> data) {
        NotificationData notificationData = new NotificationData();
        notificationData.title = data.get("title");
        notificationData.message = data.get("message");
        String timeStr = data.get("timestamp");
        String typeStr = data.get("type");

        if (timeStr != null) {
            try {
                notificationData.timestamp = Long.parseLong(timeStr);
            } catch (Exception e) {
                LOGGER.warn("Failed to parse notification timestamp: " + timeStr + ". " + e.getLocalizedMessage(), e);
            }
        } else {
            LOGGER.warn("Notification timestamp null");
        }

        if (typeStr != null) {
            try {
                notificationData.type = Integer.parseInt(typeStr);
            } catch (Exception e) {
                LOGGER.warn("Failed to parse notification type: " + typeStr + ". " + e.getLocalizedMessage(), e);
            }
        } else {
            LOGGER.warn("Notification type null");
        }

        return notificationData;
    }

}
