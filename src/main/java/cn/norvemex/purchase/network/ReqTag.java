/*
 * An immutable label that NetworkManager hands back with each answer, so one listener can tell its
 * requests apart by reqId. It is built only through Builder, because the constructor is private.
 */
package cn.norvemex.purchase.network;

public class ReqTag {

    private final int reqId;
    private final boolean handleSimpleRes;

    private ReqTag(Builder b) {
        reqId = b.reqId;
        handleSimpleRes = b.handleSimpleRes;
    }

    public int getReqId() {
        return reqId;
    }

    /** True when the framework hides the progress bar on the answer and toasts failures. */
    public boolean isHandleSimpleRes() {
        return handleSimpleRes;
    }

    public static class Builder {
        /**
         * The defaults are reqId 0 and handleSimpleRes false when the matching setter is not
         * called.
         */
        private int reqId;
        private boolean handleSimpleRes;

        public Builder handleSimpleRes(boolean handle) {
            handleSimpleRes = handle;
            return this;
        }

        public Builder reqId(int id) {
            reqId = id;
            return this;
        }

        public ReqTag build() {
            return new ReqTag(this);
        }
    }
}
