// Stand-in for the Zendesk Chat SDK v3 and Messaging (zendesk.chat / zendesk.messaging), which no
// registry serves: a local chat whose messages are kept in memory and shown by MessagingActivity.
package zendesk.chat;

import zendesk.messaging.Configuration;

/** Pre-chat form settings of a chat conversation. */
public final class ChatConfiguration implements Configuration {
    public final boolean preChatFormEnabled;
    public final PreChatFormFieldStatus nameFieldStatus;
    public final PreChatFormFieldStatus emailFieldStatus;
    public final PreChatFormFieldStatus phoneFieldStatus;
    public final PreChatFormFieldStatus departmentFieldStatus;

    private ChatConfiguration(Builder b) {
        preChatFormEnabled = b.preChatFormEnabled;
        nameFieldStatus = b.nameFieldStatus;
        emailFieldStatus = b.emailFieldStatus;
        phoneFieldStatus = b.phoneFieldStatus;
        departmentFieldStatus = b.departmentFieldStatus;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean preChatFormEnabled = true;
        private PreChatFormFieldStatus nameFieldStatus = PreChatFormFieldStatus.OPTIONAL;
        private PreChatFormFieldStatus emailFieldStatus = PreChatFormFieldStatus.OPTIONAL;
        private PreChatFormFieldStatus phoneFieldStatus = PreChatFormFieldStatus.OPTIONAL;
        private PreChatFormFieldStatus departmentFieldStatus = PreChatFormFieldStatus.OPTIONAL;

        public Builder withPreChatFormEnabled(boolean enabled) {
            preChatFormEnabled = enabled;
            return this;
        }

        public Builder withNameFieldStatus(PreChatFormFieldStatus status) {
            nameFieldStatus = status;
            return this;
        }

        public Builder withEmailFieldStatus(PreChatFormFieldStatus status) {
            emailFieldStatus = status;
            return this;
        }

        public Builder withPhoneFieldStatus(PreChatFormFieldStatus status) {
            phoneFieldStatus = status;
            return this;
        }

        public Builder withDepartmentFieldStatus(PreChatFormFieldStatus status) {
            departmentFieldStatus = status;
            return this;
        }

        public ChatConfiguration build() {
            return new ChatConfiguration(this);
        }
    }
}
