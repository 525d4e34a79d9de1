/*
 * Sends a purchase request for a catalog item to a remote interface and turns the JSON reply into
 * a PurchaseResult. purchase packs its arguments into a Bundle under fixed parameter keys and
 * posts them through the inherited getResultDataJsonObject helper. It then reads four reply fields
 * into an immutable result object. PurchaseType supplies the number sent as the source type.
 * PurchaseResultCode names numeric codes, but purchase stores the raw reply code without mapping
 * it to the enum.
 */
package com.evravan.provider.wrapper;

import android.content.Context;
import android.os.Bundle;

import com.selnolix.cloud.ComigoCloudResolver;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseWrapper extends Wrapper {

    /**
     * Kind of item being bought; getValue is what purchase sends as src_type, so VOD goes out as
     * 3, and renumbering a constant changes the request.
     */
    public static enum PurchaseType {
        WATCHAPP(1), CHANNEL(2), VOD(3);

        private final int id;

        PurchaseType(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }
    }

    /**
     * Codes that PurchaseResult.resultCode can be compared against. toString returns the number,
     * so SUCCESS formats as "0", not as its name.
     */
    public static enum PurchaseResultCode {
        SUCCESS(0), FAILURE(-1), CANCELLED(-2);

        private final int id;

        PurchaseResultCode(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }

        @Override
        public String toString() {
            return String.valueOf(getValue());
        }
    }

    /**
     * Holds one purchase reply. itemId is copied from the caller's argument, not read from the
     * reply.
     */
    public static class PurchaseResult {
        public final String resultDescription;
        public final String resultReceiptId;
        public final String itemId;

        public final String purchaseSessionId;
        public final int resultCode;

        public PurchaseResult(String purchaseSessionId, int resultCode, String itemId, String resultReceiptId, String resultDescription) {
            this.purchaseSessionId = purchaseSessionId;
            this.resultCode = resultCode;
            this.itemId = itemId;
            this.resultReceiptId = resultReceiptId;
            this.resultDescription = resultDescription;
        }

        @Override
        public String toString() {
            return "PurchaseResult [sessionId=" + purchaseSessionId + ", code=" + resultCode + ", itemId=" + itemId
                    + ", receiptId=" + resultReceiptId + ", msg=" + resultDescription + "]";
        }
    }

    private final static String INTERFACE_NAME = "purchase/purchase_product";

    private final static String PARAM_ITEM_CATALOG_ID = "item_catalog_id";
    private final static String PARAM_VENDOR_ID = "vendor_id";
    private final static String PARAM_PRICE = "price";
    private final static String PARAM_CURRENCY = "currency";
    private final static String PARAM_DESCRIPTION = "description";
    private final static String PARAM_PIN_CODE = "pin_code";
    private final static String PARAM_SESSION_ID = "session_id";
    private final static String PARAM_SRC_TYPE = "src_type";
    private final static String PARAM_SRC_ID = "src_id";

    private final static String BUNDLE_RESULT_CODE = "__res_code";
    private final static String BUNDLE_RECIEPT_NO = "reciept_no";
    private final static String BUNDLE_SESSION_ID = "session_id";
    private final static String BUNDLE_DESCRIPTION = "description";

    /**
     * content is sent under the pin_code key and id under src_id; type must be non-null because
     * getValue is called on it.
     */
    public static final PurchaseResult purchase(Context context, String comigoSessionId, String vendorId, String itemCatalogId, double price,
            int currency, String description, String content, PurchaseType type, int id) {
        Bundle params = new Bundle();
        params.putString(PARAM_VENDOR_ID, vendorId);
        params.putString(PARAM_ITEM_CATALOG_ID, itemCatalogId);
        params.putDouble(PARAM_PRICE, price);
        params.putInt(PARAM_CURRENCY, currency);
        params.putString(PARAM_DESCRIPTION, description);
        params.putString(PARAM_PIN_CODE, content);
        params.putString(PARAM_SESSION_ID, comigoSessionId);
        params.putInt(PARAM_SRC_TYPE, type.getValue());
        params.putInt(PARAM_SRC_ID, id);

        JSONObject result = getResultDataJsonObject(context, ComigoCloudResolver.RPC_METHOD_POST, INTERFACE_NAME, params);
        if (result != null) {
            try {
                // getInt and getString throw JSONException when a key is missing, so a single
                // absent field makes the whole call return null rather than a partial result. The
                // receipt key is spelled "reciept_no", and changing that spelling would stop the
                // field being found.
                int code = result.getInt(BUNDLE_RESULT_CODE);
                String reciept = result.getString(BUNDLE_RECIEPT_NO);
                String session_id = result.getString(BUNDLE_SESSION_ID);
                String desc = result.getString(BUNDLE_DESCRIPTION);

                // The item id echoes itemCatalogId from the request.
                return new PurchaseResult(session_id, code, itemCatalogId, reciept, desc);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached both when there was no reply and when parsing failed, so callers cannot tell
        // these cases apart.
        return null;
    }

}
