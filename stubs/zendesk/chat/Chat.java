// Stand-in for the Zendesk Chat SDK v3 and Messaging (zendesk.chat / zendesk.messaging), which no
// registry serves: a local chat whose messages are kept in memory and shown by MessagingActivity.
package zendesk.chat;

import android.content.Context;

/** The chat SDK entry point ({@code Chat.INSTANCE}). */
public final class Chat {
    public static final Chat INSTANCE = new Chat();

    private ChatProvidersHolder providers;
    private String accountKey;

    private Chat() {
    }

    public void init(Context context, String accountKey) {
        this.accountKey = accountKey;
        this.providers = new ChatProvidersHolder();
    }

    public String getAccountKey() {
        return accountKey;
    }

    /** Null until {@link #init} ran, as in the SDK. */
    public ChatProvidersHolder providers() {
        return providers;
    }
}
