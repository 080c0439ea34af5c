/*
 * Gson wrapper for the transfer history response, holding the entries under list.
 */
package com.jaltano.otc

import com.google.gson.annotations.SerializedName

class TransferHistoryResult(
        @SerializedName("list")
    override val list: List<TransferHistory>
) : ITransferHistoryResult
