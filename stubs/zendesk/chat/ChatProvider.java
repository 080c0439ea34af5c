// Stand-in for the Zendesk Chat SDK v3 and Messaging (zendesk.chat / zendesk.messaging), which no
// registry serves: a local chat whose messages are kept in memory and shown by MessagingActivity.
package zendesk.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Sends visitor messages; they are kept for the chat screen to show. */
public final class ChatProvider {
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public void sendMessage(String message) {
        messages.add(message);
    }

    public List<String> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }
}
