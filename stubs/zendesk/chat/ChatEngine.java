// Stand-in for the Zendesk Chat SDK v3 and Messaging (zendesk.chat / zendesk.messaging), which no
// registry serves: a local chat whose messages are kept in memory and shown by MessagingActivity.
package zendesk.chat;

import zendesk.messaging.Engine;

/** The chat engine handed to MessagingActivity. */
public final class ChatEngine implements Engine {
    private static final ChatEngine ENGINE = new ChatEngine();

    private ChatEngine() {
    }

    public static Engine engine() {
        return ENGINE;
    }

    @Override
    public String getId() {
        return "chat";
    }
}
