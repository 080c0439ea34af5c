// Stand-in for the Zendesk Chat SDK v3 and Messaging (zendesk.chat / zendesk.messaging), which no
// registry serves: a local chat whose messages are kept in memory and shown by MessagingActivity.
package zendesk.chat;

/** The providers of an initialised chat. */
public final class ChatProvidersHolder {
    private final ChatProvider chatProvider = new ChatProvider();

    public ChatProvider chatProvider() {
        return chatProvider;
    }
}
