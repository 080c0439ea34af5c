/*
 * Request value holding nation, name, document type and document number. The fields are set one by
 * one on IdentityDocumentBuilder and copied once by the private constructor. There are no getters,
 * so the values are read only through Gson serialization.
 */
package com.jaltano.model;

import com.google.gson.annotations.SerializedName;

public class IdentityDocument {
    @SerializedName("nation")
    private String nation;
    @SerializedName("name")
    private String name;
    @SerializedName("doc_type")
    private IdentityDocumentType docType;
    @SerializedName("doc_number")
    private String docNumber;

    private IdentityDocument(IdentityDocumentBuilder builder) {
        nation = builder.nation;
        name = builder.name;
        docType = builder.docType;
        docNumber = builder.docNumber;
    }

    /**
     * Has the same two constants as IdentityCard.IdentityCardType but is a separate type, so a
     * value of one cannot be passed as the other without converting, for example through name()
     * and valueOf.
     */
    public enum IdentityDocumentType {
        ID_CARD, PASSPORT
    }

    public static final class IdentityDocumentBuilder {
        private String nation;
        private String name;
        private IdentityDocumentType docType;
        private String docNumber;

        public IdentityDocumentBuilder setNation(String nation) {
            this.nation = nation;
            return this;
        }

        public IdentityDocumentBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public IdentityDocumentBuilder setDocType(IdentityDocumentType docType) {
            this.docType = docType;
            return this;
        }

        public IdentityDocumentBuilder setDocNumber(String docNumber) {
            this.docNumber = docNumber;
            return this;
        }

        /**
         * Builder fields that were never set become null in the document, and nothing here checks
         * that any field was provided.
         */
        public IdentityDocument build() {
            return new IdentityDocument(this);
        }
    }
}
