/*
 * Event wrapping the payload that names a destroyed thread, held in a public field that can be
 * reassigned.
 */
package com.drabelia.android.ui.messaging.event;

import com.drabelia.android.ui.messaging.model.ThreadDestroyData;

public class MessagingThreadDestroyEvent {
    public ThreadDestroyData data;

    public MessagingThreadDestroyEvent(ThreadDestroyData data) {
        this.data = data;
    }
}
