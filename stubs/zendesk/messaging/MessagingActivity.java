// Stand-in for the Zendesk Chat SDK v3 and Messaging (zendesk.chat / zendesk.messaging), which no
// registry serves: a local chat whose messages are kept in memory and shown by MessagingActivity.
package zendesk.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import zendesk.chat.Chat;

/**
 * The conversation screen: shows the title, the bot label and the messages sent so far.
 * Must be registered in the manifest.
 */
public class MessagingActivity extends Activity {

    private static final String EXTRA_TITLE = "zendesk_toolbar_title";
    private static final String EXTRA_BOT_LABEL = "zendesk_bot_label";

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        TextView text = new TextView(this);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
        render(text);
    }

    private void render(TextView text) {
        StringBuilder sb = new StringBuilder();
        String bot = getIntent().getStringExtra(EXTRA_BOT_LABEL);
        if (!TextUtils.isEmpty(bot)) {
            sb.append(bot).append('\n').append('\n');
        }
        if (Chat.INSTANCE.providers() != null) {
            for (String message : Chat.INSTANCE.providers().chatProvider().getMessages()) {
                sb.append(message).append('\n').append('\n');
            }
        }
        text.setText(sb.toString());
    }

    public static final class Builder {
        private final Intent intent = new Intent();

        public Builder withEngines(Engine... engines) {
            return this;
        }

        public Builder withToolbarTitle(String title) {
            intent.putExtra(EXTRA_TITLE, title);
            return this;
        }

        public Builder withBotLabelString(String label) {
            intent.putExtra(EXTRA_BOT_LABEL, label);
            return this;
        }

        public void show(Context context, Configuration... configurations) {
            intent.setClass(context, MessagingActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
