/*
 * Reads the bundled app_config.json asset into a Config holding a broker name, endpoint URLs and
 * link URLs, and keeps it for the rest of the process. load(context) must run before brokerName or
 * links are read. Until then, isReady is false and those getters throw, because the lateinit field
 * is unset. Each nested class is a mutable Gson target whose SerializedName keys map the JSON
 * names to Kotlin properties.
 */
package com.jaltano.app

import android.content.Context
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

object AppConfigLoader {

    // ==================== Data Classes ====================

    data class Config(
            @SerializedName("broker_name") var brokerName: String,
            @SerializedName("endpoints") var endpoints: Endpoints,
            @SerializedName("links") var links: Links
    ) {
        override fun toString(): String {
            return "Config(broker=$brokerName, endpoints=$endpoints, links=$links)"
        }
    }

    data class Endpoints(
            @SerializedName("graphql") var graphqlUrl: String,
            @SerializedName("websocket") var websocketUrl: String,
            @SerializedName("wsprotobuf") var wsprotobufUrl: String
    ) {
        override fun toString(): String {
            return "Endpoints(graphql=$graphqlUrl, websocket=$websocketUrl, wsprotobuf=$wsprotobufUrl)"
        }
    }

    data class Links(
            @SerializedName("about_us") var aboutUs: String,
            @SerializedName("agreement") var agreement: String,
            @SerializedName("customer_service") var customerService: String,
            @SerializedName("privacy") var privacy: String,
            @SerializedName("announcement") var announcement: String,
            @SerializedName("announcement_more") var announcementMore: String,
            @SerializedName("create_account") var createAccount: String,
            @SerializedName("reset_password") var resetPassword: String,
            @SerializedName("settings") var settings: String
    ) {
        override fun toString(): String {
            return "Links(aboutUs=$aboutUs, agreement=$agreement, customerService=$customerService, " +
                    "privacy=$privacy, announcement=$announcement, announcementMore=$announcementMore, " +
                    "createAccount=$createAccount, resetPassword=$resetPassword, settings=$settings)"
        }
    }

    // ==================== State ====================

    private lateinit var config: Config

    fun load(context: Context) {
        // If the asset is missing, opening it throws and config keeps whatever value it had
        // before.
        val stream = context.assets.open("app_config.json")
        // Gson reads through a UTF-8 reader using the ConfigTypeToken type; the assignment
        // replaces any earlier Config, so calling load again rereads the file.
        config = Gson().fromJson(stream.reader(Charsets.UTF_8), ConfigTypeToken().type)
        stream.close()
    }

    /** True once load() has read app_config.json. */
    val isReady: Boolean get() = ::config.isInitialized

    /**
     * Reads through the lateinit field, so it throws UninitializedPropertyAccessException if
     * load() has not run; check isReady first.
     */
    val brokerName: String get() = config.brokerName
    val links: Links get() = config.links
}
